import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bonus-games menu (25) and its two games played on their own. The tests share one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusGamesTest {
    static final int G = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT, UP = GameHarness.UP, DOWN = GameHarness.DOWN;
    static final int[] ANSWER_KEYS = {49, 52, 53, 54, 51}; // digits 1, 4, 5, 6, 3 pick categories 0..4
    /**
     * Static, so only the first toHub in the run boots. The later tests continue the same game in
     * name order.
     */
    static boolean booted;

    /**
     * Adapts to GameHarness.until, which takes the description first.
     */
    static void until(BooleanSupplier c, String what) { GameHarness.until(what, c); }

    /** Boots a fresh game to the hub (main menu Play, then OK on the new-page notice), or waits for the hub. */
    static void toHub() {
        if (!booted) {
            booted = true;
            GameHarness.start();
            GameHarness.press(G);
            GameHarness.waitFor(5, 10000);
            GameHarness.press(BACK);
            GameHarness.waitFor(6, 15000);
            // Which main menu page appears depends on Config.mainMenuVariant.
            until(() -> SlotManager.findSlot(12 + Config.mainMenuVariant) >= 0, "main menu page");
            GameHarness.press(G);
            GameHarness.waitFor(14, 15000);
            GameHarness.press(BACK);
        }
        GameHarness.waitFor(7, 15000);
        // Mode 7 alone can come before the hub has drawn; the page slot shows it is up.
        until(() -> SlotManager.findSlot(21) >= 0, "hub menu page");
    }

    /** Moves the cursor of the current menu down to the entry with this text id and chooses it. */
    static void choose(int id) {
        while (Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor] != id) GameHarness.press(DOWN);
        GameHarness.press(G);
    }

    static void toBonusMenu() {
        toHub();
        choose(12);
        GameHarness.waitFor(25, 15000);
        until(() -> SlotManager.findSlot(26) >= 0, "bonus menu page");
    }

    static void dialog(int type, int msg) {
        GameHarness.waitFor(15, 15000);
        // Type and text id are asserted only once the message slot exists, so a dialog still
        // opening is not checked too early.
        until(() -> SlotManager.findSlot(2) >= 0, "message of dialog " + msg); // the window has opened
        assertEquals(type, Config.dialogType);
        assertEquals(msg, Config.dialogTextId);
    }

    @Test
    public void a_bonusGamesMenuLocksEachGameUntilItsTestIsDone() {
        toBonusMenu();
        assertEquals(20, Tables.menuItemTexts[6][Config.activeMenuCursor]);
        GameHarness.press(DOWN);
        assertEquals(21, Tables.menuItemTexts[6][Config.activeMenuCursor]);
        GameHarness.press(UP);
        assertEquals(20, Tables.menuItemTexts[6][Config.activeMenuCursor]);
        GameHarness.press(G);
        dialog(9, 114);                       // falling blocks need game A
        GameHarness.press(G);                 // OK does nothing on a locked message, Back closes it
        assertEquals(15, CMIDlet.gameLoop.mode);
        GameHarness.press(BACK);
        GameHarness.waitFor(25, 10000);
        Persistence.stageAScore = 30;         // game A done, as GameSave stores it when A ends
        choose(21);
        dialog(9, 115);                       // game C still needs game B
        GameHarness.press(BACK);
        GameHarness.waitFor(25, 10000);
        GameHarness.press(BACK);
        toHub();
    }

    @Test
    public void b_fallingBlocksAloneTenFasterRoundsKeepTheBestAverage() throws Exception {
        toBonusMenu();
        Persistence.stageAScore = 30;         // game A done
        choose(20);
        GameHarness.waitFor(13, 15000);
        until(() -> GameScreen.hud.leftLabel == 24, "rules of the round");
        GameHarness.press(G);                 // start round 1
        // A saved game plus a running fall timer means round 1 has started.
        until(() -> GameSave.hasSavedGame && GameSave.timerId >= 0, "round 1");
        GameHarness.press(BACK);              // leave half-way: saved, "quit?" (94)
        dialog(9, 94);
        GameHarness.press(G);
        toBonusMenu();
        choose(20);
        dialog(13, 103);                      // "continue?"
        GameHarness.press(G);
        GameHarness.waitFor(13, 15000);
        until(() -> GameSave.hasSavedGame && GameSave.timerId >= 0 && GameSave.level == 1, "round 1 resumed");

        // The timer table is private and read by reflection. Entry 3 of a row is taken as the fall
        // period.
        Field f = Timers.class.getDeclaredField("slots");
        f.setAccessible(true);
        int[][] timers = (int[][]) f.get(null);
        List<Integer> periods = new ArrayList<>();   // fall period at the start of each round
        long end = System.currentTimeMillis() + 600000;
        while (CMIDlet.gameLoop.mode == 13 && System.currentTimeMillis() < end) {   // fast-drop every piece until the board fills, round after round
            // A period is taken once per round, when the level first reaches the next number:
            // round 1 gives period 0, round 2 gives period 1, and so on.
            if (GameSave.timerId >= 0 && GameSave.level == periods.size() + 1)
                periods.add(timers[GameSave.timerId][3]);
            if (GameScreen.inputLocked) GameHarness.sleep(10); // no drop waits for the next round: its pace is read first
            else GameHarness.press(DOWN);
        }
        assertEquals(10, periods.size());
        for (int i = 1; i < 10; i++) assertTrue("round " + (i + 1) + " faster", periods.get(i) < periods.get(i - 1));
        // For example, an average of 40 gives 75 + 40 / 33 = 76.
        dialog(11, 75 + Persistence.bestAverage / 33);   // 75..77 by the average, which is stored
        assertTrue(Persistence.bestAverage > 0);
        GameHarness.press(G);                 // play again
        GameHarness.waitFor(13, 15000);
        until(() -> GameScreen.hud.leftLabel == 24, "rules of the round");
        // Play again starts over at level 0.
        assertEquals(0, GameSave.level);
        GameHarness.press(BACK);
        toHub();
    }

    /** Answers the next item of game C, right or wrong. */
    static void answer(boolean right) {
        until(() -> GameSave.awaitingPick, "next item");
        // (correct + 1) % 5 is always a different category, so a wrong answer picks another
        // category's key.
        GameHarness.press(ANSWER_KEYS[(GameSave.correctCategory + (right ? 0 : 1)) % 5]);
    }

    /** From the instructions (78): OK shows the help pages, Back on them starts the first item. */
    static void startGameC() {
        dialog(9, 78);
        GameHarness.press(G);
        // Help pages are up once slot 57 exists and the right label is 40.
        until(() -> SlotManager.findSlot(57) >= 0 && GameScreen.hud.rightLabel == 40, "help pages");
        GameHarness.press(BACK);
    }

    @Test
    public void c_gameCAloneFiveRoundsOfTenItemsKeepTheBestScore() {
        toBonusMenu();
        Persistence.stageBScore = 50;         // game B done, as GameSave stores it when B ends
        choose(21);
        startGameC();
        answer(true);
        answer(true);
        until(() -> GameSave.awaitingPick, "third item");
        GameHarness.press(BACK);              // leave half-way: saved, "quit?" (94)
        dialog(9, 94);
        GameHarness.press(G);
        toBonusMenu();
        choose(21);
        dialog(12, 103);                      // "continue?"
        GameHarness.press(G);
        GameHarness.waitFor(23, 15000);
        until(() -> GameSave.awaitingPick, "third item again");
        // The two items answered before leaving are kept, so the game resumes on the third.
        assertEquals(2, GameSave.itemsShown);
        long end = System.currentTimeMillis() + 600000;
        while (CMIDlet.gameLoop.mode == 23 && System.currentTimeMillis() < end) {
            if (GameSave.awaitingPick) GameHarness.press(ANSWER_KEYS[GameSave.correctCategory]);
            // The pause gives the game time to clear awaitingPick, so one item is not answered
            // twice.
            GameHarness.sleep(20);
        }
        dialog(10, 93);                       // best grade
        assertEquals(10 * (4 + 6 + 8 + 10 + 15), Persistence.bestScore);   // 5 rounds of 10 right answers, stored
        GameHarness.press(G);                 // play again
        GameHarness.waitFor(23, 15000);
        startGameC();
        for (int i = 0; i < 7; i++) answer(false);   // 7 mistakes end the game
        dialog(10, 91);
        assertEquals(430, Persistence.bestScore);    // a worse score does not replace the best
        GameHarness.press(BACK);
        toHub();
    }
}
