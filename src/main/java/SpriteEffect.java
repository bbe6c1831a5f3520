/*
 * Plays one timed sprite animation from Actor.packs. draw acts only on the tick equal to
 * activeTick: it advances the two frame timers through the pack, then paints either at a fixed
 * world point shifted by the scroll or at the caller's point plus the offsets. A pass counts as
 * complete when both timers are back at 0, and draw returns true when repeatCount passes are done.
 * reset reuses the object but keeps its offsets and activeTick.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
    public short[] timers = new short[2];
    public short spriteIndex = 0;
    public short frameIndex = 0;
    public int startX = -100;
    public int startY = -100;
    public boolean fixedPosition;
    public int activeTick = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int repeatCount;

    public SpriteEffect(short spriteIndex, short frameIndex, int x, int y, int offsetX, int offsetY, boolean fixed, int repeat, int activeTick) {
        this.spriteIndex = spriteIndex;
        this.frameIndex = frameIndex;
        init();
        startX = x;
        startY = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        fixedPosition = fixed;
        repeatCount = repeat;
        this.activeTick = activeTick;
    }

    public final boolean draw(Graphics g, int x, int y, int tick) {
        boolean done = false;
        if (activeTick == tick) {
            playFrame();
            AnimPack pack = null;
            try {
                pack = Actor.packs[spriteIndex];
                if (fixedPosition) {
                    pack.paint(g, frameIndex, timers[0], startX - Game.scrollX, startY - Game.scrollY, false);
                } else {
                    pack.paint(g, frameIndex, timers[0], x + offsetX, y + offsetY, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isFinished()) {
                repeatCount -= 1;
                // Only an exact 0 ends the effect, so a starting repeat of 0 or less keeps
                // playing.
                if (repeatCount == 0) {
                    done = true;
                }
            }
        }
        return done;
    }

    private void init() {
        clearTimers();
    }

    private void clearTimers() {
        timers[1] = 0;
        timers[0] = 0;
    }

    private boolean isFinished() {
        if ((timers[0] == 0) && (timers[1] == 0)) {
            return true;
        }
        return false;
    }

    private void playFrame() {
        AnimPack pack = Actor.packs[spriteIndex];
        pack.advanceFrame(frameIndex, timers);
    }

    public final void reset(short spriteIndex, short frameIndex, int x, int y, boolean fixed, int repeat) {
        this.spriteIndex = spriteIndex;
        this.frameIndex = frameIndex;
        init();
        startX = x;
        startY = y;
        fixedPosition = fixed;
        repeatCount = repeat;
    }
}
