import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress kept across quitting and starting again (Persistence on the emulator's record store). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static final int LEFT = GameHarness.LEFT, UP = GameHarness.UP, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    /** From the volume prompt to the main menu. */
    static void toMenu() {
        // The first wait is long because a start or restart runs the loader before the volume
        // prompt (mode 2) appears.
        GameHarness.waitFor(2, 60000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(5, 5000);
        GameHarness.press(BACK);
        GameHarness.waitFor(6, 5000);
    }

    /** Main menu (bar on Play): Exit, Yes; waits until the game has closed. */
    static void exitGame() {
        // Up from Play wraps to Exit; the first Fire opens the exit question and the second
        // answers yes.
        GameHarness.press(UP, FIRE, FIRE);
        while (CMIDlet.state != 2) GameHarness.sleep(20);
        // State 2 can be reached before closing has finished, so the record store is left alone a
        // little longer before it is reopened or the game restarted.
        GameHarness.sleep(500);
    }

    @Test
    public void halfPlayedGameIsOfferedAgainAfterRestart() throws Throwable {
        GameHarness.start();
        // Volume runs 0 to 4, so four presses reach 0 from any step, and the restarted game must
        // read that 0 back.
        GameHarness.press(LEFT, LEFT, LEFT, LEFT); // volume 0
        toMenu();
        GameHarness.press(FIRE);
        GameHarness.waitFor(14, 10000); // first start: the notice
        GameHarness.press(BACK);
        GameHarness.waitFor(7, 10000);
        GameHarness.press(FIRE, FIRE); // game A, its intro
        GameHarness.waitFor(20, 10000);
        GameHarness.press(FIRE, FIRE, FIRE); // three answers
        while (GameScreen.inputLocked) GameHarness.sleep(20); // the page has turned
        assertEquals(3, GameSave.seqStep);
        GameHarness.press(BACK, FIRE); // quit, "progress is kept": yes
        GameHarness.waitFor(7, 10000);
        GameHarness.press(BACK);
        GameHarness.waitFor(6, 10000);
        exitGame();
        // The restarted run starts from the stored record alone, so the three answers must survive
        // exiting.
        GameHarness.restart("ProgressTest", "offersTheHalfPlayedGame");
    }

    public static void offersTheHalfPlayedGame() {
        toMenu();
        assertEquals(0, SoundPlayer.volumeIndex);
        GameHarness.press(FIRE);
        GameHarness.waitFor(14, 10000); // the notice again (its page not yet read)
        GameHarness.press(FIRE);
        GameHarness.waitFor(7, 10000);
        GameHarness.press(FIRE); // game A
        GameHarness.waitFor(15, 10000);
        assertEquals(102, Config.dialogTextId); // "continue?"
        GameHarness.press(FIRE);
        GameHarness.waitFor(20, 10000);
        assertEquals(3, GameSave.seqStep);
        GameHarness.press(BACK, FIRE); // quit again, and close the game
        GameHarness.waitFor(7, 10000);
        GameHarness.press(BACK);
        GameHarness.waitFor(6, 10000);
        exitGame();
    }

    /** Rewrites the saved record as if it was last stamped on another day, with the given page and no notice due. */
    static void lastSeenAnotherDay(int progress) throws Exception {
        // Opened with create false, so a game must already have run and exited once to write
        // record 1.
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        // Record layout as used here: byte 1 the new-page flag, byte 5 the page, byte 6 the day.
        record[1] = 0; // newPageUnlocked
        record[5] = (byte) progress;
        record[6] = 0; // day: no date has day 0
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void newDayUnlocksTheNextPageUpTo30() throws Throwable {
        GameHarness.start();
        // After the first test the game has already exited (state 2); otherwise one run through
        // the menu writes the record.
        if (CMIDlet.state != 2) { // this class's first test did not run
            toMenu();
            exitGame();
        }
        // From page 29 a new day gives page 30 with a new page due; at 30 nothing more is
        // unlocked.
        lastSeenAnotherDay(29);
        GameHarness.restart("ProgressTest", "page30IsNewToday");
        lastSeenAnotherDay(30);
        GameHarness.restart("ProgressTest", "page30StaysTheLast");
    }

    public static void page30IsNewToday() {
        toMenu();
        assertEquals(30, Persistence.progress);
        GameHarness.press(FIRE);
        GameHarness.waitFor(14, 10000); // Play shows the new page first
        GameHarness.press(FIRE);
        GameHarness.waitFor(7, 10000);
        GameHarness.press(BACK);
        GameHarness.waitFor(6, 10000);
        exitGame();
    }

    public static void page30StaysTheLast() {
        // Saved values are loaded by the time the volume prompt shows, so no menu is needed.
        GameHarness.waitFor(2, 60000);
        assertEquals(30, Persistence.progress);
        assertFalse(Persistence.newPageUnlocked);
    }
}
