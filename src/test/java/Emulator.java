import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game headless in this JVM as MicroEmulator runs it: target/squad.jad on the device
 * phone240x320/device.xml (src/main/device must be on the class path). The game's classes are
 * loaded by the emulator's MIDlet class loader, so they are reached here by reflection only.
 */
public final class Emulator {
    private static ClassLoader loader;

    /** Starts the game (once per JVM) with records kept in memory and waits for its canvas. */
    public static void start() {
        start("memory");
    }

    /** Starts the game; rms is "memory" or "file" (records under ~/.microemulator). */
    public static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--device", "phone240x320/device.xml", "target/squad.jad"});
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GloftRSVE")) loader = m.getClass().getClassLoader();
            return loader != null && get("GloftRSVE", "canvas") != null;
        }, 20000);
    }

    /** Ends the game loop (the game then saves its records and destroys the MIDlet). */
    public static void stop() {
        set("running", false);
        sleep(200);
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
        key("keyPressed", keyCode);
        frames(2);
        key("keyReleased", keyCode);
        frames(1);
    }

    private static void key(String method, int keyCode) {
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
            Object f = get("frameCounter2");
            long end = System.currentTimeMillis() + 2000;
            while (f.equals(get("frameCounter2")) && System.currentTimeMillis() < end) sleep(5);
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
