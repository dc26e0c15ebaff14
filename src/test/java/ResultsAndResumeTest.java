/*
 * Drives the running game with GameHarness key presses and GameBTest helpers, confirming each
 * screen by waiting on CMIDlet.gameLoop.mode and on Config and GameSave fields. The first test
 * sets Persistence stage scores directly to reach the results overview (mode 28) and walks its
 * option cursor. The second leaves game B mid-play through the quit dialog, then continues it
 * twice and finally restarts it. closeDialog, leaveWithBack and chooseBAgain wrap the dialog
 * waits, so a key is pressed only once the dialog is up and input is unlocked.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The results overview (28) from the hub, and leaving and continuing game B / C. */
public class ResultsAndResumeTest {
    static void await(int mode) { GameBTest.await(mode); }

    /**
     * Waits for mode 15, then until the given message id is set, slot 2 exists and input is
     * unlocked, so the soft-right press is not lost; the failure text prints each of those values
     * to show which one held it up.
     */
    static void closeDialog(int msg) {
        await(15);
        GameBTest.until(() -> Config.dialogTextId == msg && SlotManager.findSlot(2) >= 0 && !GameScreen.inputLocked, "message " + msg + " " + Config.dialogTextId + " " + SlotManager.findSlot(2) + " " + GameScreen.inputLocked + " " + CMIDlet.gameLoop.mode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    /**
     * The cursor is checked right after the press, so the key must have moved overviewOption by
     * the time press returns.
     */
    static void move(int key, int option) {
        GameHarness.press(key);
        assertEquals(option, Config.overviewOption);
    }

    @Test
    public void resultsOverview_gridQuadrantZoomAndBothResults() {
        GameBTest.toHub();
        // Hub item 4 with no scores set shows message 113 and returns to the hub; with only B's
        // score it opens B's summary in mode 24 instead of the overview.
        GameBTest.hubSelect(4);
        closeDialog(113); // no results yet
        await(7);
        Persistence.stageBScore = 100; // game B done, as enterState24 records it
        GameBTest.hubSelect(4);
        await(24);
        GameBTest.until(() -> GameBTest.texts(52).contains("100/140|"), "B's summary");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(7);
        Persistence.stageAScore = 20; // game A done too (GameSave.advanceStage stores it): A < 26, B >= 70
        GameBTest.hubSelect(4);
        await(28);
        // The quadrant follows from the two scores; with A at 20 and B at 100 it must be 3.
        assertEquals(3, Config.overviewQuadrant);
        closeDialog(107); // the hint, the first time
        await(28);
        assertEquals(3, Config.overviewOption);
        // From option 3, LEFT gives 4 and DOWN gives 5, and RIGHT and UP each return to 3.
        move(GameHarness.LEFT, 4);
        move(GameHarness.RIGHT, 3);
        move(GameHarness.DOWN, 5);
        move(GameHarness.UP, 3);
        // FIRE on option 3 opens the zoom (mode 29); option 4 blinks first and leads to mode 21;
        // option 5 shows B's summary again.
        GameHarness.press(GameHarness.FIRE);
        await(29);
        GameBTest.until(() -> !GameScreen.inputLocked, "zoomed");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(28);
        move(GameHarness.LEFT, 4);
        GameHarness.press(GameHarness.FIRE);
        GameBTest.until(() -> Config.overviewBlinkCount > 0, "blink");
        await(21);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(28);
        // Coming back from mode 21 must not raise the hint dialog a second time.
        assertNotEquals(15, CMIDlet.gameLoop.mode);
        move(GameHarness.DOWN, 5);
        GameHarness.press(GameHarness.FIRE);
        await(24);
        GameBTest.until(() -> GameBTest.texts(52).contains("100/140|"), "B's summary");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(28);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(7);
    }

    /**
     * Soft-right raises quit dialog 94; FIRE keeps the progress, so a saved game B must exist back
     * at the hub.
     */
    static void leaveWithBack() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(15);
        GameBTest.until(() -> Config.dialogTextId == 94 && SlotManager.findSlot(2) >= 0 && !GameScreen.inputLocked, "quit, progress kept?");
        GameHarness.press(GameHarness.FIRE);
        await(7);
        assertTrue("progress kept", GameSave.hasSavedGameB());
    }

    /**
     * With a saved game B, hub item 1 shows "continue?" (102) as dialog type 8; FIRE continues,
     * SOFT_RIGHT starts over.
     */
    static void chooseBAgain(int key) {
        GameBTest.hubSelect(1);
        await(15);
        GameBTest.until(() -> Config.dialogTextId == 102 && Config.dialogType == 8 && !GameScreen.inputLocked, "continue?");
        GameHarness.press(key);
    }

    @Test
    public void leaveAndContinue_gameBAndGameCResumeNoRestarts() {
        GameBTest.toHub();
        GameBTest.startGameB();
        int base = GameSave.variantBase;
        // The sum of what the two answers return is the score the resumed game must restore, along
        // with step 2.
        int total = GameBTest.answer(1) + GameBTest.answer(0);
        leaveWithBack();
        chooseBAgain(GameHarness.FIRE); // Yes
        await(22);
        assertEquals(2, GameSave.variantStep);
        assertEquals(total, GameSave.variantScore);
        for (int i = 2; i < 8; i++) GameBTest.answer(0);
        await(23);
        await(15);
        GameBTest.until(() -> Config.dialogTextId == 78 && SlotManager.findSlot(2) >= 0 && !GameScreen.inputLocked, "instructions");
        GameHarness.press(GameHarness.FIRE);
        // Slot 57 holds the help pages; leaving them reaches the first item (frameState 1), which
        // is where the second leave-and-continue starts.
        GameBTest.until(() -> SlotManager.findSlot(57) >= 0 && !GameScreen.inputLocked, "help pages");
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameBTest.until(() -> GameSave.frameState == 1, "first item");
        leaveWithBack();
        chooseBAgain(GameHarness.FIRE);
        await(23);
        assertTrue(GameSave.endlessMode);
        assertEquals(8, GameSave.variantStep);
        leaveWithBack();
        // Declining clears the save, shows game B's intro (96) and starts at step 0 with a
        // different variantBase.
        chooseBAgain(GameHarness.SOFT_RIGHT); // No: restart
        GameBTest.until(() -> Config.dialogTextId == 96 && !GameScreen.inputLocked, "game B intro");
        assertFalse(GameSave.hasSavedGameB());
        GameHarness.press(GameHarness.FIRE);
        await(22);
        assertEquals(0, GameSave.variantStep);
        assertNotEquals("another set", base, GameSave.variantBase);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(7);
    }
}
