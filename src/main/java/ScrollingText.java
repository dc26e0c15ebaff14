/*
 * Shows a block of byte text inside a rectangle, wrapped into lines, and lets it be scrolled by
 * hand, scrolled on a timer, or slid sideways as a one-line marquee. setText copies and wraps the
 * text and sizes the box to whole lines. When the lines overflow the box, setText registers for
 * dispatcher events 12 and 13, and update then moves scrollOffset one line at a time and keeps the
 * optional arrow and scroll-track sprites in step. For timed motion, startMode must run before
 * startAnimation: startMode picks the mode and listens for event 67, and startAnimation starts the
 * shared timer that sends that event.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Widget {
    /**
     * Private copy of the bytes given to setText; the caller's array is not kept.
     */
    public byte[] text;
    /**
     * Leading part of text followed by "..." as built by startMode(0); paint draws it in marquee
     * mode while not animating.
     */
    public byte[] truncatedText;
    public byte alignment;
    public byte font;
    public int scrollOffset;
    /**
     * Byte offsets of line starts from Font.wrapLines, with one more entry than there are lines:
     * line i covers [lineOffsets[i], lineOffsets[i+1]).
     */
    public int[] lineOffsets;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public Sprite scrollTrack;
    public Sprite scrollThumb;
    public Sprite upArrow;
    public Sprite downArrow;
    public short trackEnd;
    public short trackStart;
    /**
     * -1 means manual scrolling only, 0 a horizontal marquee, 1 timed vertical scrolling;
     * setBounds resets it to -1.
     */
    public byte mode = -1;
    public boolean animating;
    /**
     * Step of the marquee window per tick, +1 or -1; it flips at either end of the text.
     */
    public int direction = 1;
    /**
     * Start of the marquee window; with endIndex it bounds the byte range drawn while mode 0 is
     * animating.
     */
    public int scrollIndex;
    public int endIndex;
    /**
     * Lines drawn per paint: the number of whole lines that fit the height, capped at the line
     * count.
     */
    public int visibleLineCount;

    public ScrollingText(short x, short y, short width, short height, int textId, byte font, byte alignment, byte depth) {
        super(new Rect(x, y, x + width, y + height));
        this.font = font;
        this.alignment = alignment;
        if (textId != -1) {
            setTextId(textId);
        }
        this.depth = depth;
        this.kind = 5;
    }

    /**
     * Reuses the widget with new geometry. bounds is replaced before setTextId so wrapping uses
     * the new width, and mode returns to -1 so setText trims the height again.
     */
    public final void setBounds(short x, short y, short width, short height, int textId, byte font, byte alignment, byte depth) {
        this.bounds = new Rect(x, y, x + width, y + height);
        this.font = font;
        this.alignment = alignment;
        this.mode = -1;
        if (textId != -1) {
            setTextId(textId);
        }
        this.depth = depth;
        this.kind = 5;
    }

    public final void setTextId(int textId) {
        if (textId == -1) {
            setText(new byte[0]);
        } else {
            setText(ResourceLoader.getData(textId));
        }
    }

    public final void setText(byte[] data) {
        this.canScrollDown = false;
        this.canScrollUp = false;
        this.text = new byte[data.length];
        System.arraycopy(data, 0, this.text, 0, data.length);
        // Wrapping reads the original array; text holds the same bytes, so the offsets index both.
        this.lineOffsets = Font.wrapLines(data, this.bounds.width(), this.font);
        this.scrollOffset = 0;
        // Scroll listeners are dropped first so the registration below depends only on the new
        // text.
        Dispatcher.removeListener(this, 12);
        Dispatcher.removeListener(this, 13);
        // Example: a height of 50 and a 12-pixel font give 4 whole lines and a visible height of
        // 48.
        int visibleLines = this.bounds.height() / Font.getHeight(this.font);
        int visibleHeight = visibleLines * Font.getHeight(this.font);
        this.visibleLineCount = visibleLines < this.lineOffsets.length - 1 ? visibleLines : this.lineOffsets.length - 1;
        if (visibleLines < getLineCount()) {
            this.canScrollDown = true;
        }
        // Splits the leftover space below the whole lines; with the numbers above, the box moves
        // down (50 - 48) >> 1 = 1 pixel.
        this.bounds.translate(0, this.bounds.height() - visibleHeight >> 1);
        // The height is cut to whole lines only in manual mode.
        if (this.mode == -1) {
            this.bounds.resizeTo(-1, visibleHeight);
        }
        // Overflowing text gets the scroll events; text that fits is centred vertically instead
        // and never scrolls.
        if (getLineCount() * Font.getHeight(this.font) > this.bounds.height()) {
            Dispatcher.addListener(this, 12);
            Dispatcher.addListener(this, 13);
        } else {
            alignScroll();
        }
        // The thumb and arrows are positioned only when there is something to scroll, so the
        // hidden height that updateThumb divides by is positive here.
        if (isOverflowing()) {
            updateThumb();
            updateArrows();
        }
        repaint((byte) 40);
    }

    public final int getLineCount() {
        return this.lineOffsets.length - 1;
    }

    public final boolean isOverflowing() {
        if (this.lineOffsets == null) {
            return false;
        }
        if (this.bounds.height() < getLineCount() * Font.getHeight(this.font)) {
            return true;
        }
        return false;
    }

    public final void alignScroll() {
        if (!isOverflowing()) {
            // Centres text shorter than the box: a 48-pixel box holding 2 lines of 12 gets
            // scrollOffset (48 - 24) >> 1 = 12. Overflowing text keeps its offset.
            this.scrollOffset = this.bounds.height() - getLineCount() * Font.getHeight(this.font) >> 1;
        }
    }

    /**
     * Narrows drawing to an extra rectangle, kept as a copy; paint intersects it with the bounds
     * until clearClipRect is called.
     */
    public final void setClipRect(Rect clip) {
        this.clipped = true;
        this.clipRegion = new Rect(clip);
        this.dirty = true;
        repaint((byte) 40);
    }

    public final void clearClipRect() {
        this.clipped = false;
        this.clipRegion = null;
        this.dirty = true;
        repaint((byte) 40);
    }

    public final void update(byte action) {
        if (action == 12) {
            this.canScrollUp = true;
            this.canScrollDown = true;
            this.scrollOffset += 1 * Font.getHeight(this.font);
            if (this.scrollOffset >= 0) {
                this.scrollOffset = 0;
                this.canScrollUp = false;
            }
            updateThumb();
            updateArrows();
            repaint((byte) 40);
        } else if (action == 13) {
            this.canScrollUp = true;
            this.canScrollDown = true;
            this.scrollOffset -= 1 * Font.getHeight(this.font);
            // Stops once the last line's bottom reaches the box bottom; for example, 6 lines of 12
            // in a 48-pixel box clamp the offset at 48 - 72 = -24.
            if (getLineCount() * Font.getHeight(this.font) + this.scrollOffset <= this.bounds.height()) {
                this.scrollOffset = this.bounds.height() - getLineCount() * Font.getHeight(this.font);
                this.canScrollDown = false;
            }
            updateThumb();
            updateArrows();
            repaint((byte) 40);
        }
        // Timer ticks (event 67) act only after startAnimation; startMode alone registers for them
        // but leaves animating false.
        if (this.animating && action == 67) {
            switch (this.mode) {
            case 0:
                // The marquee window slides one byte per tick and reverses at either end of the
                // text, so it sweeps back and forth.
                if (this.direction > 0 && this.endIndex == this.text.length || this.direction < 0 && this.scrollIndex == 0) {
                    this.direction *= -1;
                    break;
                } else {
                    this.scrollIndex += this.direction;
                    this.endIndex += this.direction;
                    break;
                }
            case 1:
                // Timed scrolling drops one line per tick, and on the tick after it reaches the
                // bottom it jumps back to the top.
                if (this.scrollOffset == this.bounds.height() - getLineCount() * Font.getHeight(this.font)) {
                    this.scrollOffset = 0;
                    break;
                } else {
                    this.scrollOffset -= 1 * Font.getHeight(this.font);
                    if (getLineCount() * Font.getHeight(this.font) + this.scrollOffset <= this.bounds.height()) {
                        this.scrollOffset = this.bounds.height() - getLineCount() * Font.getHeight(this.font);
                        this.canScrollDown = false;
                    }
                }
            }
            repaint((byte) 40);
        }
    }

    public final void paint(Graphics g, Rect clipArea) {
        if (this.text != null && this.visible) {
            // The clip is always the widget bounds, narrowed by the caller's area when one is
            // given and by the setClipRect region when it is set.
            if (clipArea == null) {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            } else {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
                g.clipRect(clipArea.left, clipArea.top, clipArea.width(), clipArea.height());
            }
            if (this.clipped) {
                g.clipRect(this.clipRegion.left, this.clipRegion.top, this.clipRegion.width(), this.clipRegion.height());
            }
            int xOffset;
            // Marquee mode draws one line at bounds.top: the truncated text while idle, or the
            // sliding byte window while animating.
            if (this.mode == 0) {
                if (!this.animating) {
                    Font.drawTextRange(this.truncatedText, 0, this.truncatedText.length, this.bounds.left, this.bounds.top, g, this.font);
                } else {
                    Font.drawTextRange(this.text, this.scrollIndex, this.endIndex, this.bounds.left, this.bounds.top, g, this.font);
                }
            } else {
                xOffset = 0;
                int lineHeight = Font.getHeight(this.font);
                int firstLine = this.scrollOffset >= 0 ? 0 : -this.scrollOffset / lineHeight;
                int lastLineExclusive = firstLine + this.visibleLineCount;
                for (int i = firstLine - 1; ++i < lastLineExclusive; ) {
                    int lineStart = this.lineOffsets[i];
                    int lineEnd = this.lineOffsets[i + 1];
                    // Spaces (byte 32) at both ends are trimmed so the width measured for centre
                    // and right alignment ignores them.
                    while (lineStart < lineEnd && this.text[lineStart] == 32) {
                        lineStart++;
                    }
                    while (lineEnd > lineStart && this.text[lineEnd - 1] == 32) {
                        lineEnd--;
                    }
                    if (this.alignment == 1) {
                        // Centred: half the spare width goes on the left, so a 100-wide box and a
                        // 60-wide line give xOffset 20.
                        xOffset = this.bounds.width() - Font.measureRange(this.text, lineStart, lineEnd, this.font) >> 1;
                        Font.drawTextRange(this.text, lineStart, lineEnd, this.bounds.left + xOffset, this.bounds.top + this.scrollOffset + Font.getHeight(this.font) * i, g, this.font);
                    } else if (this.alignment == 0) {
                        Font.drawTextRange(this.text, lineStart, lineEnd, this.bounds.left, this.bounds.top + this.scrollOffset + Font.getHeight(this.font) * i, g, this.font);
                    } else if (this.alignment == 2) {
                        // Right-aligned: all of the spare width goes on the left.
                        xOffset = this.bounds.width() - Font.measureRange(this.text, lineStart, lineEnd, this.font);
                        Font.drawTextRange(this.text, lineStart, lineEnd, this.bounds.left + xOffset, this.bounds.top + this.scrollOffset + Font.getHeight(this.font) * i, g, this.font);
                    } else if (this.alignment == 3) {
                        // Justified: widen spaces until the line fills the width, then restore the font's spacing.
                        byte savedSpaceWidth = Font.spaceWidths[this.font];
                        int lineWidth;
                        // Only lines wider than three quarters of the box are stretched; with a
                        // width of 100, a line must measure more than 75.
                        if ((lineWidth = Font.measureRange(this.text, this.lineOffsets[i], this.lineOffsets[i + 1], this.font)) > this.bounds.width() * 3 >> 2) {
                            // Each pass records the width, adds one to this font's shared space
                            // width and measures again; an unchanged width means the line has no
                            // space to widen.
                            while (lineWidth < this.bounds.width()) {
                                lineWidth = Font.measureRange(this.text, this.lineOffsets[i], this.lineOffsets[i + 1], this.font);
                                Font.spaceWidths[this.font]++;
                                if (Font.measureRange(this.text, this.lineOffsets[i], this.lineOffsets[i + 1], this.font) == lineWidth) {
                                    break; // no space on this line to widen
                                }
                            }
                            // The space width is stepped back by 2 before the line is drawn.
                            Font.spaceWidths[this.font] -= 2;
                        }
                        // A leading space left by wrapping is skipped when drawing, although the
                        // measurement above included it.
                        int startOffset = this.text[this.lineOffsets[i]] == 32 ? 1 : 0;
                        Font.drawTextRange(this.text, this.lineOffsets[i] + startOffset, this.lineOffsets[i + 1], this.bounds.left + xOffset, this.bounds.top + this.scrollOffset + Font.getHeight(this.font) * i, g, this.font);
                        // Font.spaceWidths is shared by all text drawn in this font, so the saved
                        // width is restored after each line.
                        Font.spaceWidths[this.font] = savedSpaceWidth;
                    }
                }
            }
        }
    }

    public final void setArrows(Sprite up, Sprite down) {
        this.upArrow = up;
        this.downArrow = down;
    }

    /**
     * trackStart and trackEnd bound the vertical travel of the track and thumb sprites and are
     * stored as shorts.
     */
    public final void setScrollTrack(Sprite track, Sprite thumb, int trackStart, int trackEnd) {
        this.scrollTrack = track;
        this.scrollThumb = thumb;
        this.trackStart = (short) trackStart;
        this.trackEnd = (short) trackEnd;
    }

    /**
     * Maps scrollOffset linearly onto the track: scrollRatio = scrollOffset * (track span - track
     * sprite height) / hidden height. For example, offset -12, a hidden height of 24 and a usable
     * span of 40 give -20, so both sprites move to trackStart + 20; at offset 0 they sit at
     * trackStart.
     */
    public final void updateThumb() {
        if (this.scrollTrack == null) {
            return;
        }
        int lineHeight = Font.getHeight(this.font);
        int totalHeight = getLineCount() * lineHeight;
        int visibleHeight = this.visibleLineCount * lineHeight;
        int thumbTravel = totalHeight - visibleHeight;
        int scrollRatio = this.scrollOffset * (this.trackEnd - this.trackStart - this.scrollTrack.bounds.height()) / thumbTravel;
        // The track and thumb sprites both move to the same y and keep their x.
        this.scrollTrack.setPosition(this.scrollTrack.bounds.left, this.trackStart - scrollRatio);
        this.scrollThumb.setPosition(this.scrollThumb.bounds.left, this.trackStart - scrollRatio);
    }

    /**
     * Arrow visibility follows canScrollUp and canScrollDown as setText and update leave them.
     */
    public final void updateArrows() {
        if (this.upArrow != null) {
            this.upArrow.setVisible(this.canScrollUp);
            this.downArrow.setVisible(this.canScrollDown);
        }
    }

    public final void startMode(byte animMode) {
        switch (animMode) {
        case 0:
            // Text that already fits the width leaves the mode unchanged and registers nothing.
            if (Font.measureText(this.text, this.font) <= this.bounds.width()) {
                return;
            }
            this.direction = 1;
            this.scrollIndex = 0;
            // Grows the prefix until adding one more byte would no longer leave room for "..." or
            // endIndex reaches text.length - 1; the animated window then starts as [0, endIndex).
            for (this.endIndex = 1; this.endIndex < this.text.length - 1 && this.bounds.width() > Font.measureText(Bytes.copyRange(this.text, this.scrollIndex, this.endIndex + 1), this.font) + Font.measureText(Bytes.toBytes("..."), this.font); this.endIndex++) {
            }
            this.truncatedText = Bytes.concat(Bytes.copyRange(this.text, this.scrollIndex, this.endIndex), Bytes.toBytes("..."));
            break;
        case 1:
            // Timed scrolling is refused when every line already fits the height.
            if (this.bounds.height() >= Font.getHeight(this.font) * getLineCount()) {
                return;
            }
            break;
        }
        // Both modes end here: the manual scroll events are dropped, and only the timer event 67
        // moves the text.
        this.mode = animMode;
        this.animating = false;
        Dispatcher.removeListener(this, 12);
        Dispatcher.removeListener(this, 13);
        Dispatcher.addListener(this, 67);
    }

    public final void startAnimation() {
        if (this.mode == -1) {
            return;
        }
        this.animating = true;
        // Config.textScrollTimerId is a single shared slot, so starting this text's timer cancels
        // the timer of whichever text started last.
        if (Config.textScrollTimerId != -1) {
            Timers.cancel(Config.textScrollTimerId);
        }
        switch (this.mode) {
        case 0:
            // The marquee passes 300 as the first timer argument and timed scrolling passes 2000;
            // both timers send event 67.
            Config.textScrollTimerId = Timers.start(300, 67, true);
            break;
        case 1:
            Config.textScrollTimerId = Timers.start(2000, 67, true);
            break;
        }
        Timers.resumeTimer(Config.textScrollTimerId);
    }

    /**
     * Debug text; the text field is appended as an array object, so its bytes are not shown.
     */
    public final String toString() {
        return new StringBuffer().append("adr: ").append(this.hashCode()).append("; type: ").append(getClass()).append("; txt: ").append(this.text).append("; font: ").append(this.font).append("; alignment: ").append(this.alignment).append("; bounds: ").append(this.bounds).toString();
    }
}
