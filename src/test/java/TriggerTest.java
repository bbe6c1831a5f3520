import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class TriggerTest {
    private Object plane;

    /** Puts the plane at a map position until the game has reacted. */
    private void flyTo(int x, int y, Phone.Condition done) throws Exception {
        Phone.waitFor(() -> {
            if (done.holds()) return true;
            Phone.call(plane, "setPosition", (short) x, (short) y);
            return false;
        });
    }

    /**
     * Holds the position for about 300 ms, to check that nothing fires.
     */
    private void stayAt(int x, int y) throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            Phone.call(plane, "setPosition", (short) x, (short) y);
            Thread.sleep(20);
        }
    }

    @Test
    public void musicTeleportAndStageTriggers() throws Exception {
        Phone.play(true);
        plane = Phone.get("Game", "player");
        short[] st = Phone.state(plane);
        Object stageTune = Phone.get("MidiPlayer", "player");
        assertEquals(Player.STARTED, ((Player) stageTune).getState());

        // the cyan band across the map plays its tune once
        int index = Phone.find(9);
        Object band = Phone.call("Game", "getActor", index);
        // Done once a tune other than the stage's is playing.
        flyTo(88, 510, () -> Phone.get("MidiPlayer", "player") != stageTune && Phone.get("MidiPlayer", "player") != null);
        assertEquals(true, Phone.get(band, "done"));
        assertEquals(0, Phone.get("Game", "triggerIndex"));
        assertEquals(-2, ((byte[]) Phone.get("Game", "actorStates"))[index]);
        Object tune = Phone.get("MidiPlayer", "player");
        assertEquals(Player.STARTED, ((Player) tune).getState());
        // Leaving and re-entering the band must keep the same Player.
        stayAt(88, 400);
        stayAt(88, 510);
        assertSame("fires once", tune, Phone.get("MidiPlayer", "player"));

        // the pad sends the plane on before its time is up, and not after; its flag centres the camera
        Phone.state(Phone.call("Game", "getActor", Phone.find(4)))[17] = 1;
        flyTo(112, 800, () -> st[8] == 64);
        assertEquals(720, st[9], 2);
        assertEquals(720 - 160, (Integer) Phone.get("Game", "scrollY"), 2);
        // With the clock at 300 the pad no longer fires, so x stays 112.
        Phone.set("Game", "clock", 300);
        stayAt(112, 800);
        assertEquals(112, st[8]);

        // the gate at the top of the map leads to scene 1, which plays its own tune
        flyTo(88, 40, () -> Phone.get("Game", "player") != plane);
        Phone.waitFor(() -> Phone.get("MidiPlayer", "player") != tune && Phone.get("MidiPlayer", "player") != null);
        assertEquals(1, Phone.get("Game", "sceneIndex"));
    }
}
