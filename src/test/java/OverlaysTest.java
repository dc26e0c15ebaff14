import static org.junit.Assert.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

/** Pause menu, interruption and screen-size notice; the tests continue one game in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverlaysTest {
    /**
     * The tests run in name order, "interrupted", then "pause", then "screen", and share one game.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
            BACK = GameHarness.SOFT_RIGHT, STAR = GameHarness.STAR;

    /** The text of the first text widget in the slot of that animation type. */
    static String shown(int type) {
        // This waits up to 5 s (100 × 50 ms) for the slot to appear.
        for (int i = 0; i < 100 && SlotManager.findSlot(type) < 0; i++) GameHarness.sleep(50);
        Widget[] widgets = GameScreen.sprites[SlotManager.findSlot(type)];
        int i = 0;
        while (!(widgets[i] instanceof ScrollingText)) i++;
        return Bytes.toText(((ScrollingText) widgets[i]).text);
    }

    static String text(int id) {
        return Bytes.toText(ResourceLoader.getData(id));
    }

    /** Boots with the volume at 0 (silent), to the main menu, then to the hub and into game A (state 20). */
    static void toGameA() {
        GameHarness.start();
        if (CMIDlet.gameLoop.mode == 2) {
            // Four presses left at the start screen set the volume to 0 before FIRE.
            GameHarness.press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, FIRE);
            GameHarness.waitFor(5, 5000);
            GameHarness.press(BACK);
            GameHarness.waitFor(6, 5000);
        }
        if (CMIDlet.gameLoop.mode == 6) {
            GameHarness.press(FIRE);
            GameHarness.waitFor(14, 10000); // fresh store: the new-page notice first
            GameHarness.press(BACK);
            GameHarness.waitFor(7, 10000);
        }
        if (CMIDlet.gameLoop.mode == 7) {
            GameHarness.press(STAR); // a menu cannot pause: * does nothing
            assertEquals(7, CMIDlet.gameLoop.mode);
            // The first FIRE picks game A in the hub, and the second confirms its intro.
            GameHarness.press(FIRE, FIRE);
            GameHarness.waitFor(20, 10000);
            GameHarness.press(FIRE); // the first question
            GameHarness.sleep(1000);
        }
    }

    /** A call comes in (once the screen takes keys again) and ends: the game is hidden, then shown. */
    static void hideAndShow() {
        while (GameScreen.inputLocked) GameHarness.sleep(20);
        Display display = Display.getDisplay(CMIDlet.app);
        // Showing another Displayable hides the canvas, and setting the canvas current again shows
        // it.
        display.setCurrent(new Form("call"));
        GameHarness.sleep(500);
        display.setCurrent(GameScreen.getInstance());
        GameHarness.sleep(1000);
    }

    @Test
    public void interruptedMenuShowsContinueAndGameOpensPauseMenu() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, FIRE);
        GameHarness.waitFor(5, 5000);
        GameHarness.press(BACK);
        GameHarness.waitFor(6, 5000);
        GameHarness.press(DOWN); // menu bar on "Settings"
        hideAndShow();
        // An interruption in the menu leads to state 36, which shows text 42.
        GameHarness.waitFor(36, 5000);
        GameHarness.sleep(500);
        assertEquals(text(42), shown(2));
        assertEquals(0, SoundPlayer.currentId); // the menu music is remembered
        GameHarness.press(FIRE);
        GameHarness.waitFor(6, 5000);
        assertEquals(0, SoundPlayer.currentId);
        MIDletAccess window = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // These are the same calls the emulator makes when its window is minimised and restored.
        window.pauseApp(); // the emulator's window is minimised and restored
        window.startApp();
        GameHarness.sleep(1000);
        assertEquals(6, CMIDlet.gameLoop.mode);
        int item = Config.activeMenuCursor;
        GameHarness.press(UP); // back on "Play": the menu kept its place and still takes keys
        GameHarness.until("menu moved", () -> Config.activeMenuCursor != item);
        toGameA();
        hideAndShow();
        // An interruption during game A opens the pause menu (9).
        GameHarness.waitFor(9, 5000);
        GameHarness.press(FIRE); // Resume
        GameHarness.waitFor(20, 5000);
    }

    @Test
    public void pauseMenuResumesHelpsSetsVolumeAndQuits() {
        toGameA();
        GameHarness.press(STAR);
        GameHarness.waitFor(9, 5000);
        GameHarness.sleep(500);
        assertTrue(Config.greyBackdropDepth >= 0); // the game below is greyed out
        GameHarness.press(DOWN, FIRE); // Volume (game A offers no Help)
        // RIGHT raises the volume from 0 to 1 and FIRE applies it; both the player and the saved
        // step then read 1.
        GameHarness.press(RIGHT, FIRE);
        assertEquals(1, SoundPlayer.volumeIndex);
        assertEquals(1, Persistence.volumeStep);
        GameHarness.press(BACK, FIRE); // back to the menu, Resume
        GameHarness.waitFor(20, 5000);
        assertEquals(-1, Config.greyBackdropDepth);
        synchronized (SoundPlayer.class) { // the game's looping music is played again
            assertTrue(SoundPlayer.currentId == 1 && SoundPlayer.loopCount == -1);
        }
        // At most twenty presses answer questions until the interlude (mode 13) begins.
        for (int i = 0; i < 20 && CMIDlet.gameLoop.mode != 13; i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.waitFor(13, 10000); // the falling-block interlude
        GameHarness.press(FIRE); // start the round
        GameHarness.sleep(1500);
        int fall = GameSave.timerId; // the falling piece's step
        int timers = Timers.getPausedMask();
        // While the piece falls, its timer's bit in the paused mask is clear.
        assertEquals(0, timers & 1 << fall);
        GameHarness.press(STAR);
        GameHarness.sleep(1000);
        assertNotEquals(0, Timers.getPausedMask() & 1 << fall); // the piece stops
        GameHarness.press(DOWN, FIRE); // Help
        assertEquals(text(65), shown(2));
        GameHarness.press(BACK, FIRE); // back to the menu, Resume
        GameHarness.waitFor(13, 5000);
        GameHarness.sleep(1000);
        // After Resume, the timers are paused exactly as they were before the pause menu.
        assertEquals(timers, Timers.getPausedMask());
        GameHarness.press(STAR);
        GameHarness.sleep(1000);
        GameHarness.press(UP, FIRE); // Quit (the bar wraps)
        assertEquals(text(94), shown(2));
        GameHarness.press(FIRE);
        GameHarness.waitFor(7, 10000);
    }

    /** As the emulator's window resizes: the new size on a blank screen, sizeChanged, a repaint. */
    static void resize(int width, int height) {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        java.awt.Graphics screen = ((J2SEMutableImage) display.getDisplayImage()).getImage().getGraphics();
        screen.setColor(java.awt.Color.WHITE);
        // The 1000 x 1000 fill covers any size used here, so drawn() only sees what the game
        // paints after sizeChanged.
        screen.fillRect(0, 0, 1000, 1000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        display.repaint(0, 0, width, height);
        GameHarness.sleep(1000);
    }

    /** Whether anything but white is on the emulator's screen. */
    static boolean drawn() {
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++) if ((screen.getRGB(x, y) & 0xffffff) != 0xffffff) return true;
        return false;
    }

    @Test
    public void screenSizeNoticeComesAndGoes() {
        GameHarness.start(); // any state: the hub after the tests above
        int mode = CMIDlet.gameLoop.mode;
        resize(240, 320); // one side still fits: no notice
        assertEquals(mode, CMIDlet.gameLoop.mode);
        resize(320, 240);
        // At 320 x 240 the game shows the size notice: state 37, with text 120 in slot type 66.
        GameHarness.waitFor(37, 5000);
        GameHarness.sleep(500);
        assertEquals(text(120), shown(66));
        assertTrue(drawn());
        resize(240, 320); // still not the size the game needs: the notice is drawn again
        assertEquals(37, CMIDlet.gameLoop.mode);
        assertTrue(drawn());
        // 240 x 304 is the size the harness started with, so the game returns to the earlier state
        // and the notice slot is gone.
        resize(240, 304);
        GameHarness.waitFor(mode, 5000);
        assertTrue(SlotManager.findSlot(66) < 0);
        assertTrue(drawn());
    }
}
