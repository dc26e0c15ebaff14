/*
 * Exercises the main menu and its screens in one emulator run: the cycling cursor, links and their
 * open dialog, help scrolling, about, volume and progress reset in settings, and delivery and
 * suspension of Dispatcher listeners. Each test starts with menu(), which boots only when the game
 * is at start-up, and each test ends back in state 6, so the others find the menu whatever their
 * order. open and move drive the cursor by text id, text joins a slot's texts, body finds the
 * scrolling body, and saved reads the stored record.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The main menu and its screens, and the Dispatcher rules, in one game. */
public class MenuTest {
    /** Boots to the main menu the first time (through the end of the title intro, no key), else waits for it. */
    static void menu() {
        // A fresh start, or the title state (2), needs FIRE to reach state 5. State 6 is then
        // awaited.
        if (CMIDlet.gameLoop == null || CMIDlet.gameLoop.mode == 2) {
            GameHarness.start();
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor(5, 10000);
        }
        GameHarness.waitFor(6, 15000);
        // The menu page's slot type depends on the menu variant.
        until("menu page", () -> SlotManager.findSlot(12 + Config.mainMenuVariant) >= 0);
    }

    /** Moves the menu cursor to the item with the given text id and selects it. */
    static void open(int item, int state) {
        // open only ever moves down. Selection goes ahead even if move gives up.
        move(GameHarness.DOWN, item);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(state, 10000);
    }

    /** Moves the menu cursor with the key until it is on the item with the given text id. */
    static void move(int key, int item) {
        // Looks up the text id under the cursor and stops after 8 presses even if the item was not
        // found.
        for (int i = 0; Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor] != item && i < 8; i++) {
            // Each press is followed by a wait until the cursor has left this index, so presses
            // never outrun the screen.
            final int was = Config.activeMenuCursor;
            GameHarness.press(key);
            until("menu moved", () -> Config.activeMenuCursor != was);
        }
    }

    /** Byte i of the saved record. */
    static int saved(int i) {
        // Record 1 of the record store.
        try { return Persistence.recordStore.getRecord(1)[i]; } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The texts the slot of this animation type shows, joined. */
    static String text(int type) {
        int slot = SlotManager.findSlot(type);
        StringBuilder s = new StringBuilder();
        for (int i = 0; slot >= 0 && i < GameScreen.sprites[slot].length; i++)
            if (GameScreen.sprites[slot][i] instanceof ScrollingText && ((ScrollingText) GameScreen.sprites[slot][i]).text != null)
                s.append(new String(((ScrollingText) GameScreen.sprites[slot][i]).text)).append('|');
        return s.toString();
    }

    /**
     * Skips titles: only the ScrollingText that has a scroll track is the scrollable body.
     */
    static ScrollingText body(int type) {
        for (int i = 0; ; i++) {
            Widget w = GameScreen.sprites[SlotManager.findSlot(type)][i];
            if (w instanceof ScrollingText && ((ScrollingText) w).scrollTrack != null) return (ScrollingText) w;
        }
    }

    static void until(String what, java.util.function.BooleanSupplier c) { GameHarness.until(what, c); }

    @Test
    public void mainMenu() {
        menu();
        assertTrue(Config.linksConfigured); // CMIDlet.jad has Link-1..3: the variant with the Links item
        // With links configured the menu has six items, text ids 6 to 11.
        assertArrayEquals(new int[] {6, 7, 8, 9, 10, 11}, Tables.menuItemTexts[Config.activeMenu]);
        int n = Tables.menuItemTexts[Config.activeMenu].length;
        int start = Config.activeMenuCursor;
        // Presses DOWN n times. With start 0 and n 6 the cursor visits 1 to 5, then 0, and each
        // item's picture slot must appear.
        for (int k = 1; k <= n; k++) { // down all the way round
            GameHarness.press(GameHarness.DOWN);
            int item = (start + k) % n;
            until("item " + item + " and its illustration", () -> Config.activeMenuCursor == item && SlotManager.findSlot(Tables.menuItemPictures[Config.activeMenu][item]) >= 0);
        }
        GameHarness.press(GameHarness.UP, GameHarness.UP); // and back over the top
        // Two UPs wrap backward: with start 0 the cursor ends on 4.
        until("two up", () -> Config.activeMenuCursor == (start + n - 2) % n);
        GameHarness.press(GameHarness.SOFT_RIGHT); // no Back in the main menu
        GameHarness.sleep(500);
        assertEquals(6, CMIDlet.gameLoop.mode);
    }

    @Test
    public void links() {
        menu();
        open(8, 8);
        until("first link shown", () -> text(20).contains("Link 1 description"));
        GameHarness.press(GameHarness.LEFT); // wraps to the last link
        until("third link shown", () -> Config.currentLinkIndex == 2 && text(20).contains("Link 3 description"));
        // From index 2 the first RIGHT wraps to 0 and the second reaches 1.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
        until("second link shown", () -> Config.currentLinkIndex == 1 && text(20).contains("Link 2 description"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(15, 5000);
        until("open link?", () -> text(2).contains("Open the link?"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No: nothing opened
        GameHarness.waitFor(8, 5000);
        GameHarness.press(GameHarness.FIRE);
        until("open link? again", () -> text(2).contains("Open the link?"));
        // Standard output is captured to read the emulator's log, then restored in finally even if
        // the wait fails.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true));
        try {
            GameHarness.press(GameHarness.SOFT_LEFT); // Yes: platformRequest, which MicroEmulator logs
            GameHarness.waitFor(8, 5000);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("handle the following URL: http://example.com/page-game/more"));
        Config.linksSupported = false; // stand-in for a platform in Tables.blockedPlatforms (none are listed)
        // With linksSupported false, FIRE shows a message instead of the open question.
        GameHarness.press(GameHarness.FIRE);
        until("blocked message", () -> text(2).contains("Links not supported. Visit http://example.com/page-game/more"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(8, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 10000);
    }

    @Test
    public void help() {
        menu();
        open(9, 10);
        until("help text", () -> text(17).startsWith("HOW TO PLAY") && text(17).contains("Press Back to return to the menu."));
        ScrollingText t = body(17);
        GameHarness.press(GameHarness.UP); // already at the top: nothing moves
        GameHarness.sleep(300);
        // At the top the offset is 0 and only the down arrow shows.
        assertEquals(0, t.scrollOffset);
        assertFalse(t.upArrow.visible);
        assertTrue(t.downArrow.visible);
        int thumb = t.scrollThumb.bounds.top;
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        // The offset grows negative by one font height per line: with height 16, two lines give
        // -32.
        until("two lines down", () -> t.scrollOffset == -2 * Font.getHeight(t.font));
        assertTrue(t.upArrow.visible);
        assertTrue(t.scrollThumb.bounds.top > thumb);
        // Twenty more presses reach the end, where the down arrow hides.
        for (int i = 0; i < 20; i++) GameHarness.press(GameHarness.DOWN);
        until("at the end", () -> !t.downArrow.visible);
        GameHarness.press(GameHarness.UP);
        until("one line up", () -> t.downArrow.visible);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 10000);
    }

    @Test
    public void about() {
        menu();
        open(10, 11);
        until("about text", () -> text(19).contains("About\nName: Page Game\nVersion: 1.0.0\nVendor: Example Vendor"));
        GameHarness.press(GameHarness.FIRE); // no OK here
        GameHarness.sleep(300);
        assertEquals(11, CMIDlet.gameLoop.mode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 10000);
    }

    @Test
    public void settings() throws Exception {
        menu();
        // Settings (state 12) opens on Volume, and FIRE enters its gauge screen (state 27, slot
        // 61).
        open(7, 12);
        GameHarness.press(GameHarness.FIRE); // Volume
        GameHarness.waitFor(27, 10000);
        until("volume gauge", () -> SlotManager.findSlot(61) >= 0);
        int volume = SoundPlayer.volumeIndex;
        // Left soft with no change must leave saved byte 4 as it was.
        GameHarness.press(GameHarness.SOFT_LEFT); // nothing changed: no Apply
        GameHarness.sleep(300);
        assertEquals(volume, saved(4));
        // One step down, or up from 0: volume 3 becomes 2, and volume 0 becomes 1. Only the gauge
        // frame changes until Apply.
        GameHarness.press(volume > 0 ? GameHarness.LEFT : GameHarness.RIGHT);
        int changed = volume > 0 ? volume - 1 : 1;
        until("gauge changed", () -> SlotManager.getCurrentFrame(61) == changed);
        assertEquals(volume, SoundPlayer.volumeIndex);
        GameHarness.press(GameHarness.SOFT_LEFT); // Apply
        // Apply sets the player volume and also writes it to byte 4 of the record.
        until("applied and saved", () -> SoundPlayer.volumeIndex == changed && saved(4) == changed);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(12, 10000);
        until("settings page", () -> SlotManager.findSlot(24) >= 0);
        // DOWN moves to Reset progress.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE); // Reset progress
        GameHarness.waitFor(15, 5000);
        until("reset?", () -> text(2).contains("Reset all progress?"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No
        GameHarness.waitFor(12, 5000);
        Persistence.stageAScore = 40; // stand-in for a finished game A
        GameHarness.press(GameHarness.FIRE);
        until("reset? again", () -> text(2).contains("Reset all progress?"));
        assertEquals(40, Persistence.stageAScore);
        GameHarness.press(GameHarness.SOFT_LEFT); // Yes
        until("progress reset", () -> text(2).contains("Progress reset."));
        // After Yes, both the stage score and the progress read -1.
        assertEquals(-1, Persistence.stageAScore);
        assertEquals(-1, Persistence.progress);
        GameHarness.press(GameHarness.SOFT_RIGHT); // OK
        GameHarness.waitFor(12, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 10000);
    }

    @Test
    public void dispatcherRules() {
        menu();
        open(8, 8); // links: hud "Open" (63) / "Menu" (64)
        until("links ready", () -> text(20).contains("description"));
        // Counts deliveries per event id. Size 90 covers ids 0 to 89.
        final int[] seen = new int[90];
        // A listener widget that counts update calls and draws nothing.
        Widget counter = new Widget(null) {
            public void update(byte id) { seen[id]++; }
            public void paint(javax.microedition.lcdui.Graphics g, Rect r) {}
        };
        for (int id : new int[] {63, 64, 80}) Dispatcher.addListener(counter, id);
        Dispatcher.post(80); // no screen uses 80 here
        until("post seen", () -> seen[80] > 0);
        GameHarness.sleep(500);
        // One post reaches the listener exactly once, and the event does not stay pressed.
        assertEquals(1, seen[80]); // handed out in exactly one frame
        assertFalse(Dispatcher.isPressed(80));
        GameHarness.press(GameHarness.FIRE); // fire -> 63
        GameHarness.waitFor(15, 5000);
        // FIRE on the links screen is delivered as event 63 before the dialog opens.
        assertEquals(1, seen[63]);
        until("dialog", () -> text(2).contains("Open the link?"));
        Dispatcher.post(80); // the dialog suspended the links' listeners
        GameHarness.sleep(500);
        assertEquals(1, seen[80]);
        GameHarness.press(GameHarness.SOFT_RIGHT); // No: resume
        GameHarness.waitFor(8, 5000);
        // Answering No in the dialog does not produce event 64.
        assertEquals(0, seen[64]);
        Dispatcher.post(80);
        // Once the dialog has closed, posts reach the listener again, so the count rises to 2.
        until("post seen after resume", () -> seen[80] == 2);
        GameHarness.press(GameHarness.SOFT_LEFT); // left soft -> 63
        GameHarness.waitFor(15, 5000);
        assertEquals(2, seen[63]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(8, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT); // right soft -> 64
        GameHarness.waitFor(6, 10000);
        // Right soft produced one 64 and returned to the main menu.
        assertEquals(1, seen[64]);
    }
}
