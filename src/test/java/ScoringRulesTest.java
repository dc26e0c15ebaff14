/*
 * Calls GameSave's scoring, bag, round-end and save methods directly and checks their results
 * against values recomputed from ResourceLoader data or fixed tables. holdGame starts the game
 * once, hides the screen and prepares slot 54 before any test runs. GameSave and Persistence are
 * shared statics, so each test sets the fields it reads before calling in.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** The games' scoring rules (GameSave), called directly while the game loop is held at the volume prompt. */
public class ScoringRulesTest {
    @BeforeClass
    public static void holdGame() {
        GameHarness.start();
        GameScreen.hidden = true; // the loop only spins while the screen is hidden (GameController.run)
        // Gives the loop time to see hidden before the tests change shared state.
        GameHarness.sleep(300);
        SlotManager.addSlotSimple((byte) 54); // the game-B board nextRound writes to
        // Frame count minus one is the last valid frame index of slot 54.
        SlotManager.setCurrentFrameAndRefresh(54, ResourceLoader.getFrameCount(54) - 1);
    }

    private static int num(int id) {
        return DataUtil.parseInt(ResourceLoader.getData(id));
    }

    @Test
    public void stageAAddsThePointsAndFlagsOfTheChosenAnswers() {
        GameSave.initStageOne();
        int r = 127, score = 0, flags = 0;
        for (int step = 0; step < 16; step++) {
            int n = num(r + 2), i = (2 * step) % n;
            assertEquals(n, GameSave.cursorCount);
            GameSave.cursorIndex = i;
            int code = num(r + 4 + 3 * i);
            assertEquals(code == 0 ? 589917 : code == 1 ? 524381 : 458845, GameSave.itemCode());
            // Each code-2 answer sets the bit of its step, and the 16 bits are compared as a
            // short.
            if (code == 2) flags |= 1 << step;
            score += num(r + 5 + 3 * i);
            GameSave.advanceStage();
            r += 3 + 3 * n;
        }
        assertEquals(score, Persistence.stageAScore);
        assertEquals((short) flags, Persistence.stageAFlags);
        assertEquals(-1, GameSave.seqRow);
    }

    /**
     * Stage-B blocks hold two entries per option with the points at b+4+2i, and an option counts
     * as correct when its points are above 0; option 3*step mod n is chosen, so n 5 at step 2
     * picks option 1 at b+6. b is not advanced after step 15, so variantBase must end on the start
     * of the last block.
     */
    @Test
    public void stageBCountsTheCorrectOptions() {
        Persistence.recentVariants[0] = Persistence.recentVariants[1] = -1;
        GameSave.pickVariant();
        Persistence.correctAnswers = 0;
        int b = GameSave.variantBase, total = 0, correct = 0;
        for (int step = 0; step < 16; step++) {
            int n = num(b + 2), i = (step * 3) % n, points = num(b + 4 + 2 * i);
            assertEquals(n, GameSave.variantCount);
            GameSave.variantSubStep = i;
            assertEquals(points > 0 ? 458845 : 589917, GameSave.peekVariantResult());
            total += points;
            if (points > 0) correct++;
            GameSave.advanceVariant();
            if (step < 15) b += 3 + 2 * n;
        }
        assertEquals(b, GameSave.variantBase);
        assertEquals(total, GameSave.variantScore);
        assertEquals(correct, Persistence.correctAnswers);
    }

    /**
     * Choices index a three-entry table, so after two picks each further pick is the one not used
     * in the two before, and the table gives its base entry.
     */
    @Test
    public void pickVariantNeverRepeatsTheLastTwo() {
        Persistence.recentVariants[0] = Persistence.recentVariants[1] = -1;
        int before2 = -1, before1 = -1;
        for (int k = 0; k < 12; k++) {
            GameSave.pickVariant();
            int c = GameSave.variantChoice;
            assertTrue(c != before1 && c != before2);
            assertEquals(new int[] {565, 761, 917}[c], GameSave.variantBase);
            before2 = before1;
            before1 = c;
        }
    }

    /**
     * Thirty draws must all differ and empty the bag, and resetBag must refill it to 30.
     */
    @Test
    public void bagDrawsEveryItemOnceUntilEmpty() {
        GameSave.resetBag();
        Set<Byte> seen = new HashSet<>();
        for (int k = 0; k < 30; k++) assertTrue(seen.add(GameSave.drawFromBag()));
        assertEquals(0, GameSave.bagSize);
        assertEquals(30, seen.size());
        GameSave.resetBag();
        assertEquals(30, GameSave.bagSize);
    }

    /**
     * nextState is set to 2 beforehand, so a change to 15 shows that checkRoundEnd ended the game.
     */
    private static boolean gameEnded(boolean endless, int pieces, int round, int bonus, int score) {
        GameSave.resetState();
        GameSave.endlessMode = endless;
        GameSave.itemsShown = (byte) pieces;
        GameSave.roundIndex = (byte) round;
        GameSave.missCount = (byte) bonus;
        GameSave.score = score;
        CMIDlet.gameLoop.nextState = 2;
        GameSave.checkRoundEnd();
        return CMIDlet.gameLoop.nextState == 15; // showAction(10, 91): the end-of-game dialog
    }

    @Test
    public void roundAndGameEndsInBothModes() {
        // Three pieces with six misses neither end the round nor the game; one piece is drawn,
        // leaving 29 in the bag.
        assertFalse(gameEnded(false, 3, 0, 6, 0));
        assertEquals("a piece mid-round draws the next one", 29, GameSave.bagSize);
        assertEquals(0, GameSave.roundIndex);
        assertFalse(gameEnded(false, 10, 0, 0, 0));
        assertEquals("ten pieces end a round", 1, GameSave.roundIndex);
        Persistence.bestScore = 0;
        assertTrue("seven hits end game A", gameEnded(false, 3, 0, 7, 20));
        assertEquals(20, Persistence.bestScore);
        assertFalse("but not game B", gameEnded(true, 3, 0, 7, 0));
        // Round index 4 with 50 pieces ends game A, and the best score rises from 20 to 40.
        assertTrue("five rounds end game A", gameEnded(false, 50, 4, 0, 40));
        assertEquals(40, Persistence.bestScore);
        assertFalse(gameEnded(true, 20, 1, 0, 0));
        assertEquals(2, GameSave.roundIndex);
        GameSave.variantScore = 1;
        // Ending game B turns the score 25 into 3, adds it to variantScore (1 becomes 4) and
        // leaves the best score at 40.
        assertTrue("three rounds end game B", gameEnded(true, 30, 2, 0, 25));
        assertEquals("its score rounded to tens", 3, GameSave.score);
        assertEquals(4, GameSave.variantScore);
        assertEquals(40, Persistence.bestScore);
    }

    /**
     * Two draws leave 28 items; their sorted copy must match the loaded bag entry for entry, so
     * loadFrame must return the bag in ascending order, and correctCategory must be rebuilt from
     * the item id.
     */
    @Test
    public void frameSavesAndLoadsTheRound() {
        GameSave.resetState();
        GameSave.drawFromBag();
        GameSave.drawFromBag();
        byte[] bag = new byte[28];
        System.arraycopy(GameSave.bag, 0, bag, 0, 28);
        java.util.Arrays.sort(bag);
        GameSave.frameState = 1;
        GameSave.currentItemId = 17;
        GameSave.itemsShown = 12;
        GameSave.chosenCategory = 2;
        GameSave.roundIndex = 1;
        GameSave.missCount = 4;
        GameSave.score = 300;
        GameSave.saveFrame(1);
        GameSave.resetState();
        GameSave.loadFrame(1);
        assertEquals(17, GameSave.currentItemId);
        assertEquals(12, GameSave.itemsShown);
        assertEquals(2, GameSave.chosenCategory);
        assertEquals(1, GameSave.roundIndex);
        assertEquals(4, GameSave.missCount);
        assertEquals(300, GameSave.score);
        assertEquals(28, GameSave.bagSize);
        for (int k = 0; k < 28; k++) assertEquals(bag[k], GameSave.bag[k]);
        assertEquals(GameSave.categoryOf((byte) 17), GameSave.correctCategory);
    }

    @Test
    public void scoreBandsAndLevelValues() {
        // Band edges: 0 gives 0, 1 to 10 give 1, 11 to 25 give 2, 26 to 35 give 3, 36 to 45 give
        // 4, 46 gives 5.
        int[] scores = {0, 1, 10, 11, 25, 26, 35, 36, 45, 46};
        int[] bands = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5};
        for (int k = 0; k < scores.length; k++) assertEquals("score " + scores[k], bands[k], GameSave.scoreBracket(scores[k]));
        int[] values = {2, 6, 9, 10, 13, 15, 2};
        for (int k = 0; k < values.length; k++) assertEquals(values[k], GameSave.gaugeFrameFor(k));
    }

    @Test
    public void penaltyRankAndBonus() {
        Persistence.stageAScore = 25;
        Persistence.stageBScore = 70;
        assertEquals(3, GameSave.penaltyPoints());
        Persistence.stageAScore = 26;
        Persistence.stageBScore = 69;
        assertEquals(0, GameSave.penaltyPoints());
        Persistence.stageAScore = 50;
        Persistence.stageBScore = 100;
        for (int k = 0; k < 32; k++) Persistence.answers[k] = k < 5;
        assertEquals(10 + 5 + 2, GameSave.rankScore());
        assertEquals(3, GameSave.finishedGamesMask());
        Persistence.stageAScore = -1;
        assertEquals(1, GameSave.finishedGamesMask());
        Persistence.stageBScore = -1;
        assertEquals(0, GameSave.finishedGamesMask());
    }
}
