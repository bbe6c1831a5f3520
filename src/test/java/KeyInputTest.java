/*
 * Checks how KeyInput maps key codes to masks and turns held masks into one-tick presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {
    @Test
    public void aPressCountsOnceWhileTheKeyStaysHeld() {
        KeyInput.reset();
        // Code 5 maps to mask 262144; idleKeys is the field that keyPressed and keyReleased write
        // and that update turns into held and just-pressed keys.
        KeyInput.idleKeys = KeyInput.toKeyMask(5);
        KeyInput.update();
        assertTrue(KeyInput.isJustPressed(262144));
        assertTrue(KeyInput.isHeld(262144));
        KeyInput.update();
        assertFalse(KeyInput.isJustPressed(262144));
        assertTrue(KeyInput.isHeld(262144));
        KeyInput.idleKeys = 0;
        KeyInput.update();
        assertFalse(KeyInput.isHeld(262144));
        assertTrue("nothing pressed", KeyInput.isJustPressed(0));
    }

    @Test
    public void phoneKeysAndDigitsShareTheDirectionMasks() {
        // Codes 1 to 5 pair with the digit codes 50, 56, 52, 54 and 53, which are the digits 2, 8,
        // 4, 6 and 5.
        int[][] pairs = {{1, 50}, {2, 56}, {3, 52}, {4, 54}, {5, 53}};
        for (int[] p : pairs) assertEquals(KeyInput.toKeyMask(p[0]), KeyInput.toKeyMask(p[1]));
        assertEquals(16, KeyInput.toKeyMask(48));
        assertEquals(65536, KeyInput.toKeyMask(6));
        // A code with no mapping gives no mask.
        assertEquals(0, KeyInput.toKeyMask(99));
    }
}
