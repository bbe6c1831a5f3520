import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashAsksForSoundThenHandsOverToTheGame() throws Exception {
        Phone.start();
        Phone.waitFor(() -> (Boolean) Phone.get("SplashScreen", "askingSound"));
        Phone.waitFor(() -> current().getClass().getName().equals("SplashScreen"));
        Phone.key(-6);
        Phone.waitFor(() -> current() == Phone.get("CMIDlet", "world"));
        assertTrue((Boolean) Phone.get("Game", "soundEnabled"));
        Phone.waitFor(() -> (Integer) Phone.get("Game", "tickCount") > 5);
    }

    private static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }
}
