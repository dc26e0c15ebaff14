/*
 * Boots the game once and hides the screen so the loop stays parked, then calls engine routines
 * from the test thread with small hand-built inputs and exact expected outputs. Timer checks read
 * each timer's tag from the dispatcher after one tick. Private state such as the dirty-rect array
 * is read by reflection. The tests share the booted game, so slot counts are compared with what it
 * already holds.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the screens rest on, called directly while the game loop is held at the volume prompt. */
public class EngineRulesTest {
    @BeforeClass
    public static void holdGame() {
        GameHarness.start();
        GameScreen.hidden = true; // the loop only spins while the screen is hidden (GameController.run)
        GameHarness.sleep(300);
    }

    /**
     * Sleeps, closes the dispatcher frame, ticks the timers and only then reads the tag, so the
     * answer is what this one tick fired.
     */
    private static boolean fires(int tag, long afterMs) {
        GameHarness.sleep(afterMs);
        Dispatcher.endFrame();
        Timers.tick();
        return Dispatcher.isPressed(tag);
    }

    @Test
    public void timersOneShotRepeatingAndPause() {
        Timers.tick();
        // Both timers have a 60 ms period, so a 90 ms wait covers one expiry; tag 80 is one-shot
        // and tag 81 repeats.
        int once = Timers.start(60, 80, false), again = Timers.start(60, 81, true);
        Timers.resumeTimer(once);
        Timers.resumeTimer(again);
        assertFalse(fires(80, 0));
        assertTrue(fires(80, 90));
        assertFalse("a one-shot timer fires once", fires(80, 90));
        // Tag 81 may be due on the very next tick or may need one more period, so either check
        // counts.
        assertTrue("a repeating timer fires again", fires(81, 0) || fires(81, 90));
        Timers.pauseTimer(again); // paused: time does not count
        assertFalse(fires(81, 150));
        Timers.resumeTimer(again);
        assertTrue(fires(81, 90));
        Timers.cancel(once);
        Timers.cancel(again);
    }

    @Test
    public void bytesEdgeCases() {
        byte[] s = "abcabcab".getBytes();
        assertArrayEquals(new int[] {0, 3}, Bytes.indexOfAll(s, "abc".getBytes()));
        // Matches at 0 and 2 use bytes 0 to 3, and a match at 4 would need a sixth byte.
        assertArrayEquals("matches do not overlap", new int[] {0, 2}, Bytes.indexOfAll("aaaaa".getBytes(), "aa".getBytes()));
        assertArrayEquals(new int[0], Bytes.indexOfAll(s, "x".getBytes()));
        assertEquals("XcXcX", new String(Bytes.replaceAll(s, "ab".getBytes(), "X".getBytes())));
        // The try at 0 fails on the second a, the search retries at 1 and finds ab there, leaving
        // a followed by X.
        assertEquals("a partial match resumes one byte on", "aX", new String(Bytes.replaceAll("aab".getBytes(), "ab".getBytes(), "X".getBytes())));
        assertEquals("x123y", new String(Bytes.replaceAll("xaby".getBytes(), "ab".getBytes(), "123".getBytes())));
        assertSame(s, Bytes.replaceAll(s, "zz".getBytes(), "y".getBytes()));
        assertEquals("matches back to back removed", "xy", new String(Bytes.replaceAll("xababy".getBytes(), "ab".getBytes(), new byte[0])));
        // Offset 5 and length 3 take bytes 5, 6 and 7 of abcabcab.
        assertEquals("cab", new String(Bytes.copyRange(s, 5, 3)));
        assertNull(Bytes.copyRange(s, 8, 0));
        assertNull(Bytes.copyRange(s, 0, 9));
    }

    @Test
    public void wrapLinesBreaksAtSpacesWithinTheWidth() {
        byte[] text = "AAAA BBBB CCCC".getBytes(); // 5 px a glyph, 5 px a space
        // At 5 px a glyph, AAAA BBBB is 9 cells or 45 px and fits exactly, so the second line
        // starts at byte 9; at 70 px all 14 cells fit on one line.
        int[] breaks = Font.wrapLines(text, 45, 0);
        assertArrayEquals(new int[] {0, 9, 14}, breaks);
        for (int i = 1; i < breaks.length; i++)
            assertTrue(Font.measureRange(text, breaks[i - 1], breaks[i], 0) <= 45);
        assertArrayEquals(new int[] {0, 14}, Font.wrapLines(text, 70, 0));
    }

    @Test
    public void rectOverlapNeedsSharedArea() {
        // From these cases the four numbers are left, top, right and bottom, with right and bottom
        // exclusive: a range from 19 to 20 shares a pixel, while one starting at 20 only touches.
        Rect r = new Rect(10, 10, 20, 20);
        assertTrue(r.overlaps(19, 19, 30, 30));
        assertFalse("touching edges do not overlap", r.overlaps(20, 10, 30, 20));
        assertFalse(r.overlaps(10, 20, 20, 30));
        assertFalse(r.overlaps(0, 0, 10, 10));
        assertTrue(r.intersects(new Rect(0, 0, 11, 11)));
        assertFalse(r.intersects(new Rect(0, 10, 10, 20)));
    }

    /**
     * Returns the live array, not a copy. From the asserts below, index 0 holds the entry count, 1
     * to 4 the first entry's edges, and 5 and 6 its two values.
     */
    private static short[] dirty() throws Exception {
        Field f = GameScreen.class.getDeclaredField("dirtyRects");
        f.setAccessible(true);
        return (short[]) f.get(null);
    }

    @Test
    public void dirtyRectsMerge() throws Exception {
        short[] d = dirty();
        GameScreen.clearDirtyRects();
        GameScreen.addDirtyRect(new Rect(0, 0, 50, 50), (short) 1, (short) 1);
        // Merging keeps the larger value, so 1 and 3 give 3.
        GameScreen.addDirtyRect(new Rect(0, 0, 50, 50), (short) 3, (short) 0);
        assertEquals("the same rect is kept once", 1, d[0]);
        assertEquals("with the higher value", 3, d[5]);
        GameScreen.addDirtyRect(new Rect(10, 10, 20, 20), (short) 0, (short) 0);
        assertEquals("a rect inside another adds nothing", 1, d[0]);
        GameScreen.addDirtyRect(new Rect(10, 10, 20, 20), (short) 5, (short) 2);
        assertEquals("but raises its values", 5, d[5]);
        assertEquals(2, d[6]);
        // The covering rect takes over the single entry, so its edges become -5 and 60.
        GameScreen.addDirtyRect(new Rect(-5, -5, 60, 60), (short) 0, (short) 0);
        assertEquals("a covering rect replaces the old one", 1, d[0]);
        assertEquals(-5, d[1]);
        assertEquals(60, d[4]);
        GameScreen.addDirtyRect(new Rect(100, 100, 110, 110), (short) 0, (short) 0);
        assertEquals(2, d[0]);
        GameScreen.clearDirtyRects();
    }

    @Test
    public void packedImageDecodesTransposed() {
        // The final argument 5 swaps width and height, so 120 x 18 decodes as 18 x 120.
        byte[] raw = ResourceLoader.getData((byte) 2, 26); // 120 x 18
        javax.microedition.lcdui.Image plain = PngCodec.decodeImage(raw, 0, raw.length, 0, 0);
        javax.microedition.lcdui.Image turned = PngCodec.decodeImage(raw, 0, raw.length, 0, 5);
        assertEquals(120, plain.getWidth());
        assertEquals(18, plain.getHeight());
        assertEquals(18, turned.getWidth());
        assertEquals(120, turned.getHeight());
        // The copy gets four more bytes after the image, the last of them 200, then 200 zero
        // bytes, and bit 0x40 set in its first byte; the turned size must not change.
        byte[] extra = new byte[raw.length + 4 + 200]; // a trailing block 6 longer than the image data
        System.arraycopy(raw, 0, extra, 0, raw.length);
        extra[0] |= 0x40;
        extra[raw.length + 3] = (byte) 200;
        turned = PngCodec.decodeImage(extra, 0, extra.length, 0, 5);
        assertEquals(18, turned.getWidth());
        assertEquals(120, turned.getHeight());
    }

    @Test
    public void platformWithoutNameIsNoNokia() {
        String platform = System.getProperty("microedition.platform");
        // The property is removed for this call only and put back afterwards if it existed, so
        // later tests see the original value.
        System.getProperties().remove("microedition.platform");
        try {
            GameScreen.getInstance().detectPlatform();
        } finally {
            if (platform != null) System.setProperty("microedition.platform", platform);
        }
        assertFalse(Config.nokiaPlatform);
    }

    /**
     * Paints into a fresh off-screen 100 x 40 image, so nothing reaches the display; the callers
     * only need painting to return.
     */
    private static void paint(String text, byte alignment) {
        ScrollingText box = new ScrollingText((short) 0, (short) 400, (short) 100, (short) 40, -1, (byte) 0, alignment, (byte) 0);
        box.setText(text.getBytes());
        box.paint(javax.microedition.lcdui.Image.createImage(100, 40).getGraphics(), null);
    }

    /**
     * The timeout turns a painting loop that never ends into a failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void textLinesPaintWithoutSpacesOrWithOnlySpaces() {
        paint("AAAAAAAAAAAAAAAA", (byte) 3); // justified, 80 of 100 px and no space to widen
        assertEquals(5, Font.spaceWidths[0]);
        paint("   ", (byte) 0); // a line of only spaces
    }

    @Test
    public void slotsAddRemoveAdvanceReverseAndReset() {
        byte a = 27, b = 28, c = 29; // 4 frames each, no frame handler
        int sa = SlotManager.addSlotAt(a, 0);
        int sb = SlotManager.addSlot(b, 1, true, false);
        int sc = SlotManager.addLoopingSlot(c, 3, 1, false);
        assertEquals(sa + 1, sb);
        assertEquals(0, SlotManager.advanceSlot(sa));
        assertEquals(1, SlotManager.getCurrentFrame(a));
        assertEquals(0, SlotManager.advanceSlot(sb));
        assertEquals("reverse steps back", 0, SlotManager.getCurrentFrame(b));
        // Returns -10, the same value findSlot gives for a removed slot.
        assertEquals("past the first frame it finishes", -10, SlotManager.advanceSlot(sb));
        assertTrue(SlotManager.isDone(b));
        // Slot c was added at frame 3, the last of frames 0 to 3, so one advance wraps it to its
        // reset frame 1.
        assertEquals("past the last frame it continues at its reset frame", 0, SlotManager.advanceSlot(sc));
        assertEquals(1, SlotManager.getCurrentFrame(c));
        // Counted relative to the slots the booted game already holds.
        int count = SlotManager.slotCount;
        SlotManager.removeSlot(a);
        assertEquals(count - 1, SlotManager.slotCount);
        assertEquals(-10, SlotManager.findSlot(a));
        assertEquals("later slots move down", sa, SlotManager.findSlot(b));
        assertFalse("with their reverse bit", SlotManager.isForward(sa));
        assertTrue(SlotManager.isDone(b));
        assertEquals(1, SlotManager.getCurrentFrame(c));
        SlotManager.removeSlot(b);
        SlotManager.removeSlot(c);
        assertEquals(count - 3, SlotManager.slotCount);
    }
}
