/*
 * Drives PlayerPlane directly with a hand-built init record to check damage, healing, explosion,
 * respawn and the final life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerPlaneTest {
    @BeforeClass
    public static void phone() throws Exception {
        // Screen's fonts need the emulated device; its launcher is all that runs.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "176", "320"});
    }

    private static PlayerPlane plane() {
        short[][] shot = {{0, 1, -1, 0}};
        // Every frame id the record names, 0 to 7, gets the same one-frame entry.
        LevelData.frames = new short[][][] {shot, shot, shot, shot, shot, shot, shot, shot};
        // No stage is loaded, so Game's index and group tables get room here; scrollY 400 sets the
        // camera that the respawn is measured from.
        Game.actorIndices = new int[8];
        Game.groupA = Game.groupB = Game.groupC = new int[8];
        Game.scrollY = 400;
        PlayerPlane p = new PlayerPlane();
        // flags 4 (shown), health 10 of 10, speed 3, 3 lives, 2 boosts, frame ids 0..7, no items
        p.init(new short[] {0, 1, 4, 0, 0, -1, 1, 0, 88, 650, 0, 0, 0, 0, 6, 0, 0, 10, 10, 0, 3, 3, 2, 6, 0, 1, 2, 3, 4, 5, 20, 40,
            -1, -1, -1, -1, -1, 7, 2, 20, 10});
        Game.player = p;
        return p;
    }

    @Test
    public void damageHurtsAndHealingStopsAtTheCap() {
        PlayerPlane p = plane();
        p.adjustWeapon(1);
        // With weapon level 1, a hit of 4 takes health from 10 to 6, drops the weapon to 0 and
        // sets state 1; negative events heal, so 6 + 3 gives 9 and 9 + 5 stops at the cap of 10.
        p.onEvent(4);
        assertEquals(6, p.state[17]);
        assertEquals("a hit costs a weapon level", 0, p.state[21]);
        assertEquals(1, p.state[3]);
        p.onEvent(-3);
        assertEquals(9, p.state[17]);
        p.onEvent(-5);
        assertEquals(10, p.state[17]);
        p.onEvent(10);
        assertEquals("health used up explodes", 4, p.state[3]);
        assertEquals(10, p.state[17]);
    }

    @Test
    public void explosionCostsALifeAndTheLastOneFinishes() {
        PlayerPlane p = plane();
        p.onEvent(10);
        // One tick after exploding costs a life, 3 to 2, and starts respawn state 7 below the
        // screen; ticks then run until the plane flies in above the centre.
        p.tick();
        assertEquals(2, p.state[22]);
        assertEquals(7, p.state[3]);
        assertEquals("respawns at the bottom", Game.scrollY + Screen.screenHeight, p.state[9]);
        for (int i = 0; i < 100 && p.state[3] == 7; i++) p.tick();
        assertEquals(0, p.state[3]);
        assertTrue(p.state[9] - Game.scrollY < Screen.centerY);
        p.state[22] = 1;
        p.onEvent(10);
        p.tick();
        assertTrue(p.finished);
        assertFalse(p.state[3] == 7);
    }
}
