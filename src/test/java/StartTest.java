/*
 * Drives the game from launch through the splash screen's sound question into play. It checks that
 * the splash jingle is closed, the game ticks with sound on and the stage tune started, and that a
 * pause and resume keep the same game object, whose tick count keeps rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashAsksForSoundThenHandsOverToTheGame() throws Exception {
        Phone.start();
        Phone.waitFor(() -> (Boolean) Phone.get("SplashScreen", "askingSound"));
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("SplashScreen"));
        // The jingle is taken before the key press, while the splash is still current, so that its
        // closing can be checked after the handover.
        Player jingle = (Player) Phone.get(Phone.current(), "player");
        Phone.key(-6);
        Phone.waitFor(() -> Phone.current() == Phone.get("CMIDlet", "world"));
        Phone.waitFor(() -> jingle.getState() == Player.CLOSED);
        Phone.waitFor(() -> (Integer) Phone.get("Game", "tickCount") > 5);
        assertTrue((Boolean) Phone.get("Game", "soundEnabled"));
        Player music = (Player) Phone.get("MidiPlayer", "player");
        assertEquals("sound on plays the stage's tune", Player.STARTED, music.getState());
        Object game = Phone.current();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame("a resumed MIDlet keeps its game", game, Phone.current());
        // The count is read after the resume, so it rising by more than five shows the game loop
        // runs again.
        int ticks = (Integer) Phone.get("Game", "tickCount");
        Phone.waitFor(() -> (Integer) Phone.get("Game", "tickCount") > ticks + 5);
    }
}
