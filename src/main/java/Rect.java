/**
 * Holds an axis-aligned integer rectangle as four public edges, with support for copying, moving,
 * resizing, overlap tests and centering against another rectangle. Width and height are never
 * stored; they are always right minus left and bottom minus top, so each mutator shifts or sets
 * edges.
 */
public final class Rect {

    public int top;
    public int left;
    public int bottom;
    public int right;

    /**
     * Arguments come in left, top, right, bottom order, which differs from the order of the field
     * declarations.
     */
    public Rect( int l, int t, int r, int b ) {
        top = t;
        left = l;
        bottom = b;
        right = r;
    }

    public Rect( Rect other ) {
        top = other.top;
        left = other.left;
        bottom = other.bottom;
        right = other.right;
    }

    public final Rect copy() {
        return new Rect(this);
    }

    public final void translate( int dx, int dy ) {
        if ( dx != 0 ) {
            left   += dx;
            right  += dx;
        }
        if ( dy != 0 ) {
            bottom += dy;
            top    += dy;
        }
    }

    public final void moveTo( int x, int y ) {
        // Right and bottom shift by the old offset before left and top are overwritten, which
        // keeps width and height; reversing the order would give zero offsets.
        right  += x - left;
        bottom += y - top;
        left    = x;
        top     = y;
    }

    // negative sizes leave that dimension unchanged
    public final void resizeTo( int w, int h ) {
        if ( w >= 0 ) right  = left + w;
        if ( h >= 0 ) bottom = top  + h;
    }

    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }

    /**
     * Edges that only touch, for example this bottom equal to the other's top, count as not
     * intersecting because the tests use <= and >=.
     */
    public final boolean intersects( Rect other ) {
        if ( bottom <= other.top   ) return false;
        if ( top    >= other.bottom ) return false;
        if ( right  <= other.left   ) return false;
        if ( left   >= other.right  ) return false;
        return true;
    }

    /**
     * Uses the same strict test as intersects, but against raw edge values.
     */
    public final boolean overlaps( int l, int t, int r, int b ) {
        if ( bottom <= t ) return false;
        if ( top    >= b ) return false;
        if ( right  <= l ) return false;
        if ( left   >= r ) return false;
        return true;
    }

    // when centered is true the result is relative to 0 instead of the other rect's edge
    public final void alignX( Rect other, boolean centered ) {
        int w = right - left;
        // Integer division truncates toward zero: other width 10 and own width 3 give offset 3,
        // while own width 13 gives -3/2 = -1.
        left  = ( centered ? 0 : other.left ) + ( ( other.right - other.left ) - w ) / 2;
        right = left + w;
    }

    public final void alignY( Rect other, boolean centered ) {
        int h = bottom - top;
        top    = ( centered ? 0 : other.top ) + ( ( other.bottom - other.top ) - h ) / 2;
        bottom = top + h;
    }

    public final void centerIn( Rect other, boolean centered ) {
        alignX( other, centered );
        alignY( other, centered );
    }

    /**
     * Behaves the same as centerIn with centered set to false.
     */
    public final void centerInside( Rect other ) {
        alignX( other, false );
        alignY( other, false );
    }
}
