/*
 * MIDP entry point: startApp prints banners, builds the shared Game only when none exists and
 * shows it, so a resume keeps the same game. destroyApp reports the exit and clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static Game world = null;
    public static CMIDlet instance = null;

    public CMIDlet() {
        instance = this;
        
    }

    public void startApp() {
        System.out.println(">>>>>>>>>>>>{nokia_n73 code}<<<<<<<<<<<<");
        VersionInfo.printVersion();
        if (world == null) {
            world = new Game();
        }
        Display.getDisplay(instance).setCurrent(world);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        world = null;
    }
}
