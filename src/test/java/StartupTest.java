/*
 * Runs a_startup then b_exit in name order on one game. Startup checks that the loader reaches
 * 100% and that the volume gauge in slot 7 follows the arrows, stopping at 4. It then checks that
 * FIRE stores the volume and opens the title (mode 5), and that soft-right reaches the menu (mode
 * 6). b_exit declines and then confirms Exit, checking that the menu keeps its place and that
 * confirming stores an unsaved flag and closes the record store.
 */
import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and exit; exit ends the game, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @Test
    public void a_startup() throws Exception {
        GameHarness.start();
        // Integer division gives 100 only once loaded has reached total.
        assertEquals(100, ResourceLoader.loaded * 100 / ResourceLoader.total);
        MenuTest.until("loader at 100%", () -> MenuTest.text(4).contains("Loading... 100%"));
        MenuTest.until("volume gauge", () -> SlotManager.findSlot(7) >= 0);
        int volume = SoundPlayer.volumeIndex;
        GameHarness.press(GameHarness.LEFT);
        MenuTest.until("one lower", () -> SoundPlayer.volumeIndex == volume - 1 && SlotManager.getCurrentFrame(7) == volume - 1);
        // Makes 6 - volume presses, one more than needed to climb back to 4; starting at 3, three
        // presses from 2 must stop at 4.
        for (int i = volume - 1; i <= 4; i++) GameHarness.press(GameHarness.RIGHT); // one more than the top
        MenuTest.until("at the top", () -> SoundPlayer.volumeIndex == 4 && SlotManager.getCurrentFrame(7) == 4 && SlotManager.findSlot(5) < 0);
        GameHarness.sleep(300);
        assertEquals(4, SoundPlayer.volumeIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(5, 5000);
        assertEquals(4, Persistence.volumeStep);
        // The copy read through MenuTest.saved(4) must hold the new volume too.
        assertEquals(4, MenuTest.saved(4));
        GameHarness.press(GameHarness.LEFT); // arrows do not leave the title
        GameHarness.sleep(300);
        assertEquals(5, CMIDlet.gameLoop.mode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 5000);
    }

    @Test
    public void b_exit() throws Exception {
        MenuTest.menu();
        MenuTest.move(GameHarness.UP, 11);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(15, 5000);
        MenuTest.until("exit?", () -> MenuTest.text(2).contains("Exit?"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No
        GameHarness.waitFor(6, 5000);
        // After "No", the menu cursor is still on the Exit entry (text 11).
        assertEquals(11, Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]);
        GameHarness.press(GameHarness.FIRE);
        MenuTest.until("exit? again", () -> MenuTest.text(2).contains("Exit?"));
        Persistence.newPageUnlocked = !Persistence.newPageUnlocked; // an unsaved change
        GameHarness.press(GameHarness.SOFT_LEFT); // Yes
        // getNumRecords throwing is taken as the sign that the store was closed.
        MenuTest.until("destroyApp closed the store", () -> {
            try { Persistence.recordStore.getNumRecords(); return false; } catch (Exception e) { return true; }
        });
        assertEquals(2, CMIDlet.state);
        // The record's byte 1 must match the flipped flag, so exiting wrote the unsaved change.
        assertEquals(Persistence.newPageUnlocked ? 1 : 0, RecordStore.openRecordStore("save", false).getRecord(1)[1]);
    }
}
