/*
 * Drives one fresh game through the Play path with simulated key presses, using GameHarness to
 * press keys and wait for game modes, and checks dialog texts, hud commands, the hub cursor and
 * the page viewer's widgets. The four tests share the running game and run in name order, each
 * starting in the mode the previous one left: a ends in mode 7, b returns to 6, c ends in 17 and d
 * continues from there. Run alone, a later test therefore starts from the wrong state.
 */
import static org.junit.Assert.*;
import java.util.function.BooleanSupplier;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play → new-page notice, the hub, Messages and the page viewer, in this order on one fresh game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BPlayMessagesTest {
    /**
     * Key codes passed to GameHarness.press; digit keys are sent as their character codes instead,
     * for example 48 + 5 for '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    /**
     * Presses once, then waits up to 15 seconds for the game to reach the given mode.
     */
    static void key(int code, int mode) {
        GameHarness.press(code);
        GameHarness.waitFor(mode, 15000);
    }

    static void until(BooleanSupplier c) { GameHarness.until("condition", c); }

    static String text(int layer) {
        // Reads the first widget of a layer as a ScrollingText; no widget or no text gives null.
        Widget w = GameScreen.getSpriteAt(layer, 0);
        return w == null || ((ScrollingText) w).text == null ? null : new String(((ScrollingText) w).text);
    }

    static void dialog(int message) {
        // Waits for the dialog mode 15, then until both the dialog id and the shown text match
        // text entry message.
        GameHarness.waitFor(15, 15000);
        until(() -> Config.dialogTextId == message && new String(ResourceLoader.getData(message)).equals(text(2)));
    }

    @Test
    public void a_playShowsNewPageNoticeAndSendsIt() {
        GameHarness.start();
        key(FIRE, 5);
        key(BACK, 6);
        key(FIRE, 14);                                   // Play on a fresh store: welcome text 70, only OK
        until(() -> new String(ResourceLoader.getData(70)).equals(text(2)));
        assertEquals(-1, GameScreen.hud.leftCommand);
        key(BACK, 7);
        // Dismissing the welcome is what clears the flag, so the next Play goes to the page of the
        // day.
        assertFalse(Persistence.firstLaunch);
        key(BACK, 6);
        key(FIRE, 14);                                   // now the page of the day with its badge
        until(() -> "Page 1 text".equals(text(2)));
        assertEquals(0, Persistence.progress);
        assertEquals(0, Config.pageOfDayRank);
        key(BACK, 16);                                   // Send: number entry
        key(BACK, 14);
        until(() -> GameScreen.hud.leftCommand == 63);          // OK is still offered after coming back
        key(BACK, 16);
        GameHarness.press(OK);                           // nothing typed: OK does nothing
        assertEquals(16, CMIDlet.gameLoop.mode);
        GameHarness.press(48 + 5);
        until(() -> GameScreen.hud.leftCommand == 63);
        // The first digit already offers OK (command 63); two digits are then sent and OK leads to
        // the SMS confirmation dialog.
        GameHarness.press(48 + 5);
        GameHarness.press(OK);
        GameHarness.waitFor(15, 15000);
        until(() -> text(2) != null && text(2).contains("1 SMS"));
        GameHarness.press(OK);                           // Yes
        until(() -> Config.dialogTextId == 51);
        GameHarness.waitFor(7, 15000);
    }

    @Test
    public void b_hubItemsWrapAndLeadWhereTheyShould() {
        // Relies on the first test having left the game in the hub, mode 7.
        assertEquals(7, CMIDlet.gameLoop.mode);
        GameHarness.press(UP);
        assertEquals(5, Config.activeMenuCursor);                 // wraps to the last item
        GameHarness.press(DOWN);
        assertEquals(0, Config.activeMenuCursor);
        int[] messages = {66, 96, 116, 68, 113};         // game A, game B, checklist (locked), messages note, results (none)
        // Each pass opens the item's dialog, returns to the hub and steps down, so after five
        // items the cursor rests on the bonus games.
        for (int i = 0; i < messages.length; i++) {
            GameHarness.press(OK);
            dialog(messages[i]);
            key(BACK, 7);
            GameHarness.press(DOWN);
        }
        key(OK, 25);                                     // bonus games: both locked
        until(() -> SlotManager.findSlot(26) >= 0);
        GameHarness.press(OK);
        dialog(114);
        key(BACK, 25);
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        dialog(115);
        key(BACK, 25);
        key(BACK, 7);
        key(BACK, 6);
    }

    @Test
    public void c_messagesCategoriesListAndDetail() {
        key(FIRE, 14);
        key(OK, 7);
        // Three steps down reach the Messages item; its note appears only on the first visit.
        GameHarness.press(DOWN, DOWN, DOWN, OK);
        dialog(68);                                      // the note comes first, once
        key(OK, 17);
        GameHarness.press(OK);
        dialog(501);                                     // category description
        key(OK, 18);
        assertEquals(0, GameSave.selectionIndex);
        GameHarness.press(DOWN);
        until(() -> GameSave.selectionIndex == 1);
        GameHarness.press(UP);
        until(() -> GameSave.selectionIndex == 0);
        key(OK, 34);
        key(BACK, 18);
        key(BACK, 17);
        key(BACK, 7);
        key(OK, 17);                                     // no note the second time
    }

    @Test
    public void d_pageViewerBrowsesPages() {
        GameHarness.press(UP);                           // last category item: the pages
        key(OK, 19);
        assertEquals("Page 1 text", text(44));
        assertEquals(63, GameScreen.hud.leftCommand);
        // The viewer's arrows, bar parts and icons are taken from layer 45 at the indices the game
        // stores in Config.
        Widget prev = GameScreen.getSpriteAt(45, Config.pageViewerPrevArrowIndex), next = GameScreen.getSpriteAt(45, Config.pageViewerNextArrowIndex);
        Widget bar = GameScreen.getSpriteAt(45, Config.pageViewerFillIndex), knob = GameScreen.getSpriteAt(45, Config.pageViewerKnobIndex);
        Sprite end = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerBarEndIndex);
        assertFalse(prev.visible);
        GameHarness.press(RIGHT);                        // page 2 is still locked
        until(() -> new String(ResourceLoader.getData(69)).equals(text(44)));
        assertEquals(-1, GameScreen.hud.leftCommand);
        GameHarness.press(OK);                           // no Send on a locked page
        assertEquals(19, CMIDlet.gameLoop.mode);
        assertTrue(prev.visible);
        assertEquals(0, ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex)).frameId);
        assertEquals(1, ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + 1)).frameId);
        int knobX = knob.bounds.left;
        // With the earlier press this makes 30 presses to the right, after which the next arrow is
        // hidden and the bar fills the track.
        for (int i = 1; i < 30; i++) GameHarness.press(RIGHT);
        until(() -> Config.pageStripCursor + Config.pageStripOffset == 30);
        assertFalse(next.visible);
        assertEquals(bar.bounds.width(), GameScreen.getSpriteAt(45, Config.pageViewerTrackIndex).bounds.width());
        assertTrue(knob.bounds.left > knobX);
        assertEquals(1, end.frameId);
        // Thirty presses back return to the first page, which is unlocked, so Send is offered
        // again and the fill bar shrinks to zero width.
        for (int i = 0; i < 30; i++) GameHarness.press(LEFT);
        until(() -> "Page 1 text".equals(text(44)) && GameScreen.hud.leftCommand == 63);
        assertEquals(0, bar.bounds.width());
        key(OK, 33);                                     // Send: number entry
        key(BACK, 19);
        key(BACK, 17);
        key(BACK, 7);
        key(BACK, 6);
        key(FIRE, 7);                                    // the page is seen: Play opens the hub at once
        until(() -> SlotManager.findSlot(21) >= 0);
        // The hub slot's bit in blockMask must stay set after Play reopens the hub.
        assertTrue("the hub menu keeps its input block", (SlotManager.blockMask & 1 << SlotManager.findSlot(21)) != 0);
    }
}
