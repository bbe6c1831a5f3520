/*
 * Plays stage 0 and checks, in order, the actors loadStage built, the camera's climb with the
 * plane, the plane's colour on a painted frame, AnimPack loading from a stream that gives one byte
 * a read, and a map buffer that follows the tile height.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageTest {
    @Test
    public void stageZeroLoadsItsActorsAndTheCameraClimbs() throws Exception {
        Phone.play(false);
        short[][] records = ((short[][][]) Phone.get("LevelData", "actors"))[0];
        String[] classes = {"PlayerPlane", "StageOneRules", "StageTwoRules", "StageTrigger", "Teleport"};
        for (int i = 0; i < records.length; i++) {
            Object actor = Phone.call("Game", "getActor", i);
            // Record type 0 to 4 picks the class as loadStage's switch does, and anything else
            // gives a Stub; state[1] keeps the record's id.
            assertEquals(records[i][0] < 5 ? classes[records[i][0]] : "Stub", actor.getClass().getName());
            assertEquals(records[i][1], Phone.state(actor)[1]);
        }
        assertEquals(Phone.call("Game", "getActor", 0), Phone.get("Game", "player"));
        // The counts follow registerActor: A takes enemies (class flag 1), B takes items (flags
        // 14) and C takes Stubs whose state[5] is above -1.
        assertEquals(12, Phone.get("Game", "countA"));
        assertEquals(3, Phone.get("Game", "countB"));
        assertEquals(1, Phone.get("Game", "countC"));
        assertNull("sound off plays nothing", Phone.get("MidiPlayer", "player"));

        // top assumes a 320-pixel view; the camera starts at the bottom of the map and climbs from
        // there, so the first reading is at or above it.
        int top = (Short) Phone.get("TileMap", "pixelHeight") - 320;
        int y0 = (Integer) Phone.get("Game", "scrollY");
        Phone.waitFor(() -> (Integer) Phone.get("Game", "scrollY") < y0 - 10);
        assertTrue(y0 <= top);
        Object plane = Phone.get("Game", "player");
        int y1 = (Integer) Phone.get("Game", "scrollY");
        int screenY = Phone.state(plane)[9] - y1;
        Phone.waitFor(() -> (Integer) Phone.get("Game", "scrollY") < y1 - 10);
        int y2 = (Integer) Phone.get("Game", "scrollY");
        // The plane's screen y stays within a pixel over ten pixels of climb.
        assertEquals("the plane climbs with the camera", screenY, Phone.state(plane)[9] - y2, 1);

        Image shot = Image.createImage(176, 320);
        Phone.call(Phone.get("CMIDlet", "world"), "paint", shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, Phone.state(plane)[8], Phone.state(plane)[9] - (Integer) Phone.get("Game", "scrollY"), 1, 1);
        assertTrue("the plane is drawn green", (rgb[0] & 0xFF00) > 0x8000 && (rgb[0] & 0xFF0000) < 0x800000);

        // a stream that hands over one byte a read still gives the same packs
        DataInputStream slow = new DataInputStream(new FilterInputStream(StageTest.class.getResourceAsStream("/bin/anim.bin")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Object[] packs = (Object[]) Phone.get("Actor", "packs");
        // Skips the pack count byte, which loadData reads before the packs.
        slow.readByte();
        for (Object pack : packs) {
            Object copy = Phone.call("AnimPack", "load", slow);
            assertArrayEquals((short[]) Phone.get(pack, "frameEntries"), (short[]) Phone.get(copy, "frameEntries"));
            assertArrayEquals((byte[]) Phone.get(pack, "extraData"), (byte[]) Phone.get(copy, "extraData"));
        }

        // a level whose tiles are taller gets a taller map buffer
        int height = ((Image) Phone.get("TileMap", "buffer")).getHeight();
        // The buffer is rebuilt from tileHeight, so doubling it must change the buffer's height.
        Phone.set("TileMap", "tileHeight", (byte) ((Byte) Phone.get("TileMap", "tileHeight") * 2));
        Phone.call("TileMap", "createBuffer");
        assertNotEquals(height, ((Image) Phone.get("TileMap", "buffer")).getHeight());
    }
}
