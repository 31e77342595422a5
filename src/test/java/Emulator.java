import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.Headless;

/**
 * Runs the game headless in this JVM as MicroEmulator runs it: target/squad.jad on the device
 * phone240x320/device.xml (src/main/device must be on the class path). The game's classes are
 * loaded by the emulator's MIDlet class loader, so they are reached here by reflection only.
 */
public final class Emulator {
    private static ClassLoader loader;

    /** Starts the game with records kept in memory and waits for its canvas. */
    public static void start() {
        start("memory");
    }

    /**
     * Starts the game; rms is "memory" or "file" (records under user.home/.microemulator, which
     * the build points into target/). A second start is a fresh run of the program.
     */
    public static void start(String rms) {
        ClassLoader previous = loader;
        loader = null;
        Headless.main(new String[] {"--rms", rms, "--device", "phone240x320/device.xml", "target/squad.jad"});
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GloftRSVE") && m.getClass().getClassLoader() != previous) {
                loader = m.getClass().getClassLoader();
            }
            return loader != null && get("GloftRSVE", "canvas") != null;
        }, 20000);
    }

    /** Ends the game loop (the game then saves its records and destroys the MIDlet). */
    public static void stop() {
        set("running", false);
        sleep(200);
    }

    /**
     * The emulator's display. Its repaint listener runs after each frame's paint, while the game
     * loop waits in serviceRepaints, so it sees every frame, even one a poll would miss.
     */
    public static DisplayComponent display() {
        Object context = field(MIDletBridge.getMicroEmulator(), "emulatorContext");
        return ((EmulatorContext) context).getDisplayComponent();
    }

    /**
     * A static field read as the next frame is painted, when that frame's update is done: for
     * values the game clears and sets again within a frame, such as Squad.hoverTarget. Null when
     * no frame is painted within 2 s.
     */
    public static Object getAtPaint(String cls, String field) {
        Object[] value = new Object[1];
        CountDownLatch painted = new CountDownLatch(1);
        DisplayRepaintListener read = image -> {
            if (painted.getCount() > 0) {
                value[0] = get(cls, field);
                painted.countDown();
            }
        };
        display().addDisplayRepaintListener(read);
        try {
            painted.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            display().removeDisplayRepaintListener(read);
        }
        return value[0];
    }

    public static Object get(String field) {
        return get("GameCanvas", field);
    }

    public static void set(String field, Object value) {
        set("GameCanvas", field, value);
    }

    /** A static field of a game class, e.g. get("Squad", "head"). */
    public static Object get(String cls, String field) {
        try {
            return field(cls, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(String cls, String field, Object value) {
        try {
            field(cls, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object, e.g. field(head, "hp"); fields of its superclasses too. */
    public static Object field(Object obj, String name) {
        try {
            return instanceField(obj, name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object obj, String name, Object value) {
        try {
            instanceField(obj, name).set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field instanceField(Object obj, String name) throws NoSuchFieldException {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of a game class by name, e.g. call("GameCanvas", "keyCodeToMask", -1). */
    public static Object call(String cls, String name, Object... args) {
        try {
            return invoke(loader.loadClass(cls), null, name, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of a game object by name, e.g. call(minion, "canEngage", head, 160, 0, 160). */
    public static Object call(Object obj, String name, Object... args) {
        try {
            return invoke(obj.getClass(), obj, name, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws ReflectiveOperationException {
        for (; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String cls, String name) throws ReflectiveOperationException {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static int screenState() {
        return ((Number) get("screenState")).intValue();
    }

    /**
     * Taps a key as a player does: keyPressed, held across two frames, then keyReleased, and one
     * more frame so the game reads the release. Codes: -1..-4 up/down/left/right, -5 fire, -6/-7
     * left/right soft key, 48..57 digits, 42 '*', 35 '#'.
     */
    public static void press(int keyCode) {
        hold(keyCode, 2);
    }

    /** Holds a key down for n frames, as a player keeps it pressed. */
    public static void hold(int keyCode, int n) {
        key("keyPressed", keyCode);
        frames(n);
        key("keyReleased", keyCode);
        frames(1);
    }

    /** Moves Squad.cursor to about x, y with the arrow keys, holding them for long ways. */
    public static void moveCursor(int x, int y) {
        Object cursor = get("Squad", "cursor");
        for (int n = 0; n < 40; n++) {
            int dx = x - ((Number) field(cursor, "posX")).intValue();
            int dy = y - ((Number) field(cursor, "posY")).intValue();
            int d = Math.abs(dx) >= Math.abs(dy) ? dx : dy;
            if (Math.abs(d) <= 4) break;
            int code = d == dx ? (d > 0 ? -4 : -3) : (d > 0 ? -2 : -1);
            if (Math.abs(d) > 40) hold(code, Math.min(Math.abs(d) / 8, 20));
            else press(code);
        }
    }

    /** Runs from the start to the main menu; sound answers the sound prompt (fire or right soft key). */
    public static void toMenu(boolean sound) {
        waitFor(16, 20000);
        press(sound ? -5 : -7);
        waitFor(17, 2000);
        press(53);
        waitFor(2, 2000);
    }

    /** Calls the canvas's keyPressed or keyReleased at once, between frames of the game loop. */
    static void key(String method, int keyCode) {
        Object canvas = get("GloftRSVE", "canvas");
        try {
            canvas.getClass().getMethod(method, int.class).invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for n frames of the game loop (its frame counter), or 2 s at most. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Object f = get("loopFrames");
            long end = System.currentTimeMillis() + 2000;
            while (f.equals(get("loopFrames")) && System.currentTimeMillis() < end) sleep(5);
        }
    }

    /** Waits until screenState is state; fails after timeoutMs. */
    public static void waitFor(int state, long timeoutMs) {
        waitFor(() -> screenState() == state, timeoutMs);
    }

    /** Polls the condition every 10 ms; throws AssertionError after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screenState " + (loader == null ? "n/a" : screenState()));
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
