import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * Runs MainMidlet in MicroEmulator's headless mode and drives it as a user does: keys and the two
 * soft-key commands on GameCanvas.displayCanvas. Reads what the game shows or keeps by reflection,
 * so the same helper serves a MIDlet loaded by another class loader (a second start).
 */
final class Game {
    /**
     * Values below 10 are game actions, turned into key codes by getKeyCode. 53, 42 and 35 are the
     * key codes of 5, * and #.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 53, STAR = 42, POUND = 35;
    final ClassLoader loader;
    final Class<?> canvas;

    private Game(ClassLoader loader, String rms) throws Exception {
        this.loader = loader;
        Class<?> headless = loader.loadClass("org.microemu.app.Headless");
        headless.getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--usesystemclassloader", "--rms", rms, "MainMidlet"});
        canvas = loader.loadClass("GameCanvas");
        // Ready once the main menu, state 200, shows.
        waitState(200);
    }

    /** Starts the MIDlet with an in-memory record store. */
    static Game start() throws Exception {
        return new Game(Game.class.getClassLoader(), "memory");
    }

    /** Starts the MIDlet with record stores kept in files under a new home folder. */
    static Game startWithFiles() throws Exception {
        // Each start gets a new home folder, so file record stores begin empty and no earlier
        // run's records are read.
        System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
        return new Game(Game.class.getClassLoader(), "file");
    }

    /** The next start of the MIDlet, as after the phone ended it: fresh classes, the same files. */
    Game restart() throws Exception {
        // The locations of the game's classes and of the emulator, for a loader that knows both.
        URL game = canvas.getProtectionDomain().getCodeSource().getLocation();
        URL host = loader.loadClass("org.microemu.app.Headless").getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the new loader cannot hand back classes already
        // loaded. Statics start over, and only the record files carry over.
        return new Game(new URLClassLoader(new URL[] {game, host}, ClassLoader.getPlatformClassLoader()), "file");
    }

    Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields can be read here: the target is null.
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getField(name);
        // Only public fields, read on the given object.
        return f.get(target);
    }

    /** Calls one of GameCanvas's own methods, under the canvas lock as the paint thread does. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getDeclaredMethods()) {
            // Matched by name and argument count only; the first such method is the one called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (get("displayCanvas")) {
                    // Static methods only. Holding the canvas lock keeps a frame from running
                    // during the call.
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return getInt("state");
    }

    void waitState(int s) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Waits until the canvas exists, the state matches and nothing is still queued. It gives
        // up after 20 seconds.
        while (get("displayCanvas") == null || state() != s || changing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", waited for " + s);
            Thread.sleep(20);
        }
        // A little more time for a frame to draw the new state.
        Thread.sleep(60);
    }

    /** Presses and releases a key: a game action (UP, LEFT, RIGHT, DOWN) or a key code. */
    void key(int key) throws Exception {
        tap(key);
        settle();
    }

    /** A press long enough for a game tick to see it. */
    private void tap(int key) throws Exception {
        keyEvent("keyPressed", key);
        Thread.sleep(120);
        keyEvent("keyReleased", key);
    }

    /** Holds a key for the given time, with the repeats a phone sends. */
    void hold(int key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        keyEvent("keyPressed", key);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            keyEvent("keyRepeated", key);
        }
        keyEvent("keyReleased", key);
        settle();
    }

    private void keyEvent(String method, int key) throws Exception {
        Object c = get("displayCanvas");
        // Key codes from 10 up go through unchanged.
        int code = key < 10 ? (Integer) c.getClass().getMethod("getKeyCode", int.class).invoke(c, key) : key;
        Method m = canvas.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(c, code);
    }

    /** From a match setup screen: down to Start, fire, and wait for the match's first frames. */
    void play() throws Exception {
        while (getInt("selected") != getInt("itemCount") - 1) key(DOWN);
        key(FIRE);
        waitState(104);
        Thread.sleep(200);
    }

    /** Fire on Exit: the game stores its records and ends; the host then holds the paint thread a while. */
    void exit() throws Exception {
        tap(FIRE);
        // Waits up to 5 seconds for the exit popup, then half a second more for the host's hold.
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) get("popupShown") && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(500);
    }

    /** Selects the left (1) or right (2) soft-key command, as the phone's soft keys do. */
    void soft(int priority) throws Exception {
        Object c = get("displayCanvas");
        Object command = get(priority == 1 ? "leftCommand" : "rightCommand");
        for (Method m : canvas.getMethods()) {
            // Every public commandAction gets the command, with the canvas as its displayable.
            if (m.getName().equals("commandAction")) m.invoke(c, command, c);
        }
        settle();
    }

    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(40);
        } while (changing() && System.currentTimeMillis() < end);
        Thread.sleep(60);
    }

    /** A state change or popup is queued and not yet carried out by the paint thread. */
    private boolean changing() throws Exception {
        return getInt("pendingState") != 0 || getInt("popupState") != 0;
    }

    /** The colour of a pixel of the 128x128 screen the game paints. */
    int pixel(int x, int y) throws Exception {
        Object image = get("backBuffer");
        int[] rgb = new int[1];
        synchronized (get("displayCanvas")) {
            // Between frames: paint draws the whole screen under this lock
            image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                    .invoke(image, rgb, 0, 1, x, y, 1, 1);
        }
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    String string(int id) throws Exception {
        return ((String[]) get("strings"))[id];
    }

    /** The record the game stored under this name, or null. */
    byte[] record(String name) throws Exception {
        Method m = canvas.getDeclaredMethod("readRecord", String.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, name);
    }
}
