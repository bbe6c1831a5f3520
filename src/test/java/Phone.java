/*
 * Test harness over a headless MicroEmulator. start and play launch the game and wait for stage 0;
 * press, release and key feed key events through the emulator's display; get, set, call and state
 * use reflection on classes loaded by the MIDlet's loader. waitFor is how every step keeps in step
 * with the game thread: it polls every 20 ms until the condition holds or 30 seconds pass.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window, presses keys, and reaches the
 * running game's classes through the MIDlet class loader that loaded them.
 */
final class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "plane.jad", "--resizableDevice", "176", "320", "CMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
    }

    /** Starts the game, answers the sound question and waits for stage 0. */
    static void play(boolean sound) throws Exception {
        start();
        // Waits until the splash is on screen and asking; code -6 answers sound on and -7 sound
        // off.
        waitFor(() -> (Boolean) get("SplashScreen", "askingSound") && current().getClass().getName().equals("SplashScreen"));
        key(sound ? -6 : -7);
        // A first tick means loadStage(0) has run, because the game loads the stage before its
        // loop starts.
        waitFor(() -> (Integer) get("Game", "tickCount") > 0);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static void key(int code) throws Exception {
        press(code);
        // A 200 ms hold spans about four ticks at the default 1200 ticks a minute (50 ms each), so
        // update sees the key.
        Thread.sleep(200);
        release(code);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Walks up the superclasses, so fields that an actor inherits are found too.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** A static field when target is a class name, else the object's field. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; ; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Picks the first method with the right name and argument count; reflection
                // unboxes the arguments.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
    }

    /** The index of the running stage's first actor of a class id. */
    static int find(int classId) throws Exception {
        for (int i = 0; ; i++) if (state(call("Game", "getActor", i))[0] == classId) return i;
    }

    /**
     * Returns the actor's own array, so tests that write into it change the running game.
     */
    static short[] state(Object actor) throws Exception {
        return (short[]) get(actor, "state");
    }
}
