import static org.junit.Assert.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Sending the viewed page by SMS from the number entry (state 33). */
public class BSmsTest {
    static final int DOWN = -2, UP = -1, FIRE = -5, OK = -6, BACK = -7;

    /** Boots a fresh game once and goes Play → hub → Messages (note 68) → pages (19). */
    @Before
    public void toPageViewer() {
        // @Before runs before every test, so the boot is skipped when a previous send already left
        // the game on the page viewer (19). Both tests then share one game.
        if (CMIDlet.gameLoop != null && CMIDlet.gameLoop.mode == 19) return;
        GameHarness.start();
        // Each entry is a key, optionally followed by the state to wait for after pressing it.
        // One-element entries press without waiting.
        int[][] steps = {{FIRE, 5}, {BACK, 6}, {FIRE, 14}, {BACK, 7}, {DOWN}, {DOWN}, {DOWN}, {OK, 15}, {OK, 17}, {UP}, {OK, 19}};
        for (int[] s : steps) {
            GameHarness.press(s[0]);
            if (s.length > 1) GameHarness.waitFor(s[1], 15000);
        }
    }

    /** Sends page 1 to the number typed in state 33 and returns the message id of the result dialog. */
    static int send(String number) {
        GameHarness.press(OK);
        GameHarness.waitFor(33, 15000);
        // Each character is pressed as its own key code, so digits arrive as '0'..'9'.
        for (char c : number.toCharArray()) GameHarness.press(c);
        GameHarness.press(OK);
        GameHarness.waitFor(15, 15000);
        // One 15 s deadline covers both polls below. After a timeout the loops just stop, and the
        // returned id makes the assertion fail.
        long end = System.currentTimeMillis() + 15000;
        while (!dialogText().contains("1 SMS") && System.currentTimeMillis() < end) GameHarness.sleep(20);
        GameHarness.press(OK);                           // Yes
        while (Config.dialogTextId != 51 && Config.dialogTextId != 52 && System.currentTimeMillis() < end) GameHarness.sleep(20);
        int shown = Config.dialogTextId;
        // Returning to 19 lets the next test's @Before skip the boot.
        GameHarness.waitFor(19, 15000);
        return shown;
    }

    static String dialogText() {
        Widget w = GameScreen.getSpriteAt(2, 0);
        // Empty rather than null when no widget or text is up yet, so the poll's contains() can
        // run before the dialog has drawn.
        return w == null || ((ScrollingText) w).text == null ? "" : new String(((ScrollingText) w).text);
    }

    @Test
    public void smsSentLandsInOutbox() throws Exception {
        assertEquals(51, send("0612345"));
        List<String> lines = Files.readAllLines(Paths.get("target/sms-outbox.txt"));
        // Only the last line is checked, because the outbox file keeps lines from earlier sends. A
        // line is the number, a tab and the page text.
        assertEquals("0612345\tPage 1 text", lines.get(lines.size() - 1));
    }

    @Test
    public void smsRefusedShowsFailed() {
        System.setProperty("sms.outbox", "target");      // the network refuses: the outbox cannot take it
        try {
            assertEquals(52, send("0698765"));
        } finally {
            // Restored in finally so a later send still writes to the outbox file, even when the
            // assertion fails.
            System.setProperty("sms.outbox", "target/sms-outbox.txt");
        }
    }
}
