/*
 * Checks Geometry's random chance and its text wrapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GeometryTest {
    @Test
    public void oneChanceInTwoFailsAboutHalfTheTime() {
        int hits = 0;
        for (int i = 0; i < 1000; i++) if (Geometry.chance(1, 2)) hits++;
        assertTrue(hits > 400 && hits < 600);
    }

    /**
     * The timeout makes the test fail instead of hanging if wrapping never moves past a character.
     */
    @Test(timeout = 10000)
    public void aBoxNarrowerThanOneCharacterGivesEachItsOwnRow() {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "176", "320"});
        Graphics g = Image.createImage(176, 320).getGraphics();
        // Width 1 fits no character, so each W takes its own row: the result is the top y of 10
        // plus three rows of font height plus 2.
        assertEquals(10 + 3 * (Screen.fontHeight + 2), Geometry.drawWrappedText(g, "WWW", 0, new int[] {0, 0, 10, 1, 50}, Graphics.TOP | Graphics.LEFT));
    }
}
