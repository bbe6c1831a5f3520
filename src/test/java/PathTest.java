/*
 * Steps Game's path clock by hand along a three-key path and checks when the actor shows, where it
 * sits between keys and that the last key ends the path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PathTest {
    private static byte[] keys(int[][] keys) {
        ByteBuffer b = ByteBuffer.allocate(keys.length * 9);
        // Each 9-byte key holds a time, a frame, a zero byte, x and y as shorts, then a flag byte.
        for (int[] k : keys) b.putShort((short) k[0]).put((byte) k[1]).put((byte) 0).putShort((short) k[2]).putShort((short) k[3]).put((byte) k[4]);
        return b.array();
    }

    private static void tickTo(Actor a, int tick) {
        while (Game.pathTick < tick) {
            Game.pathTick++;
            Game.pathTime = Game.pathTick / 3;
            if (a.keyIndex >= 0) a.moveAlongPath();
        }
    }

    @Test
    public void followsThreeKeys() {
        Game.sceneIndex = 0;
        Game.pathTick = 0;
        Game.paths = new byte[][][] {{keys(new int[][] {{10, 1, 0, 0, 0}, {20, 2, 30, 60, 0}, {30, 3, 90, 0, 8}})}};
        Stub a = new Stub();
        a.state = new short[19];
        a.state[2] = 4;
        a.keyIndex = 0;
        // Key times count in pathTime, a third of pathTick: the key at 10 is met at tick 30, and
        // at tick 45 (time 15) the actor is halfway to (30, 60), at (15, 30).
        tickTo(a, 15);
        assertFalse("hidden before the first key", a.hasFlag(4));
        tickTo(a, 30);
        assertTrue(a.hasFlag(4));
        assertEquals(1, a.state[7]);
        assertEquals(0, a.state[8]);
        tickTo(a, 45);
        assertEquals(15, a.state[8]);
        assertEquals(30, a.state[9]);
        tickTo(a, 60);
        assertEquals(2, a.state[7]);
        assertEquals(30, a.state[8]);
        assertEquals(60, a.state[9]);
        tickTo(a, 75);
        assertEquals(60, a.state[8]);
        tickTo(a, 90);
        assertEquals("the end key stops the path", -1, a.keyIndex);
        assertTrue(a.hasFlag(4));
    }
}
