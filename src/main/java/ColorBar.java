/*
 * Draws a rectangular bar in one of several styles chosen by color1 and color2: a black diagonal
 * hatch, vertical stripes, a solid, rounded or outlined fill, a two-color split by percent, or a
 * vertical gradient. The constructor and reshape turn position and size into edge coordinates and
 * reset color2 to -1, which selects the single-color styles. The setters only change fields that
 * paint reads on its next call. Only setSolidColor queues a repaint itself, so after reshape or
 * setColors the caller must request one.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorBar extends Widget {
    public int color1;
    public int color2;
    public boolean proportional = false;
    public byte percent;
    public byte direction = 1;

    /**
     * Rect takes right and bottom edges, so width and height are added to x and y; for example x
     * 10 with width 30 gives a right edge of 40.
     */
    public ColorBar(final short x, final short y, final short width, final short height, final int color) {
        super(new Rect(x, y, width + x, height + y));
        this.color1 = color;
        this.color2 = -1;
        this.kind = 4;
    }

    /**
     * Unlike setSolidColor, this queues no repaint, so neither the old nor the new area is
     * invalidated here.
     */
    public final void reshape(final short x, final short y, final short width, final short height, final int color) {
        this.bounds = new Rect(x, y, width + x, height + y);
        this.color1 = color;
        this.color2 = -1;
    }

    /**
     * A direction of 1 selects the vertical layouts in paint; in proportional mode any other value
     * splits the bar horizontally instead.
     */
    public final void setColors(final int color1, final int color2, final byte direction) {
        this.color1 = color1;
        this.color2 = color2;
        this.direction = direction;
    }

    public final void setSolidColor(final int color1) {
        this.color1 = color1;
        this.color2 = -1;
        this.repaint((byte)40);
    }

    /**
     * The bar's look depends only on its fields, so events change nothing.
     */
    public final void update(final byte eventId) {
    }

    public final void paint(final Graphics graphics, final Rect rect) {
        if (!this.visible) {
            return;
        }
        // The clip starts at the bar's bounds and, when a rect is given, is narrowed to their
        // intersection, so nothing outside either area is touched.
        if (rect == null) {
            graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
        }
        else {
            graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            graphics.clipRect(rect.left, rect.top, rect.width(), rect.height());
        }
        drawing: {
            // A color of -1 means a black diagonal hatch
            if (-1 == this.color1) {
                graphics.setColor(0);
                // Starting height pixels left of the box lets the 45-degree lines that begin off
                // the left edge still cover the lower-left corner; lines are 2 pixels apart and
                // the clip trims their ends.
                for (int height = this.bounds.height(), i = this.bounds.left - height; i < this.bounds.right; i += 2) {
                    graphics.drawLine(i, this.bounds.top, i + height, this.bounds.bottom);
                }
            }
            else {
                if (268435455 == this.color1 || 267386880 == this.color1) {
                    graphics.setColor(this.color1);
                    // Stripes are 2 pixels wide on a 3-pixel pitch, and width/3+1 stripes cover
                    // the last partial pitch; for example width 10 draws 4 stripes at offsets 0,
                    // 3, 6 and 9, the last one cut to 1 pixel by the clip.
                    for (int j = 0; j < this.bounds.width() / 3 + 1; ++j) {
                        graphics.fillRect(this.bounds.left + j * 3, this.bounds.top, 2, this.bounds.height());
                    }
                    break drawing;
                }
                if (this.color2 == -1) {
                    graphics.setColor(this.color1);
                    // Top bit set: rounded rectangle, arc size taken from bits 24-30
                    if ((this.color1 & Integer.MIN_VALUE) != 0x0) {
                        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        // With the top bit set, the mask keeps the seven bits below it; for
                        // example 0x8A00FF00 gives an arc size of 0x0A, that is 10.
                        final int arcSize = (this.color1 & 0x7F000000) >> 24;
                        graphics.fillRoundRect(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height(), arcSize, arcSize);
                    }
                    // Any of bits 28-30 set: outline only
                    else if ((this.color1 & 0x70000000) != 0x0) {
                        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        // drawRect covers width+1 by height+1 pixels, hence the minus one to stay
                        // inside the bounds.
                        graphics.drawRect(this.bounds.left, this.bounds.top, this.bounds.width() - 1, this.bounds.height() - 1);
                    }
                    else {
                        graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
                    }
                }
                else if (this.proportional) {
                    if (this.direction == 1) {
                        graphics.setColor(this.color1);
                        // Both fills use the same truncated split row, so they meet with no gap or
                        // overlap; for example height 50 and percent 30 give 15 rows of color1
                        // from the top and 35 rows of color2 below.
                        graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height() * this.percent / 100);
                        graphics.setColor(this.color2);
                        graphics.fillRect(this.bounds.left, this.bounds.top + this.bounds.height() * this.percent / 100, this.bounds.width(), this.bounds.height() - this.bounds.height() * this.percent / 100);
                    }
                    else {
                        graphics.setColor(this.color1);
                        graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width() * this.percent / 100, this.bounds.height());
                        graphics.setColor(this.color2);
                        graphics.fillRect(this.bounds.left + this.bounds.width() * this.percent / 100, this.bounds.top, this.bounds.width() - this.bounds.width() * this.percent / 100, this.bounds.height());
                    }
                }
                else if (this.direction == 1) {
                    if (Config.nokia6131) {
                        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() - 1);
                    }
                    // Vertical gradient from color1 to color2
                    final int deltaAlpha = (this.color2 >> 24) - (this.color1 >> 24);
                    final int deltaRed = (this.color2 >> 16 & 0xFF) - (this.color1 >> 16 & 0xFF);
                    final int deltaGreen = (this.color2 >> 8 & 0xFF) - (this.color1 >> 8 & 0xFF);
                    final int deltaBlue = (this.color2 & 0xFF) - (this.color1 & 0xFF);
                    for (int height = this.bounds.height(), k = 0; k < height; ++k) {
                        // Integer division truncates, so the last row, k = height-1, stops short
                        // of color2; for example height 4 with red going from 0 to 255 gives rows
                        // of 0, 63, 127 and 191.
                        graphics.setColor((this.color1 >> 24) + deltaAlpha * k / height << 24 | (this.color1 >> 16 & 0xFF) + deltaRed * k / height << 16 | (this.color1 >> 8 & 0xFF) + deltaGreen * k / height << 8 | (this.color1 & 0xFF) + deltaBlue * k / height);
                        graphics.drawLine(this.bounds.left, this.bounds.top + k, this.bounds.right, this.bounds.top + k);
                    }
                }
            }
        }
    }

    public final String toString() {
        return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(this.getClass()).append("; color1: ").append(this.color1).append("; color2: ").append(this.color2).append("; direction: ").append(this.direction).append("; bounds: ").append(this.bounds).toString();
    }
}
