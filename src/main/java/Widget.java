/*
 * Base for drawable widgets that hold bounds, visibility and a layer position. Every geometry,
 * visibility or layer change is turned into dirty-rectangle requests to GameScreen through
 * repaint. Subclasses supply paint and update.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public byte kind;
    public Rect bounds;
    public boolean dirty;
    public boolean visible;
    public boolean clipped;
    public Rect clipRegion;
    public byte depth;
    public byte layerIndex;
    public byte layer;
    
    /**
     * A null rect leaves bounds null; every widget starts visible and dirty.
     */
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
    
    public abstract void update(final byte eventId);
    
    public void release() {
    }
    
    public final void moveBy(final int dx, final int dy) {
        // Repainting both before and after the change queues the old area as well as the new one.
        this.repaint((byte)40);
        this.bounds.translate(dx, dy);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setPosition(final int x, final int y) {
        this.repaint((byte)40);
        this.bounds.moveTo(x, y);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setSize(final int width, final int height) {
        this.repaint((byte)40);
        this.bounds.resizeTo(width, height);
        this.dirty = true;
        this.repaint((byte)40);
    }
    
    public final void setVisible(final boolean visible) {
        if (visible) {
            // Showing skips repaint and its bounds checks; it only flags this widget dirty and
            // sets GameScreen.repaintPending.
            if (!this.visible) {
                this.dirty = true;
                GameScreen.repaintPending = true;
                this.visible = true;
            }
        }
        else if (this.visible) {
            // Hiding queues the current area before visible is cleared.
            this.repaint((byte)40);
            this.visible = false;
        }
    }
    
    public final void repaint(final byte depth) {
        // Nothing is queued when bounds lie wholly outside the fixed 240 by 304 area at the
        // origin, or, when clipped is set, outside clipRegion; in those cases dirty keeps its old
        // value.
        if (!this.bounds.overlaps(0, 0, 240, 304)) {
            return;
        }
        if (this.clipped && !this.bounds.intersects(this.clipRegion)) {
            return;
        }
        this.dirty = true;
        GameScreen.addDirtyRect(new Rect(this.bounds), this.layer, depth);
    }
    
    public final void setLayerPosition(final int index, final int layer) {
        // Both values are narrowed to byte.
        this.layerIndex = (byte)index;
        this.layer = (byte)layer;
        this.repaint((byte)40);
    }
    
    public abstract void paint(final Graphics g, final Rect clip);
}
