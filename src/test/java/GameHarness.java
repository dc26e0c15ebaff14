import org.microemu.app.Headless;

/** Starts CMIDlet in MicroEmulator in this JVM and drives it with key presses. */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("sms.outbox", "target/sms-outbox.txt");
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

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
