/*
 * Draws a bottom bar with left and right text labels chosen by resource index, and holds the
 * command codes tied to each soft key and fire. A two-deep stack saves and restores that state.
 * Each state change repaints through update, and while loading is in progress paint shows a
 * centered loading message on black instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar extends Widget
{
    /**
     * Each saved entry holds six ints in the order leftLabel, leftCommand, value, fireCommand,
     * rightLabel, rightCommand; push creates it on first use.
     */
    private int[][] history;
    private int historyCount;
    public int leftLabel, rightLabel, value;
    public byte leftCommand, rightCommand, fireCommand, font;
    public boolean labelsVisible;

    public StatusBar(short x, short y, short aWidth, short aHeight, byte aFont)
    {
        super(new Rect(x, y, x + aWidth, y + aHeight));
        labelsVisible = true;
        font = aFont;
        kind = 0;
    }

    public final void setState(int aLeftLabel, byte aLeftCommand, int aValue, byte aFireCommand, int aRightLabel, byte aRightCommand)
    {
        leftLabel = aLeftLabel;
        leftCommand = aLeftCommand;
        value = aValue;
        fireCommand = aFireCommand;
        rightLabel = aRightLabel;
        rightCommand = aRightCommand;
        update((byte) 40);
    }

    /** saves the current state; at most two states are kept */
    public final void push()
    {
        if (history == null)
        {
            history = new int[2][];
            historyCount = 0;
        }
        // A third push is silently dropped, so the matching pop then restores the second saved
        // state, not the one current at the third push.
        if (historyCount >= 2) return;
        history[historyCount] = new int[6];
        history[historyCount][0] = leftLabel;
        history[historyCount][1] = leftCommand;
        history[historyCount][2] = value;
        history[historyCount][3] = fireCommand;
        history[historyCount][4] = rightLabel;
        history[historyCount][5] = rightCommand;
        historyCount++;
    }

    /** restores the last saved state, if there is one */
    public final void pop()
    {
        // With nothing saved, pop leaves the state untouched and does not repaint.
        if (history == null || historyCount - 1 < 0) return;
        historyCount--;
        leftLabel = history[historyCount][0];
        leftCommand = (byte) history[historyCount][1];
        value = history[historyCount][2];
        fireCommand = (byte) history[historyCount][3];
        rightLabel = history[historyCount][4];
        rightCommand = (byte) history[historyCount][5];
        history[historyCount] = null;
        update((byte) 40);
    }

    public final void update(byte eventId) { repaint((byte) 40); }

    public final void paint(Graphics g, Rect damage)
    {
        // The clip is the bar's bounds, narrowed to the damage rectangle when one is given.
        if (damage == null) g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
        else
        {
            g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
            g.clipRect(damage.left, damage.top, damage.width(), damage.height());
        }

        if (Config.loadingInProgress)
        {
            g.setColor(0);
            g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height());
            byte[] txt = ResourceLoader.getData(43);
            // x is half of bounds.right minus the text width; with right 240 and text 100 wide, x
            // is 70.
            Font.drawText(txt, (bounds.right - Font.measureText(txt, font)) >> 1,
                    bounds.top + ((bounds.height() - Font.getHeight(font)) >> 1), g, font);
            return;
        }
        if (!visible) return;

        // Replaces the clip with a fixed band at y 286, 18 high and 240 wide, discarding the
        // damage clip set above.
        g.setClip(0, 286, 240, 18);
        g.drawRegion(ResourceLoader.getImage(26), 0, 0, ResourceLoader.getImage(26).getWidth(), ResourceLoader.getImage(26).getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 286, Graphics.TOP | Graphics.LEFT);
        // The same background image drawn mirrored at x 120 fills the right half.
        g.drawRegion(ResourceLoader.getImage(26), 0, 0, ResourceLoader.getImage(26).getWidth(), ResourceLoader.getImage(26).getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 120, 286, Graphics.TOP | Graphics.LEFT);
        if (!labelsVisible) return;

        // A negative label index hides that side.
        if (leftLabel >= 0)
        {
            Image tabIcon = ResourceLoader.getImage(27);
            // The tab icon is centered at 120,295, midway down the fixed band (286 + 9).
            g.drawRegion(tabIcon, 0, 0, tabIcon.getWidth(), tabIcon.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE, 120, 295, Graphics.HCENTER | Graphics.VCENTER);

            byte[] left = ResourceLoader.getData(leftLabel);
            Font.drawText(left, bounds.left + 4, bounds.top + 2, g, font);
        }
        if (rightLabel >= 0)
        {
            byte[] right = ResourceLoader.getData(rightLabel);
            int strW = Font.measureText(right, font);
            // Right-aligns the text with a 4-pixel margin from the bar's right edge.
            Font.drawText(right, bounds.right - 4 - strW, bounds.top + 2, g, font);
        }
    }

    public final void setLabelsVisible(boolean visible)
    {
        labelsVisible = visible;
        update((byte) 40);
    }
}
