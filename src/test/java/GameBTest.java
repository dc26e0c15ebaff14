/*
 * Plays game B and its game C interlude from the hub through the harness. toHub reaches the hub,
 * booting only when needed. hubSelect walks the hub cursor, and startGameB opens a new game B.
 * answer picks an option and returns the points read from resource data, so each test can add up
 * the expected score. The first test answers 16 statements, skips game C after statement 8 and
 * checks the summary band. The second plays game C's 30 items and checks that the rounded result
 * is added to the score and that play returns to statement 9.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Game B (statements, state 22) and game C in quick mode (state 23), played from the hub. */
public class GameBTest {
    /**
     * Waits for the state, then pauses 300 ms before the caller goes on.
     */
    static void await(int mode) { GameHarness.waitFor(mode, 20000); GameHarness.sleep(300); }

    /**
     * Swaps the argument order so that the label can come last at call sites.
     */
    static void until(java.util.function.BooleanSupplier c, String what) { GameHarness.until(what, c); }

    /** From start-up, or from the hub, to the hub; Play may first show the new-page notice (14). */
    static void toHub() {
        // Only a fresh start or the title state (2) takes the boot path: FIRE to state 5, right
        // soft to the main menu (6), then FIRE on Play.
        if (CMIDlet.gameLoop == null || CMIDlet.gameLoop.mode == 2) {
            GameHarness.start();
            GameHarness.press(GameHarness.FIRE);
            await(5);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            await(6);
            GameHarness.press(GameHarness.FIRE);
            until(() -> CMIDlet.gameLoop.mode == 14 || CMIDlet.gameLoop.mode == 7, "notice or hub");
            if (CMIDlet.gameLoop.mode == 14) { GameHarness.sleep(300); GameHarness.press(GameHarness.SOFT_RIGHT); }
        }
        await(7);
    }

    /** Moves the hub cursor to the entry (0 A, 1 B, 2 checklist, 3 messages, 4 results, 5 bonus games) and selects it. */
    static void hubSelect(int entry) {
        while (Config.activeMenuCursor != entry) GameHarness.press(Config.activeMenuCursor < entry ? GameHarness.DOWN : GameHarness.UP);
        // Each press moves the cursor one step toward the entry, DOWN when it is below and UP when
        // it is above. FIRE is pressed only once they match.
        GameHarness.press(GameHarness.FIRE);
    }

    /**
     * Returns an empty string when no slot of that type exists. Each text is followed by '|'.
     */
    static String texts(int type) {
        int slot = SlotManager.findSlot(type);
        StringBuilder b = new StringBuilder();
        if (slot >= 0) for (Widget w : GameScreen.sprites[slot])
            if (w instanceof ScrollingText && ((ScrollingText) w).text != null) b.append(new String(((ScrollingText) w).text)).append('|');
        return b.toString();
    }

    /**
     * Resource ids hold the points as text. For example, with variantBase 917, option 1 reads id
     * 923.
     */
    static int points(int sub) { return DataUtil.parseInt(ResourceLoader.getData(GameSave.variantBase + 4 + 2 * sub)); }

    /** From the hub into a new game B (intro 96, OK). */
    static void startGameB() {
        hubSelect(1);
        await(15);
        if (Config.dialogTextId == 102) { // a game B left earlier: No restarts it
            until(() -> !GameScreen.inputLocked, "continue?");
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        // Both the intro text and unlocked input must hold before FIRE starts the game.
        until(() -> Config.dialogTextId == 96 && !GameScreen.inputLocked, "game B intro");
        GameHarness.press(GameHarness.FIRE);
        await(22);
        until(() -> SlotManager.findSlot(51) >= 0 && !GameScreen.inputLocked, "statement page");
    }

    /** Answers the current statement with the option `sub` and returns the points it gave. */
    static int answer(int sub) {
        while (GameSave.variantSubStep != sub) GameHarness.press(GameSave.variantSubStep < sub ? GameHarness.RIGHT : GameHarness.LEFT);
        // The step is captured before FIRE. The wait ends on a step change, or when state 22 is
        // left after statements 8 and 16.
        int step = GameSave.variantStep, pts = points(sub);
        GameHarness.press(GameHarness.FIRE);
        until(() -> GameSave.variantStep != step || CMIDlet.gameLoop.mode != 22, "statement " + (step + 1) + " answered");
        return pts;
    }

    @Test
    public void gameB_sixteenStatementsWithGameCAfterEightThenSummary() {
        toHub();
        // Marks sets 0 and 1 as recently played, so the assertion expects the base of another set,
        // 917.
        Persistence.recentVariants[0] = 0;
        Persistence.recentVariants[1] = 1;
        startGameB();
        assertEquals("set not played last", 917, GameSave.variantBase);
        int total = 0;
        for (int i = 0; i < 16; i++) {
            assertEquals(i, GameSave.variantStep);
            String page = (i + 1) + "/16|";
            until(() -> texts(51).contains(page), "page " + page);
            GameHarness.press(GameHarness.LEFT); // already on the first option: stays
            assertEquals(0, GameSave.variantSubStep);
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(1, GameSave.variantSubStep);
            // The option cycles with i, so with 4 options statement index 5 picks option 1.
            total += answer(i % GameSave.variantCount);
            // After the eighth statement, quick-mode game C opens as state 23 and then dialog 78.
            // Confirming skip dialog 99 returns to statement 9.
            if (i == 7) {
                await(23);
                assertTrue("quick mode", GameSave.endlessMode);
                await(15);
                assertEquals(78, Config.dialogTextId);
                GameHarness.press(GameHarness.SOFT_RIGHT); // Skip
                until(() -> Config.dialogTextId == 99, "skip game C?");
                GameHarness.press(GameHarness.FIRE);
                await(22);
                until(() -> SlotManager.findSlot(51) >= 0 && !GameScreen.inputLocked, "statement 9");
            } else if (i < 15) {
                // The banner alternates with the parity of the new step: after statement 1 the
                // step is 1, so slot 50 is expected.
                int banner = 49 + GameSave.variantStep % 2;
                until(() -> SlotManager.findSlot(banner) >= 0 || GameSave.variantStep == 0, "banner " + banner);
            }
            // The running total must match after every statement, so a skipped game C adds
            // nothing.
            assertEquals(total, GameSave.variantScore);
        }
        await(24);
        String shown = total + "/140|";
        until(() -> texts(52).contains(shown), "total/140");
        assertEquals(total, Persistence.stageBScore);
        // Picks the expected band text id from the total. For example, 85 falls under 100, so the
        // id is 1088.
        int band = total < 40 ? 1086 : total < 70 ? 1087 : total < 100 ? 1088 : total < 120 ? 1089 : total < 140 ? 1090 : 1091;
        assertTrue(texts(52).contains(new String(ResourceLoader.getData(band))));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(7);
    }

    @Test
    public void gameC_quickModeThreeRoundsOfTenThenBackToStatementNine() {
        toHub();
        startGameB();
        int total = 0;
        for (int i = 0; i < 8; i++) total += answer(0);
        await(23);
        await(15);
        assertEquals(78, Config.dialogTextId);
        // The game C dialog text mentions the 30 items.
        assertTrue("$ items", texts(2).contains("30"));
        GameHarness.press(GameHarness.FIRE);
        until(() -> SlotManager.findSlot(57) >= 0 && !GameScreen.inputLocked, "help pages");
        GameHarness.press(GameHarness.DOWN);
        // Help pages are frames of slot 57: DOWN shows frame 1 and UP goes back to frame 0.
        assertEquals(1, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)]);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)]);
        GameHarness.press(GameHarness.SOFT_RIGHT); // Back starts
        int score = 0, wrong = 0;
        // Thirty items, ten per round. Each waits until a pick is expected, then checks that the
        // item's upper-cased name from resource 1092 + 2 * id appears in slot 54.
        for (int n = 0; n < 30; n++) {
            until(() -> GameSave.awaitingPick && GameSave.frameState == 1, "item " + n);
            assertEquals("10 items a round", n / 10, GameSave.roundIndex);
            String name = new String(Bytes.toUpperCase(ResourceLoader.getData(1092 + GameSave.currentItemId * 2)));
            assertTrue(texts(54), texts(54).contains(name + "|"));
            if (n == 0) {
                // Key code 48 + 2 is the '2' digit key, which maps to no category, so
                // chosenCategory stays -1.
                GameHarness.press(48 + 2); // 2 is no category
                assertEquals(-1, GameSave.chosenCategory);
            }
            // Only the first item gets a wrong category, the next one modulo 5. Each correct pick
            // adds that round's points from Tables.roundPoints.
            int pick = n == 0 ? (GameSave.correctCategory + 1) % 5 : GameSave.correctCategory;
            if (pick == GameSave.correctCategory) score += Tables.roundPoints[n / 10]; else wrong++;
            GameHarness.press(48 + Tables.categoryKeys[pick]);
            // The two constants are the board frames expected for a right and a wrong pick.
            int right = pick == GameSave.correctCategory ? 196738 : 262274;
            until(() -> Config.sortingVerdictFrame == right, "right/wrong on the board");
            // Counters are not checked after the last item, since the round result follows.
            if (n == 29) break;
            // The counters show answered/30 and then correct answers. After the wrong first item
            // that is "1/30|0|".
            String count = (n + 1) + "/30|" + (n + 1 - wrong) + "|";
            until(() -> texts(54).endsWith(count), "counters " + count);
            assertEquals(score, GameSave.score);
        }
        await(15);
        assertEquals(10, Config.dialogType);
        // Rounds to the nearest ten. Score 137 gives 13 + 1 = 14, and the result dialog is 87 +
        // min(2, 14 / 6) = 89.
        int rounded = score / 10 + (score % 10 < 5 ? 0 : 1);
        int result = 87 + Math.min(2, rounded / 6);
        until(() -> Config.dialogTextId == result, "round result " + result);
        assertEquals(total + rounded, GameSave.variantScore);
        GameHarness.press(GameHarness.FIRE);
        await(22);
        // Index 8 is statement 9.
        assertEquals("statement 9", 8, GameSave.variantStep);
        ResultsAndResumeTest.leaveWithBack();
    }
}
