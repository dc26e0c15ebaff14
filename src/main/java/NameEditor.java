import javax.microedition.lcdui.Graphics;

/**
 * The number field of states 16 and 33 (the phone number for the SMS).
 * Digits arrive as events 0..9; the left key (event 14) deletes the last digit.
 */
public final class NameEditor extends Widget {
    /**
     * The left key event, not a digit; setRunning listens to it as well as to 0..9.
     */
    private static final byte DELETE = 14;

    private byte[] text = new byte[0];
    private final byte font;
    private final int maxLength;
    private final int margin;
    private final boolean caret;
    private final byte alignment;

    /**
     * @param font font 0..5
     * @param maxLength the most digits the field takes
     * @param margin the space in pixels between the text and the left or right edge
     * @param caret true to draw a caret after the text
     * @param alignment 0 left, 1 centre, 2 right (as ScrollingText)
     */
    public NameEditor(Rect bounds, byte font, int maxLength, int margin, boolean caret, byte alignment) {
        super(bounds);
        this.font = font;
        this.maxLength = maxLength;
        this.margin = margin;
        this.caret = caret;
        this.alignment = alignment;
        this.kind = 2;
    }

    public final void setRunning(boolean running) {
        for (int id = 0; id <= 9; id++) {
            if (running) {
                Dispatcher.addListener(this, id);
            } else {
                Dispatcher.removeListener(this, id);
            }
        }
        if (running) {
            Dispatcher.addListener(this, DELETE);
        } else {
            Dispatcher.removeListener(this, DELETE);
        }
    }

    // the typed digits; the array is replaced, never changed, on each edit
    public final byte[] getBytes() {
        return this.text;
    }

    public final void update(byte id) {
        byte[] edited;
        // Digits are stored as ASCII, so event 5 becomes byte 53. A full field, or delete on an
        // empty one, is left alone without a repaint.
        if (id >= 0 && id <= 9 && this.text.length < this.maxLength) {
            edited = new byte[this.text.length + 1];
            System.arraycopy(this.text, 0, edited, 0, this.text.length);
            edited[this.text.length] = (byte) ('0' + id);
        } else if (id == DELETE && this.text.length > 0) {
            edited = Bytes.copyRange(this.text, 0, this.text.length - 1);
        } else {
            return;
        }
        this.text = edited;
        repaint((byte) 40);
    }

    public final void paint(Graphics g, Rect clip) {
        if (!this.visible) {
            return;
        }
        // The clip is the bounds, narrowed further by the repaint rect when one is given.
        g.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
        if (clip != null) {
            g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        }
        int width = Font.measureText(this.text, this.font);
        int x = this.bounds.left + this.margin;
        if (this.alignment == 1) {
            // Subtraction binds tighter than the shift, so this is (width - textWidth) / 2 and the
            // margin is not used. A width of 100 and text of 40 give left + 30.
            x = this.bounds.left + (this.bounds.width() - width >> 1);
        } else if (this.alignment == 2) {
            x = this.bounds.right - this.margin - width;
        }
        int y = this.bounds.top + (this.bounds.height() - Font.getHeight(this.font) >> 1);
        Font.drawText(this.text, x, y, g, this.font);
        if (this.caret) {
            g.setColor(0);
            // A bar 1 pixel wide, one pixel past the text, as tall as the font.
            g.fillRect(x + width + 1, y, 1, Font.getHeight(this.font));
        }
    }
}
