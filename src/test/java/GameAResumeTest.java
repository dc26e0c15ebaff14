/*
 * Drives game A through the emulator harness: quitting mid-game and answering the continue prompt
 * both ways, quitting from the interlude and resuming into it, then playing the falling-block
 * interlude. Both tests share one running game and depend on NAME_ASCENDING order, because
 * b_fallingBlockRound starts on the interlude rules screen (state 13, slot 33) where
 * a_leavingAndContinuing leaves it. Waiting and text reading come from GameATest's helpers, and
 * quitToHub answers the quit question.
 */
import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving game A and continuing it (also from the interlude), then the falling-block interlude it resumes in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAResumeTest {
    /**
     * OK and BACK are the left and right soft keys.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

    @Test
    public void a_leavingAndContinuing() {
        GameATest.openGameA();
        GameHarness.press(FIRE);
        GameATest.questionPage();
        GameATest.answer();
        // After one answer the game is left on question 2, so continuing must land on 2/16.
        quitToHub(BACK);
        GameHarness.press(FIRE);
        GameATest.until(() -> GameATest.texts(2).contains("Continue saved game?"), 5000);
        // OK on the continue prompt resumes the saved game, and its score of 4 must be kept.
        GameHarness.press(OK);
        GameHarness.waitFor(20, 5000);
        assertTrue(GameATest.questionPage().contains("2/16"));
        assertEquals(4, GameSave.seqScore);
        quitToHub(BACK);
        GameHarness.press(FIRE);
        GameATest.until(() -> GameATest.texts(2).contains("Continue saved game?"), 5000);
        // Back declines the prompt and leads to the new-game intro, so the next game restarts at
        // 1/16 with score 0.
        GameHarness.press(BACK);
        GameATest.until(() -> GameATest.texts(2).contains("Game A: 16 questions."), 5000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(20, 5000);
        assertTrue(GameATest.questionPage().contains("1/16"));
        assertEquals(0, GameSave.seqScore);
        for (int i = 0; i < 8; i++) GameATest.answer();
        GameATest.await(13, 33);
        GameATest.until(() -> SlotManager.isDone((byte) 33), 10000);
        // STAR leads to state 9, whose slot 60 must reach frame 1 before UP and then FIRE bring up
        // the quit question.
        GameHarness.press(GameHarness.STAR);
        GameATest.await(9, 60);
        GameATest.until(() -> SlotManager.getCurrentFrame(60) == 1, 5000);
        GameHarness.press(UP);
        quitToHub(FIRE);
        GameHarness.press(FIRE);
        GameATest.until(() -> GameATest.texts(2).contains("Continue saved game?"), 5000);
        GameHarness.press(OK);
        // A game left during the interlude resumes on the interlude rules at step 8, not on a
        // question.
        GameATest.await(13, 33);
        assertEquals(8, GameSave.seqStep);
    }

    @Test
    public void b_fallingBlockRound() {
        GameATest.await(13, 33);
        GameATest.until(() -> SlotManager.isDone((byte) 33), 10000);
        assertTrue(GameATest.texts(33).contains("Blocks: 3 levels."));
        GameHarness.press(FIRE);
        GameATest.until(() -> GameSave.currentPiece != null, 10000);
        assertEquals("0%|1|", GameATest.texts(34));
        // Moves are checked relative to the start: LEFT gives column - 1, two RIGHTs give column +
        // 1, and FIRE rotates modulo 4, so rotation 3 becomes 0.
        int column = GameSave.currentPiece.column, rotation = GameSave.currentPiece.rotation;
        GameHarness.press(LEFT);
        assertEquals(column - 1, GameSave.currentPiece.column);
        GameHarness.press(RIGHT, RIGHT);
        assertEquals(column + 1, GameSave.currentPiece.column);
        GameHarness.press(FIRE);
        assertEquals((rotation + 1) % 4, GameSave.currentPiece.rotation);
        // DOWN sets the piece timer to 100 ms and UP restores 1000 ms.
        GameHarness.press(DOWN);
        assertEquals(100, GameATest.period());
        GameHarness.press(UP);
        assertEquals(1000, GameATest.period());
        // The first queued piece, read by reflection, must become the current piece once DOWN has
        // landed the falling one.
        Object next = ((Object[]) GameATest.field(GameSave.class, "nextPieces"))[0];
        GameHarness.press(DOWN);
        GameATest.until(() -> GameSave.currentPiece == next, 10000);
        assertEquals("2%|1|", GameATest.texts(34));
        assertEquals(1000, GameATest.period());
        // Indexed by level 1 to 3. Each piece not already falling fast has its period recorded and
        // is then dropped, so the result is 1000, 900, 800, with index 0 unused.
        int[] periods = new int[4];
        while (GameATest.mode() == 13) {
            if (GameSave.currentPiece != null && !GameSave.gameOver && GameATest.period() != 100) {
                periods[GameSave.level] = GameATest.period();
                GameHarness.press(DOWN);
            }
            GameHarness.sleep(100);
        }
        assertArrayEquals(new int[] {0, 1000, 900, 800}, periods);
        assertEquals(11, Config.dialogType);
        assertTrue(Config.dialogTextId >= 71 && Config.dialogTextId <= 73);
        GameATest.until(() -> GameATest.texts(2).contains("Blocks done"), 5000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(20, 5000);
        assertTrue(GameATest.questionPage().contains("9/16"));
    }

    /** Leaves with the given key, confirms the quit question 94 and waits for the hub. */
    static void quitToHub(int key) {
        GameHarness.press(key);
        GameATest.until(() -> GameATest.texts(2).contains("Quit? Progress is kept."), 5000);
        GameHarness.press(OK);
        // The hub is state 7 with slot 21.
        GameATest.await(7, 21);
    }
}
