import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public byte kind;
    public Rect bounds;
    public boolean dirty;
    public boolean visible;
    public boolean clipped;
    public Rect clipRegion;
    public byte anchor;
    public byte offsetX;
    public byte offsetY;
    
    public Widget(final Rect rect) {
        if (rect != null) {
            this.bounds = new Rect(rect);
        }
        else {
            this.bounds = null;
        }
        this.visible = true;
        this.dirty = true;
    }
    
    public abstract void update(final byte p0);
    
    public void init() {
    }
    
    public final void moveBy(final int n, final int n2) {
        this.repaint((byte)40);
        this.bounds.translate(n, n2);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setPosition(final int n, final int n2) {
        this.repaint((byte)40);
        this.bounds.moveTo(n, n2);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setSize(final int n, final int n2) {
        this.repaint((byte)40);
        this.bounds.resizeTo(n, n2);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setVisible(final boolean visible) {
        if (visible) {
            if (!this.visible) {
                this.dirty = true;
                GameScreen.repaintPending = true;
                this.visible = true;
            }
        }
        else if (this.visible) {
            this.repaint((byte)40);
            this.visible = false;
        }
    }
    
    public final void repaint(final byte b) {
        if (!this.bounds.overlaps(0, 0, 240, 304)) {
            return;
        }
        if (this.clipped && !this.bounds.intersects(this.clipRegion)) {
            return;
        }
        this.dirty = true;
        GameScreen.addDirtyRect(new Rect(this.bounds), (short)this.offsetY, (short)b);
    }
    
    public final void setOffset(final int n, final int n2) {
        this.offsetX = (byte)n;
        this.offsetY = (byte)n2;
        this.repaint((byte)40);
    }
    
    public abstract void paint2(final Graphics p0, final Rect p1);
}
