/*
 * Draws either a whole image or a frame assembled from packed regions of a group's image, as a
 * widget whose bounds, depth and clipping come from Widget. Its state is a group, a 0-based frame
 * where -1 means the whole image, and a mode where -1 uses the plain group image, 0 paints
 * nothing, and other values obtain the image through ResourceLoader.loadImage. Setters compare the
 * requested group, frame and mode with the current ones, and only on change release the held
 * image, reload it and recompute bounds from the frame or image size. paint clips to the bounds,
 * the caller's clip and any own clip region before drawing each part.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Widget {

	/**
	 * -1 when the image was passed in directly rather than taken from a group.
	 */
	public short groupId = -1;
	public short frameId;
	public Image image;
	public byte mode;
	public byte palette;

	public Sprite( ) {
		super( new Rect( 0, 0, 0, 0 ) );
		this.groupId = -1;
		this.frameId = -1;
		this.depth = 0;
		this.kind = 3;
	}

	/**
	 * The group comes from lowWord(frameRef) and a 1-based frame number from highWord(frameRef), 0
	 * meaning the whole image. Bounds start at the group's image size and are resized to the frame
	 * size when a frame is given.
	 */
	public Sprite( short posX, short posY, int frameRef, byte depth ) {
		super( new Rect( posX, posY, posX + ResourceLoader.getImageWidth( ResourceLoader.lowWord( frameRef ) ), posY
				+ ResourceLoader.getImageHeight( ResourceLoader.lowWord( frameRef ) ) ) );
		this.depth = depth;
		this.groupId = ( short ) ResourceLoader.lowWord( frameRef );
		this.frameId = ( short ) ResourceLoader.highWord( frameRef );
		if ( this.frameId == 0 ) {
			this.frameId = -1;
		} else {
			--this.frameId;
			this.bounds.resizeTo( ResourceLoader.getFrameWidth( this.groupId, this.frameId ),
					ResourceLoader.getFrameHeight( this.groupId, this.frameId ) );
		}
		this.image = ResourceLoader.getImage( this.groupId );
		this.mode = -1;
		this.palette = 0;
		this.kind = 3;
	}

	public Sprite( short posX, short posY, int frameRef, byte mode, byte depth ) {
		super( new Rect( posX, posY, posX + ResourceLoader.getImageWidth( ResourceLoader.lowWord( frameRef ) ), posY
				+ ResourceLoader.getImageHeight( ResourceLoader.lowWord( frameRef ) ) ) );
		this.depth = depth;
		this.groupId = ( short ) ResourceLoader.lowWord( frameRef );
		this.frameId = ( short ) ResourceLoader.highWord( frameRef );
		if ( this.frameId == 0 ) {
			this.frameId = -1;
		} else {
			--this.frameId;
			this.bounds.resizeTo( ResourceLoader.getFrameWidth( this.groupId, this.frameId ),
					ResourceLoader.getFrameHeight( this.groupId, this.frameId ) );
		}
		// Unlike the constructor above, the image comes from loadImage for the given mode, and
		// palette keeps its default of 0.
		this.image = ResourceLoader.loadImage( this.groupId, mode );
		this.mode = mode;
		this.kind = 3;
	}

	/**
	 * Wraps a ready image with no group or frame, so paint draws it whole.
	 */
	public Sprite( short posX, short posY, Image img, byte mode, byte depth ) {
		super( new Rect( posX, posY, posX + img.getWidth( ), posY + img.getHeight( ) ) );
		this.depth = depth;
		this.groupId = -1;
		this.frameId = -1;
		this.image = img;
		this.mode = mode;
		this.kind = 3;
	}

	/**
	 * Clears any clip region, then reloads only when the group or frame differs or the sprite is
	 * not in mode -1; a reload also resets the mode to -1 and palette to 0.
	 */
	public final void setFrame( short posX, short posY, int frameRef, byte depth ) {
		this.depth = depth;
		this.clipped = false;
		this.clipRegion = null;
		this.kind = 3;
		if ( ResourceLoader.lowWord( frameRef ) != this.groupId || ResourceLoader.highWord( frameRef ) - 1 != this.frameId
				|| this.mode != -1 ) {
			// Releases the image under the old group and mode before both are overwritten below.
			if ( this.image != null )
				ResourceLoader.releaseImage( this.groupId, this.mode );
			this.image = null;
			this.bounds = new Rect( posX, posY, posX + ResourceLoader.getImageWidth( ResourceLoader.lowWord( frameRef ) ), posY
					+ ResourceLoader.getImageHeight( ResourceLoader.lowWord( frameRef ) ) );
			this.groupId = ( short ) ResourceLoader.lowWord( frameRef );
			this.frameId = ( short ) ResourceLoader.highWord( frameRef );
			if ( this.frameId == 0 ) {
				this.frameId = -1;
			} else {
				--this.frameId;
				this.bounds.resizeTo( ResourceLoader.getFrameWidth( this.groupId, this.frameId ),
						ResourceLoader.getFrameHeight( this.groupId, this.frameId ) );
			}
			this.image = ResourceLoader.getImage( this.groupId );
			this.mode = -1;
			this.palette = 0;
		}
		if ( this.bounds.left != posX || this.bounds.top != posY )
			this.bounds.moveTo( posX, posY );
	}

	public final void setFrameMode( short posX, short posY, int frameRef, byte mode, byte depth ) {
		this.clipped = false;
		this.clipRegion = null;
		this.depth = depth;
		this.kind = 3;
		// Same as setFrame, except that the mode is part of the comparison and the image is loaded
		// for that mode.
		if ( ResourceLoader.lowWord( frameRef ) != this.groupId || ResourceLoader.highWord( frameRef ) - 1 != this.frameId
				|| this.mode != mode ) {
			if ( this.image != null )
				ResourceLoader.releaseImage( this.groupId, this.mode );
			this.image = null;
			this.bounds = new Rect( posX, posY, posX + ResourceLoader.getImageWidth( ResourceLoader.lowWord( frameRef ) ), posY
					+ ResourceLoader.getImageHeight( ResourceLoader.lowWord( frameRef ) ) );
			this.groupId = ( short ) ResourceLoader.lowWord( frameRef );
			this.frameId = ( short ) ResourceLoader.highWord( frameRef );
			if ( this.frameId == 0 ) {
				this.frameId = -1;
			} else {
				--this.frameId;
				this.bounds.resizeTo( ResourceLoader.getFrameWidth( this.groupId, this.frameId ),
						ResourceLoader.getFrameHeight( this.groupId, this.frameId ) );
			}
			this.image = ResourceLoader.loadImage( this.groupId, mode );
			this.mode = mode;
		}
		if ( this.bounds.left != posX || this.bounds.top != posY )
			this.bounds.moveTo( posX, posY );
	}

	/**
	 * Mode 0 leaves image null and is skipped on release because nothing was loaded for it; any
	 * other mode loads a fresh image.
	 */
	public final void setMode( byte newMode ) {
		if ( this.mode == newMode )
			return;
		if ( this.mode != 0 && this.image != null )
			ResourceLoader.releaseImage( this.groupId, this.mode );
		this.mode = newMode;
		this.image = null;
		if ( newMode != 0 )
			this.image = ResourceLoader.loadImage( this.groupId, newMode );
		this.dirty = true;
		super.repaint( ( byte ) 40 );
	}

	/**
	 * Ignores eventId and only marks the sprite for redraw.
	 */
	public final void update( byte eventId ) {
		this.dirty = true;
	}

	public final void setCell( int frameRef, boolean center ) {
		this.setCellAligned( frameRef, false, center );
	}

	public final void setCellAligned( int frameRef, boolean keepMode, boolean center ) {
		short group = ( short ) ResourceLoader.lowWord( frameRef );
		short frame;
		short rawFrame;
		// a stored frame number of 0 means "whole image", otherwise it is 1-based
		if ( ( rawFrame = ( short ) ResourceLoader.highWord( frameRef ) ) == 0 )
			frame = -1;
		else
			frame = ( short ) ( rawFrame - 1 );
		this.setFrameAnchored( group, frame, keepMode, center );
	}

	public final void setClipRect( Rect clipRegion ) {
		this.clipped = true;
		this.clipRegion = new Rect( clipRegion );
		this.dirty = true;
		super.repaint( ( byte ) 40 );
	}

	/**
	 * Here group and frame are given directly, with frame 0-based or -1 for the whole image.
	 */
	public final void setFrameIndex( int group, int frame, boolean center ) {
		this.setFrameAnchored( group, frame, false, center );
	}

	public final void setFrameAnchored( int group, int frame, boolean keepMode, boolean center ) {
		// Returns early on the same group and frame even when keepMode would change the mode.
		if ( this.groupId == group && this.frameId == frame )
			return;
		// Copied before resizing so that center can place the new size over the old area.
		Rect oldBounds = new Rect( this.bounds );
		if ( this.image != null )
			ResourceLoader.releaseImage( this.groupId, this.mode );
		this.groupId = ( short ) group;
		this.frameId = ( short ) frame;
		this.image = null;
		// With keepMode the image is reloaded in the current mode; otherwise image stays null and
		// paint fetches the group image on every draw.
		if ( keepMode ) {
			this.image = ResourceLoader.loadImage( this.groupId, this.mode );
		} else {
			this.mode = -1;
		}
		this.palette = 0;
		this.dirty = true;
		super.repaint( ( byte ) 40 );
		if ( this.frameId != -1 )
			this.bounds.resizeTo( ResourceLoader.getFrameWidth( this.groupId, this.frameId ),
					ResourceLoader.getFrameHeight( this.groupId, this.frameId ) );
		else
			this.bounds.resizeTo( ResourceLoader.getImageWidth( this.groupId ), ResourceLoader.getImageHeight( this.groupId ) );
		if ( center )
			this.bounds.centerIn( oldBounds, false );
	}

	public final void paint( Graphics g, Rect clip ) {
		if ( this.visible && this.mode != 0 ) {
			g.setClip( this.bounds.left, this.bounds.top, this.bounds.width( ), this.bounds.height( ) );
			if ( clip != null )
				g.clipRect( clip.left, clip.top, clip.width( ), clip.height( ) );
			if ( this.clipped )
				g.clipRect( this.clipRegion.left, this.clipRegion.top, this.clipRegion.width( ), this.clipRegion.height( ) );
			// Whole-image sprites are drawn through drawFallback and skip the part loop.
			if ( this.frameId == -1 ) {
				this.drawFallback( g, this.bounds.left, this.bounds.top, javax.microedition.lcdui.game.Sprite.TRANS_NONE );
				return;
			}
			byte[] frame;
			// frame[0] holds the part count; each part takes 64 bits, six 10-bit fields and a
			// 4-bit transform code, so part p starts at bit 32 + 64p.
			byte partCount = ( frame = ResourceLoader.frameData[this.groupId][this.frameId])[0];
			// frame parts are packed bit fields starting after a 32-bit header
			int bit = 32;
			for (int part = 0; part < partCount; ++part) {
				int srcLeft = Font.readBits( 10, frame, bit );
				bit += 10;
				int srcTop = Font.readBits( 10, frame, bit );
				bit += 10;
				int srcRight = Font.readBits( 10, frame, bit );
				bit += 10;
				int srcBottom = Font.readBits( 10, frame, bit );
				bit += 10;
				int dstX = Font.readBits( 10, frame, bit );
				bit += 10;
				int dstY = Font.readBits( 10, frame, bit );
				bit += 10;
				int typeCode = Font.readBits( 4, frame, bit );
				bit += 4;
				int regionTransform = ResourceLoader.toTransform( typeCode );
				try {
					// Source edges are inclusive, so left 10 and right 25 give a region 16 pixels
					// wide. A part that fails to draw is printed and the loop continues with the
					// next part.
					g.drawRegion( this.image != null ? this.image : ResourceLoader.getImage( this.groupId ), srcLeft, srcTop,
							srcRight - srcLeft + 1, srcBottom - srcTop + 1, regionTransform, this.bounds.left + dstX,
							this.bounds.top + dstY, Graphics.TOP | Graphics.LEFT );
				} catch ( Exception ex ) {
					ex.printStackTrace( );
				}
			}

		}
	}

	public final void setPalette( int newPalette ) {
		if ( this.palette == newPalette )
			return;
		this.palette = ( byte ) newPalette;
		// Decodes the group's type-2 data with the chosen palette; in any mode other than -1, that
		// image is then replaced by the loadImage result.
		byte[] data = ResourceLoader.getData( ( byte ) 2, this.groupId );
		this.image = PngCodec.decodeImage( data, 0, data.length, newPalette, 0 );
		if ( this.mode != -1 ) {
			this.image = ResourceLoader.loadImage( this.groupId, this.mode );
		}

	}

	private final void drawFallback( Graphics g, int x, int y, int regionTransform ) {
		// An empty clip area would show nothing, so drawing is skipped.
		if ( g.getClipWidth( ) == 0 || g.getClipHeight( ) == 0 )
			return;
		int width = this.image != null ? this.image.getWidth( ) : ResourceLoader.getImageWidth( this.groupId );
		int height = this.image != null ? this.image.getHeight( ) : ResourceLoader.getImageHeight( this.groupId );
		g.drawRegion( this.image != null ? this.image : ResourceLoader.getImage( this.groupId ), 0, 0, width, height,
				regionTransform, x, y, Graphics.TOP | Graphics.LEFT );
	}

	public final void release( ) {
		// Mode 0 holds no loaded image, so the release call is skipped; image is cleared either
		// way.
		if ( this.image != null && this.mode != 0 )
			ResourceLoader.releaseImage( this.groupId, this.mode );
		this.image = null;
	}

}
