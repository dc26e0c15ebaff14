import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game A played through once (one game, the tests run in order): the questions with the interlude, then the result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameATest {
    /**
     * The right soft key acts as Back in every screen these tests use.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    @Test
    public void a_gameA() {
        // Test b_resultGaugeAndRank picks up on the result screen this test leaves, so the name
        // order of the tests matters.
        openGameA();
        GameHarness.press(FIRE);
        await(20, 36);
        assertTrue(questionPage().contains("1/16"));
        GameHarness.press(UP);
        // UP on the first answer leaves the cursor at 0 instead of wrapping.
        assertEquals(0, GameSave.cursorIndex);
        GameHarness.press(DOWN);
        assertTrue(texts(37).contains("Answer 2 (3 pts)"));
        // The second answer is worth 3 points, which is why seqScore is 3 after this first answer.
        answer();
        assertTrue(SlotManager.findSlot(58) >= 0);
        assertEquals(3, GameSave.seqScore);
        assertTrue(texts(37).contains("2/16"));
        // Seven more answers finish questions 1 to 8, and then the interlude (state 13) starts.
        for (int i = 1; i < 8; i++) answer();
        await(13, 33);
        assertTrue(GameSave.stageCleared);
        playRounds();
        assertTrue(questionPage().contains("9/16"));
        assertEquals(16, GameSave.seqScore);
        for (int i = 8; i < 16; i++) answer();
        // After the sixteenth answer the final screen (type 39) appears, and it shows the total
        // out of 54.
        until(() -> SlotManager.findSlot(39) >= 0, 5000);
        assertTrue(texts(39).contains("28/54"));
        await(21, 40);
        assertEquals(28, Persistence.stageAScore);
    }

    @Test
    public void b_resultGaugeAndRank() {
        // This test needs the state a_gameA ends in: the result screen with 28 points.
        await(21, 40);
        until(() -> texts(40).contains("Score 28/54"), 5000);
        assertEquals(2, SoundPlayer.currentId);
        until(() -> texts(40).contains("RANK 3"), 6000);
        assertEquals(10, SlotManager.getCurrentFrame(40));
        // The second gauge may lag the first by a frame, so this check allows one frame of
        // difference.
        assertTrue(Math.abs(SlotManager.getCurrentFrame(41) - 10) <= 1);
        GameHarness.press(FIRE);
        await(30, 64);
        assertNotNull(GameController.snapshot);
        until(() -> texts(64).contains("RANK 3|Rank 3 description"), 10000);
        GameHarness.press(BACK);
        await(7, 21);
        // From the hub, four steps down reach entry 4 (results), which opens the same result
        // screen again.
        GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        await(21, 40);
        GameHarness.press(FIRE);
        await(30, 64);
        until(() -> texts(64).contains("Rank 3 description"), 10000);
        GameHarness.press(BACK);
        await(21, 40);
    }

    /** From wherever the game is (start-up, menu, hub) to the hub, then chooses game A and waits for its dialog. */
    static void openGameA() {
        GameHarness.start();
        // Mode 2 is the state start() waits for, so the game has just booted and must go through
        // the title and the main menu.
        if (mode() == 2) {
            GameHarness.press(FIRE);
            GameHarness.waitFor(5, 5000);
            GameHarness.press(BACK);
            await(6, 12 + Config.mainMenuVariant);
            GameHarness.press(FIRE);
            // Play leads either to the hub (7) or to the new-page notice (14) with its slot 1, and
            // Back dismisses the notice.
            until(() -> mode() == 7 || mode() == 14 && SlotManager.findSlot(1) >= 0, 5000);
            if (mode() == 14) GameHarness.press(BACK);
        }
        await(7, 21);
        GameHarness.press(FIRE);
        until(() -> texts(2).contains("Game A: 16 questions.") || texts(2).contains("Continue saved game?"), 5000);
    }

    /** OK on the current question, then waits for the next page (or the final screen). */
    static void answer() {
        // The step is read before the key, so the wait below can see it change.
        int step = GameSave.seqStep;
        GameHarness.press(FIRE);
        // The last answer leaves state 20 without a new step, and this check covers that case.
        until(() -> GameSave.seqStep != step || mode() != 20, 5000);
    }

    /** Starts the rounds from the rules and drops every piece fast until game A is back. */
    static void playRounds() {
        // FIRE only starts the rounds once the rules animation (type 33) has finished.
        until(() -> SlotManager.isDone((byte) 33), 10000);
        GameHarness.press(FIRE);
        while (mode() == 13) {
            // DOWN is pressed only while a piece is falling and the game is not over, and not once
            // the step period is already 100 ms.
            if (GameSave.currentPiece != null && !GameSave.gameOver && period() != 100) GameHarness.press(DOWN);
            GameHarness.sleep(100);
        }
        assertEquals(11, Config.dialogType);
        until(() -> texts(2).contains("Blocks done"), 5000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(20, 5000);
    }

    /** Waits for the question page (after the intro or a state change) and gives its texts. */
    static String questionPage() {
        until(() -> SlotManager.findSlot(37) >= 0, 10000);
        return texts(37);
    }

    /** Waits for the state and for the slot of the given animation type its enter handler adds. */
    static void await(int state, int type) {
        GameHarness.waitFor(state, 20000);
        until(() -> SlotManager.findSlot(type) >= 0, 10000);
    }

    static int mode() {
        return CMIDlet.gameLoop.mode;
    }

    /** The texts on the slot of the given animation type, joined. */
    static String texts(int type) {
        // If the slot is missing (-1), the result is an empty string.
        int slot = SlotManager.findSlot(type);
        StringBuilder b = new StringBuilder();
        for (int i = 0; slot >= 0 && i < GameScreen.sprites[slot].length; i++)
            if (GameScreen.sprites[slot][i] instanceof ScrollingText && ((ScrollingText) GameScreen.sprites[slot][i]).text != null)
                b.append(new String(((ScrollingText) GameScreen.sprites[slot][i]).text)).append('|');
        return b.toString();
    }

    /** Step period of the falling piece's timer (ms). */
    static int period() {
        // Reflection reads Timers.slots; column 4 of the falling piece's row holds its step
        // period.
        return ((int[][]) field(Timers.class, "slots"))[GameSave.timerId][4];
    }

    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // get(null) reads a static field; any reflection failure is rethrown unchecked.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void until(java.util.function.BooleanSupplier condition, long timeoutMs) { GameHarness.until("condition", condition); }
}
