/*
 * Drives one game from the hub into the bonus checklist, which first refuses with a locked message
 * and opens once stage A has a score. Three records are ticked and one unticked. Done leads to the
 * score screen, whose gauge text first shows the score with the bonus and later the rank title,
 * and OK opens the rank description. Reopening the checklist shows whether the ticks were stored.
 * The hub helpers and their boot-once flag come from BonusGamesTest, so in one JVM the game may
 * already be running.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The bonus checklist (26), its score with the bonus (31) and the rank description (32). */
public class BonusChecklistTest {
    static final int G = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    /**
     * Waits for the cursor on this record and for unlocked input. After the press it waits for the
     * left label to flip to Untick (38) or Tick (37) before reading the toggle, so the press is
     * known to have been handled.
     */
    static void tick(int index, boolean ticked) {
        BonusGamesTest.until(() -> GameSave.selectionIndex == index && !GameScreen.inputLocked, "record " + index);
        GameHarness.press(G);
        BonusGamesTest.until(() -> GameScreen.hud.leftLabel == (ticked ? 38 : 37), ticked ? "Untick label" : "Tick label");
        assertEquals(ticked, GameSave.selectionToggled[index]);
    }

    @Test
    public void bonusChecklistTicksRecordsAndShowsTheScoreWithTheBonus() {
        BonusGamesTest.toHub();
        BonusGamesTest.choose(17);
        BonusGamesTest.dialog(9, 116);        // locked until game A is done
        GameHarness.press(BACK);
        BonusGamesTest.toHub();
        Persistence.stageAScore = 30;         // game A done, as GameSave stores it when A ends
        GameHarness.press(G);
        BonusGamesTest.dialog(6, 97);         // intro
        GameHarness.press(G);
        GameHarness.waitFor(26, 15000);
        BonusGamesTest.until(() -> GameScreen.hud.leftLabel == 37 && GameScreen.hud.rightLabel == 36, "Tick / Done");
        tick(0, true);
        GameHarness.press(GameHarness.DOWN);
        tick(1, true);
        tick(1, false);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);    // wraps to the last of the 32 records
        tick(31, true);
        GameHarness.press(BACK);              // Done
        GameHarness.waitFor(31, 15000);
        // Records 0 and 31 stay ticked and record 1 was unticked, so the two ticks add 2 >> 1 = 1.
        assertEquals(31, Config.gameAScoreWithBonus);      // 30 + (2 ticks >> 1)
        assertTrue(SlotManager.findSlot(40) >= 0 && new String(Config.gameAGaugeText).endsWith(" 31/54"));   // gauge and score
        String rank = new String(Bytes.toUpperCase(ResourceLoader.getData(386 + 2 * GameSave.scoreBracket(31))));
        BonusGamesTest.until(() -> new String(Config.gameAGaugeText).equals(rank), "rank title after 3 s");
        GameHarness.press(G);
        GameHarness.waitFor(32, 15000);
        assertTrue(SlotManager.findSlot(64) >= 0);   // rank description
        GameHarness.press(BACK);
        BonusGamesTest.toHub();
        assertTrue(Persistence.answers[0] && !Persistence.answers[1] && Persistence.answers[31]);   // ticks kept
        GameHarness.press(G);
        BonusGamesTest.dialog(6, 97);
        GameHarness.press(G);
        GameHarness.waitFor(26, 15000);
        BonusGamesTest.until(() -> GameScreen.hud.leftLabel == 38, "Untick on the kept first record");
    }
}
