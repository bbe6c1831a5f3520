/**
 * On each tick, unless it is already Game.activeTrigger, fires when forcedEntry is set or the
 * player's state[8], state[9] point lies within its bounds. Firing clears the previous trigger's
 * keyIndex, sets stageId from state[1], becomes the active trigger, and resets triggerIndex and
 * KeyInput. tick always returns true.
 */
public final class StageTrigger extends Actor
{
    public boolean forcedEntry = false;
    
    public final boolean tick()
    {
        if ( Game.activeTrigger == this ) return true;
        
        Actor player = Game.player;
        short r[] = getBounds();
        // fires when forced or when the player stands inside the bounds
        if ( forcedEntry || Geometry.isInside( player.state[8], player.state[9], r[0], r[1], r[2], r[3] ) )
        {
            if ( Game.activeTrigger != null && Game.activeTrigger != this ) Game.activeTrigger.keyIndex = -1;
            Game.stageId = Game.stageFor( state[1] );
            Game.activeTrigger = this;
            Game.triggerIndex = -1;
            KeyInput.reset();
        }

        return true;
    }
    
    public final void refresh()
    {
    } // refresh
}
