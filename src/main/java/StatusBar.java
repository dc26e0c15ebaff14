import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar extends Widget
{
    private int[][] history;
    private int historyCount;
    public int leftLabel, rightLabel, value;
    public byte mode, extra, kind2, font;
    public boolean visible2;

    public StatusBar(short x, short y, short aWidth, short aHeight, byte aFont)
    {
        super(new Rect(x, y, x + aWidth, y + aHeight));
        visible2 = true;
        font = aFont;
        kind = 0;
    }

    public final void setState(int aLeftLabel, byte aMode, int aValue, byte aKind, int aRightLabel, byte aExtra)
    {
        leftLabel = aLeftLabel;
        mode = aMode;
        value = aValue;
        kind2 = aKind;
        rightLabel = aRightLabel;
        extra = aExtra;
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
        if (historyCount >= 2) return;
        history[historyCount] = new int[6];
        history[historyCount][0] = leftLabel;
        history[historyCount][1] = mode;
        history[historyCount][2] = value;
        history[historyCount][3] = kind2;
        history[historyCount][4] = rightLabel;
        history[historyCount][5] = extra;
        historyCount++;
    }

    /** restores the last saved state, if there is one */
    public final void pop()
    {
        if (history == null || historyCount - 1 < 0) return;
        historyCount--;
        leftLabel = history[historyCount][0];
        mode = (byte) history[historyCount][1];
        value = history[historyCount][2];
        kind2 = (byte) history[historyCount][3];
        rightLabel = history[historyCount][4];
        extra = (byte) history[historyCount][5];
        history[historyCount] = null;
        update((byte) 40);
    }

    public final void update(byte arg0) { repaint((byte) 40); }

    public final void paint2(Graphics g, Rect damage)
    {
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
            byte[] txt = ResourceLoader.getData(43);// preparing the text
            Font.drawText(txt, (bounds.right - Font.measureText(txt, font)) >> 1,
                    bounds.top + ((bounds.height() - Font.getHeight(font)) >> 1), g, font);
            return;
        }
        if (!visible) return;

        g.setClip(0, 286, 240, 18);
        g.drawRegion(ResourceLoader.getImage(26), 0, 0, ResourceLoader.getImage(26).getWidth(), ResourceLoader.getImage(26).getHeight(), 0, 0, 286, 20);
        g.drawRegion(ResourceLoader.getImage(26), 0, 0, ResourceLoader.getImage(26).getWidth(), ResourceLoader.getImage(26).getHeight(), 2, 120, 286, 20);
        if (!visible2) return;

        if (leftLabel >= 0)
        {
            Image tabIcon = ResourceLoader.getImage(27);
            g.drawRegion(tabIcon, 0, 0, tabIcon.getWidth(), tabIcon.getHeight(), 0, 120, 295, 3);

            byte[] left = ResourceLoader.getData(leftLabel);// preparing the text
            Font.drawText(left, bounds.left + 4, bounds.top + 2, g, font);
        }
        if (rightLabel >= 0)
        {
            byte[] right = ResourceLoader.getData(rightLabel);// preparing the text
            int strW = Font.measureText(right, font);
            Font.drawText(right, bounds.right - 4 - strW, bounds.top + 2, g, font);
        }
    }

    public final void setVisible2(boolean aVis)
    {
        visible2 = aVis;
        update((byte) 40);
    }
}
