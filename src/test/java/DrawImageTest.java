/*
 * Draws a 2x2 image of four colours through each of Game.drawImage's eight modes and compares the
 * pixels, read back row by row, with the expected turn or mirror.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawImageTest {
    @Test
    public void engineModesTurnAndMirrorTheRegion() {
        // Starts the emulated 176x320 device that backs the lcdui image calls.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "176", "320"});
        int a = 0xFFFF0000, b = 0xFF00FF00, c = 0xFF0000FF, d = 0xFFFFFF00;
        Image source = Image.createRGBImage(new int[] {a, b, c, d}, 2, 2, false);
        // none, rot90, rot180, rot270, mirror, mirror+rot180, mirror+rot90, mirror+rot270
        int[][] expected = {{a, b, c, d}, {c, a, d, b}, {d, c, b, a}, {b, d, a, c}, {b, a, d, c}, {c, d, a, b}, {d, b, c, a}, {a, c, b, d}};
        // Turning {a, b / c, d} by 90 degrees puts c top left and a top right, which gives {c, a,
        // d, b}.
        for (int mode = 0; mode < 8; mode++) {
            Image target = Image.createImage(2, 2);
            Game.drawImage(target.getGraphics(), source, 0, 0, 2, 2, 0, 0, Graphics.TOP | Graphics.LEFT, mode, false);
            int[] pixels = new int[4];
            target.getRGB(pixels, 0, 2, 0, 0, 2, 2);
            assertArrayEquals("mode " + mode, expected[mode], pixels);
        }
    }
}
