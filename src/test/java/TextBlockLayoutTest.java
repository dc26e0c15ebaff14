import static org.junit.Assert.*;

import org.junit.Test;

/** The text block chains end where the next data starts, read as the game reads them. */
public class TextBlockLayoutTest {
    private static int num(int id) {
        return DataUtil.parseInt(ResourceLoader.getData(id));
    }

    // each block at b holds its count n at b + countAt and is 3 + per * n entries long
    private static int chainEnd(int b, int blocks, int countAt, int per) {
        for (int k = 0; k < blocks; k++) b += 3 + per * num(b + countAt);
        return b;
    }

    @Test
    public void textBlockChainsEndWhereTheNextStarts() {
        GameHarness.start();
        // Stage A's sixteen blocks run from 127 up to 385.
        assertEquals("stage A", 385, chainEnd(127, 16, 2, 3));
        assertEquals("stage B, variant 1", 761, chainEnd(565, 16, 2, 2));
        assertEquals("stage B, variant 2", 917, chainEnd(761, 16, 2, 2));
        assertEquals("stage B, variant 3", 1085, chainEnd(917, 16, 2, 2));
        // Each list is 3 + 2n long: 499 + 3 + 14 = 516, and the last, 550 + 3 + 12, ends at 565
        // where game B's first set starts.
        int[] lists = {499, 516, 533, 550}, counts = {7, 7, 7, 6};
        for (int k = 0; k < lists.length; k++) {
            int n = num(lists[k] + 1);
            assertEquals("menu-4 list " + lists[k], counts[k], n);
            assertEquals(k < 3 ? lists[k + 1] : 565, lists[k] + 3 + 2 * n);
        }
    }
}
