/**
 * Ends the stage: once state[19] (tran[14]) is 0 and Game.checkTrigger accepts this actor, tick
 * sets Game.stageDone and returns true.
 */
public final class StageTwoRules extends Actor {
    public final void init(short[] tran) {
        super.initWithSize(tran, 21);
        state[19] = tran[14];
        state[20] = tran[15];
    }

    public final boolean tick() {
        if ((state[19] == 0) && (Game.checkTrigger(this))) {
            Game.stageDone = true;
            return true;
        }
        return false;
    }

    public final void refresh() {
    }
}
