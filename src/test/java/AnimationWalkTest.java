import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.Test;

/** Every animation type walks through all its frames without an exception, while the game loop is held. */
public class AnimationWalkTest {
    @Test
    public void everyAnimationTypeWalksThroughAllItsFrames() {
        GameHarness.start();
        GameScreen.hidden = true; // the loop only spins while the screen is hidden (GameController.run)
        GameHarness.sleep(300);
        // what the game sets before it shows these types: the snapshot (36, 39, 48, 64), the gauge text (40),
        // the menu-4 list (46, 47), the marked quadrant (62, 63), the option list (60),
        // and the game-B board with its die (53, 55, 56)
        Config.gameAGaugeText = "50%".getBytes();
        GameSave.initChoices();
        Config.overviewQuadrant = 0;
        Config.pauseMenu = 7; // the three-entry pause menu
        SlotManager.addSlotSimple((byte) 54);
        SlotManager.setCurrentFrameAndRefresh(54, ResourceLoader.getFrameCount(54) - 1);
        StringBuilder failures = new StringBuilder();
        for (int type = 0; type < ResourceLoader.frameDurations.length; type++) {
            // before lets removeLast drop exactly the slots this type added, including any its
            // frames added.
            int before = SlotManager.slotCount, frame = -1;
            Config.activeMenu = (byte) (type == 24 ? 5 : type == 26 ? 6 : 0); // the menus whose labels these pages show
            // Recaptured whenever an earlier type left the snapshot null.
            if (GameController.snapshot == null) GameController.captureSnapshot();
            GameSave.chosenCategory = 0; // the roll result shows the chosen move (53 clears it when a round goes on)
            try {
                assertTrue("type " + type + " got a slot", SlotManager.addSlot((byte) type, 0, false, false) >= 0);
                // frame is declared outside the try so the report names the frame that threw; -1
                // means addSlot itself failed.
                for (frame = 0; frame < ResourceLoader.getFrameCount(type); frame++)
                    SlotManager.setCurrentFrameAndRefresh(type, frame);
            } catch (Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                String t = trace.toString();
                // Each stack trace is cut to 600 characters.
                failures.append("type ").append(type).append(" frame ").append(frame).append(": ").append(t, 0, Math.min(600, t.length())).append('\n');
            }
            SlotManager.removeLast(SlotManager.slotCount - before);
            if (type == 54) SlotManager.setCurrentFrameAndRefresh(54, ResourceLoader.getFrameCount(54) - 1); // the board's die again
        }
        assertEquals("", failures.toString());
    }
}
