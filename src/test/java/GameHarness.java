import org.microemu.app.Headless;

/** Starts CMIDlet in MicroEmulator in this JVM and drives it with key presses. */
public final class GameHarness {
    /**
     * The negative codes are the game-key codes the canvas receives; 42 is the '*' character.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    private static boolean started;

    public static synchronized void start() {
        // The emulator starts once per JVM, so every later test continues from whatever state the
        // previous one left.
        if (started) return;
        started = true;
        System.setProperty("sms.outbox", "target/sms-outbox.txt");
        // The 240 x 304 screen is the size the game needs; OverlaysTest resizes back to it.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "304", "--propertiesjad", "CMIDlet.jad", "CMIDlet"});
        waitFor(2, 60000);
    }

    /** Waits until the game is in the given state, failing after the time-out. */
    public static void waitFor(int mode, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (CMIDlet.gameLoop == null || CMIDlet.gameLoop.mode != mode) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + mode + " not reached, now " + (CMIDlet.gameLoop == null ? -1 : CMIDlet.gameLoop.mode));
            sleep(20);
        }
    }

    /** Presses the keys one after the other, each once the game takes input again. */
    public static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            long end = System.currentTimeMillis() + 10000;
            while ((GameScreen.inputLocked || GameScreen.keyHandled) && System.currentTimeMillis() < end) sleep(10);
            GameScreen.getInstance().keyPressed(codes[i]);
            sleep(150);
        }
    }

    /** Waits until the condition holds, failing after 30 s with what was awaited. */
    public static void until(String what, java.util.function.BooleanSupplier c) {
        // The time-out is fixed at 30 s, whatever the caller passes.
        for (long end = System.currentTimeMillis() + 30000; !c.getAsBoolean(); sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " not reached, state " + CMIDlet.gameLoop.mode);
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** After the game has quit: starts CMIDlet again in the same emulator (same record store) from freshly loaded
     *  game classes, as a relaunch, and runs the static method {@code then} of class {@code test} among them. */
    public static void restart(String test, String then) throws Throwable {
        java.net.URL[] urls = {new java.io.File("target/classes").toURI().toURL(), new java.io.File("target/test-classes").toURI().toURL()};
        ClassLoader fresh = new java.net.URLClassLoader(urls, GameHarness.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only default-package names, the game and the tests, are loaded anew, so their
                // statics start over. Packaged classes come from the parent.
                if (name.indexOf('.') >= 0) return super.loadClass(name, resolve); // the emulator and JUnit stay shared
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
        java.lang.reflect.Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        start.setAccessible(true);
        // startMidlet is not public, so it is called through reflection on the running emulator.
        start.invoke(org.microemu.MIDletBridge.getMicroEmulator(), fresh.loadClass("CMIDlet"), null);
        try {
            // The method runs among the fresh classes, so it sees the relaunched game's statics.
            fresh.loadClass(test).getMethod(then).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapping the exception lets the test's own assertion error fail the run.
            throw e.getCause();
        }
    }
}
