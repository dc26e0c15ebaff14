/*
 * Keeps every drawable Widget in ten fixed per-layer arrays plus one separate active list, and
 * stores damaged screen areas in a packed, capped list of dirty rectangles so that paint redraws
 * only what those areas touch. addDirtyRect trims or splits overlapping areas as they arrive.
 * paint then walks the SlotManager slots, draws each layer by depth and fits the active list
 * before, inside or after the layers according to focusLayer. Key presses become action ids posted
 * to Dispatcher, and processMessages drains that queue into listener updates. Hide and show events
 * stop and restore sound and timers. All state is static, so the constructor, reached through
 * getInstance, must run before any sprite is added.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
{
	/**
	 * Set lazily by getInstance.
	 */
	public static GameScreen instance;
	/**
	 * Ten layers of 60 slots each, filled from index 0 up to layerSizes[layer].
	 */
	public static Widget[][] sprites;
	/**
	 * Per-layer list of layerIndex values written by registerLayerIndex, and read by getSpriteAt
	 * to turn a position into a slot.
	 */
	public static byte[][] spriteIndex;
	/**
	 * Number of valid entries in each spriteIndex row.
	 */
	public static int[] layerCounts;
	/**
	 * Number of filled slots in each sprites row; the paint loops stop at this bound.
	 */
	public static int[] layerSizes;
	/**
	 * Up to 40 sprites held outside the layers; addSprite gives them layer -1, which removeSprite
	 * uses to tell them apart.
	 */
	public static Widget[] activeSprites;
	public static int activeCount;
	/**
	 * Where paint draws the active list: -1 means after every slot, 9999 means before every slot,
	 * and a slot index means just after that slot's layer.
	 */
	public static int focusLayer;
	/**
	 * Holds the clock time in hideNotify, and showNotify turns it into the length of time spent
	 * hidden.
	 */
	public static long pauseTime;
	public static long startTime;
	public static boolean hidden;
	/**
	 * Timer mask taken before hiding; a set bit i keeps timer i paused when the screen is shown
	 * again.
	 */
	public static int savedPausedTimers;
	public static boolean repaintPending;
	public static boolean paused;
	public static StatusBar hud;
	/**
	 * While set, showNotify only clears hidden and skips the resume work.
	 */
	public static boolean firstShow;
	// [0] holds the rect count, then 6 shorts per rect: left, top, right, bottom and two values
	private static final short[] dirtyRects;
	/**
	 * While true, addDirtyRect records nothing.
	 */
	public static boolean dirtyFull;
	public static boolean inputLocked;
	/**
	 * Set by a mapped key press; while it stays set, keyPressed ignores further keys.
	 */
	public static boolean keyHandled;
	/**
	 * Makes the next paint fill the whole 240x304 area with white before drawing.
	 */
	public static boolean clearScreen;

	/**
	 * Merges a new damaged area into the list so that stored areas overlap as little as possible.
	 * An exact match only raises the stored layer and depth to the larger values. On overlap,
	 * either the stored rect is cut to its part outside the new one (maybe splitting it into two),
	 * or the new rect is cut to its part outside the stored one. A new rect lying fully inside a
	 * stored one only raises that one's priority. Unless a stored rect was replaced outright, the
	 * new rect is then appended.
	 */
	public static final void addDirtyRect(Rect rect, short layer, short depth) {
        // A full list or dirtyFull drops the area, and repaintPending is not set.
        if (dirtyRects[0] >= 150 || dirtyFull) {
            return;
        }
        boolean covered = false;
        // The count is taken once, so pieces appended by splits in this call are not compared
        // against later in the same call.
        short count = dirtyRects[0];
        int newLeft = 0;
        int newTop = 0;
        int newRight = 0;
        int newBottom = 0;
        int extraLeft = 0;
        int extraTop = 0;
        int extraRight = 0;
        short extraBottom = 0;
        int i = 0;
        while (i < count) {
            int base = 1 + (i * 6);
            short oldLeft = dirtyRects[base];
            short oldTop = dirtyRects[base + 1];
            short oldRight = dirtyRects[base + 2];
            short oldBottom = dirtyRects[base + 3];
            // The same area is already stored, so only its layer and depth can grow.
            if ((((oldLeft == rect.left) && (oldTop == rect.top)) && (oldRight == rect.right)) && (oldBottom == rect.bottom)) {
                if (dirtyRects[base + 4] < layer) {
                    dirtyRects[base + 4] = layer;
                }
                if (dirtyRects[base + 5] < depth) {
                    dirtyRects[base + 5] = depth;
                }
                return;
            }
            boolean update = false;
            boolean split = false;
            if (rect.overlaps(oldLeft, oldTop, oldRight, oldBottom)) {
                // The new rect starts left of the stored one.
                if (rect.left < oldLeft) {
                    if (rect.top < oldTop) {
                        if (rect.bottom < oldBottom) {
                            // Example: new (0,0,10,10) against stored (5,5,20,20). The stored rect
                            // becomes (10,5,20,10) and the extra piece is (5,10,20,20); together
                            // they cover what is left of the stored rect.
                            if (rect.right < oldRight) {
                                newLeft = rect.right;
                                newTop = oldTop;
                                newRight = oldRight;
                                newBottom = rect.bottom;
                                extraLeft = oldLeft;
                                extraTop = rect.bottom;
                                extraRight = oldRight;
                                extraBottom = oldBottom;
                                update = true;
                                split = true;
                            }
                            else {
                                newLeft = oldLeft;
                                newTop = rect.bottom;
                                newRight = oldRight;
                                newBottom = oldBottom;
                                update = true;
                            }
                        }
                        else if (rect.right < oldRight) {
                            newLeft = rect.right;
                            newTop = oldTop;
                            newRight = oldRight;
                            newBottom = oldBottom;
                            update = true;
                        }
                        else {
                            // The new rect encloses the stored one. The slot is overwritten with
                            // the new rect, and covered stops the append at the end.
                            newLeft = rect.left;
                            newTop = rect.top;
                            newRight = rect.right;
                            newBottom = rect.bottom;
                            update = true;
                            covered = true;
                        }
                    }
                    else if (rect.bottom < oldBottom) {
                        if (rect.right < oldRight) {
                            // The stored rect spans the new one vertically, so the new rect is cut
                            // back to the strip left of oldLeft.
                            rect = new Rect(rect.left, rect.top, oldLeft, rect.bottom);
                        }
                        else {
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = oldRight;
                            newBottom = rect.top;
                            extraLeft = oldLeft;
                            extraTop = rect.bottom;
                            extraRight = oldRight;
                            extraBottom = oldBottom;
                            update = true;
                            split = true;
                        }
                    }
                    else if (rect.right < oldRight) {
                        newLeft = oldLeft;
                        newTop = oldTop;
                        newRight = oldRight;
                        newBottom = rect.top;
                        extraLeft = rect.right;
                        extraTop = rect.top;
                        extraRight = oldRight;
                        extraBottom = oldBottom;
                        update = true;
                        split = true;
                    }
                    else {
                        newLeft = oldLeft;
                        newTop = oldTop;
                        newRight = oldRight;
                        newBottom = rect.top;
                        update = true;
                    }
                } else if (rect.top < oldTop) {
                    if (rect.bottom < oldBottom) {
                        if (rect.right < oldRight) {
                            // The new rect is cut back to the strip above oldTop.
                            rect = new Rect(rect.left, rect.top, rect.right, oldTop);
                        }
                        else {
                            newLeft = oldLeft;
                            newTop = oldTop;
                            newRight = rect.left;
                            newBottom = rect.bottom;
                            extraLeft = oldLeft;
                            extraTop = rect.bottom;
                            extraRight = oldRight;
                            extraBottom = oldBottom;
                            update = true;
                            split = true;
                        }
                    }
                    else if (rect.right < oldRight) {
                        newLeft = oldLeft;
                        newTop = oldTop;
                        newRight = rect.left;
                        newBottom = oldBottom;
                        extraLeft = rect.right;
                        extraTop = oldTop;
                        extraRight = oldRight;
                        extraBottom = oldBottom;
                        update = true;
                        split = true;
                    }
                    else {
                        newLeft = oldLeft;
                        newTop = oldTop;
                        newRight = rect.left;
                        newBottom = oldBottom;
                        update = true;
                    }
                } else if (rect.bottom < oldBottom) {
                    // The new rect lies inside the stored one. The method returns after raising
                    // the priority, with no append and without setting repaintPending.
                    if (rect.right < oldRight) {
                        if (dirtyRects[base + 4] < layer) {
                            dirtyRects[base + 4] = layer;
                        }
                        if (dirtyRects[base + 5] < depth) {
                            dirtyRects[base + 5] = depth;
                        }
                        return;
                    }
                    // The new rect keeps only its part right of oldRight.
                    rect = new Rect(oldRight, rect.top, rect.right, rect.bottom);
                }
                else if (rect.right < oldRight) {
                    // The new rect keeps only its part below oldBottom.
                    rect = new Rect(rect.left, oldBottom, rect.right, rect.bottom);
                }
                else {
                    // The new rect reaches past the right and bottom edges. The stored rect keeps
                    // the strip above rect.top, and the extra piece keeps the strip left of
                    // rect.left.
                    newLeft = oldLeft;
                    newTop = oldTop;
                    newRight = oldRight;
                    newBottom = rect.top;
                    extraLeft = oldLeft;
                    extraTop = rect.top;
                    extraRight = rect.left;
                    extraBottom = oldBottom;
                    update = true;
                    split = true;
                }
                // A result with zero width or zero height is not written, so the stored rect then
                // stays as it was.
                if (update && (newLeft != newRight) && (newTop != newBottom)) {
                    dirtyRects[base] = (short) newLeft;
                    dirtyRects[base + 1] = (short) newTop;
                    dirtyRects[base + 2] = (short) newRight;
                    dirtyRects[base + 3] = (short) newBottom;

                    if (dirtyRects[base + 4] < layer) {
                        dirtyRects[base + 4] = layer;
                    }
                    if (dirtyRects[base + 5] < depth) {
                        dirtyRects[base + 5] = depth;
                    }
                }

                if (split && (extraLeft != extraRight) && (extraTop != extraBottom)) {
                    // The extra piece is added only while there is room for it.
                    if (dirtyRects[0] + 1 < 150) {
                        int extraBase = 1 + (dirtyRects[0] * 6);

                        dirtyRects[extraBase] = (short) extraLeft;
                        dirtyRects[extraBase + 1] = (short) extraTop;
                        dirtyRects[extraBase + 2] = (short) extraRight;
                        dirtyRects[extraBase + 3] = extraBottom;

                        // The extra piece takes the stored rect's layer and depth as just raised.
                        dirtyRects[extraBase + 4] = dirtyRects[base + 4];
                        dirtyRects[extraBase + 5] = dirtyRects[base + 5];
                        dirtyRects[0]++;
                    }
                }
            }
            i++;
        }

        // The new rect, possibly trimmed by the cases above, is stored at the end.
        if (!covered && (dirtyRects[0] < 150)) {
            int newBase = 1 + (dirtyRects[0] * 6);

            dirtyRects[newBase] = (short) rect.left;
            dirtyRects[newBase + 1] = (short)rect.top;
            dirtyRects[newBase + 2] = (short)rect.right;
            dirtyRects[newBase + 3] = (short)rect.bottom;

            dirtyRects[newBase + 4] = layer;
            dirtyRects[newBase + 5] = depth;
            dirtyRects[0]++;
        }
        repaintPending = true;
    }

	public static final void clearDirtyRects() {
        // Only the count is reset; old entries are overwritten when reused.
        dirtyRects[0] = 0;
    }

	/**
	 * True when dirty rect rectIndex must be redrawn over this sprite. The rect's recorded layer
	 * or depth must exceed the sprite's, and the sprite's bounds must overlap the rect. Example: a
	 * rect with layer 3 against a sprite with layer 2 passes the first test and then depends on
	 * the overlap.
	 */
	public static final boolean spriteOverlapsRect(Widget sprite, int rectIndex) {
		if (((dirtyRects[(((rectIndex * 6) + 1) + 4)] <= sprite.layer) && (dirtyRects[((rectIndex * 6) + 1) + 5] <= sprite.depth)) || (!sprite.bounds.overlaps(dirtyRects[(rectIndex * 6) + 1], dirtyRects[((rectIndex * 6) + 1) + 1],dirtyRects[((rectIndex * 6) + 1) + 2], dirtyRects[((rectIndex * 6) + 1) + 3]))) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Builds a new Rect from the four stored edges; the layer and depth are left out.
	 */
	public static final Rect getDirtyRect(int rectIndex) {
        return new Rect(dirtyRects[(rectIndex * 6) + 1],
                dirtyRects[((rectIndex * 6) + 1) + 1],
                dirtyRects[((rectIndex * 6) + 1) + 2],
                dirtyRects[((rectIndex * 6) + 1) + 3]);
    }

	public static final GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

	/**
	 * Cancels all timers, reseeds the random source and replaces every static sprite array, so
	 * sprites added before this point are dropped.
	 */
	public GameScreen() {
        Timers.cancelAll();
        RandomSource.reseed();

        sprites = new Widget[10][];
        layerSizes = new int[10];
        spriteIndex = new byte[10][];
        layerCounts = new int[10];

        int i = 0;
        do {
            if (i < 10) {
                sprites[i] = new Widget[60];
                spriteIndex[i] = new byte[60];
                layerCounts[i] = 0;
                i++;
            }
            else {
                break;
            }
        }
        while (true);

        // All layers start empty.
        i = 0;
        do {
            if (i < 10)
            {
                layerSizes[i] = 0;

                i++;
            }
            else {
                break;
            }
        }
        while (true);

        activeSprites = new Widget[40];
        activeCount = 0;

        focusLayer = -1;

        // The bar sits at y 286 with height 18, so it ends at 304, the bottom of the area that the
        // screen clear fills.
        hud = new StatusBar((short)0, (short)286,
                (short)240, (short)18,
                (byte)0);
        // Uses the same all-minus-one state that resetHud applies.
        hud.setState(-1, (byte)-1, -1, (byte)-1, -1, (byte)-1);

        repaintPending = false;
        // The bar is not drawn until something marks it dirty.
        hud.dirty = false;

        detectPlatform();
    }

	/**
	 * Reads microedition.platform, which may be null, and sets Config flags by prefix: one general
	 * flag, which waitFrame reads, and one flag per model prefix.
	 */
	public final void detectPlatform() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("Nokia")) {
			Config.nokiaPlatform = true;

			if (platform.startsWith("Nokia6131")) {
				Config.nokia6131 = true;
			}
			if (platform.startsWith("Nokia6233")) {
				Config.nokia6233 = true;
			}
			if (platform.startsWith("Nokia6288")) {
				Config.nokia6288 = true;
			}
			if (platform.startsWith("Nokia7390")) {
				Config.nokia7390 = true;
			}
		}
	}

	/**
	 * The sprite's index is its position in the active list.
	 */
	public static final void addSprite(Widget sprite) {
        activeSprites[activeCount] = sprite;
        sprite.setLayerPosition(activeCount,-1);
        activeCount++;
    }

	/**
	 * Needs at least one active sprite; the last one is repainted with 40 and then dropped.
	 */
	public static final void removeLastSprite() {
        activeSprites[activeCount - 1].repaint((byte) 40);

        activeSprites[activeCount - 1] = null;
        activeCount--;
    }

	/**
	 * Goes from the last sprite to the first, repainting each with 40 and clearing its slot.
	 */
	public static final void clearActiveSprites() {
        int i = activeCount;
        do {
            i--;
            if (i >= 0)
            {
                activeSprites[i].repaint((byte)40);
                activeSprites[i] = null;
            }
            else
            {
                break;
            }
        }
        while (true);
        activeCount = 0;
    }

	/**
	 * Repaints, releases and clears every slot from fromIndex up, then shortens the layer to
	 * fromIndex. spriteIndex and layerCounts are not changed here; releaseLayerSlots adjusts
	 * those.
	 */
	public static final void clearLayer(int fromIndex, int layer) {
        for (int i = fromIndex; i < layerSizes[layer]; i++)
        {
            if (sprites[layer][i] != null)
            {
                sprites[layer][i].repaint((byte)60);
                sprites[layer][i].release();
                sprites[layer][i] = null;
            }
        }
        layerSizes[layer] = fromIndex;
    }

	/**
	 * A null sprite or a layer already holding 60 sprites is ignored without any sign.
	 */
	public static final void addLayerSprite(int layer, Widget sprite) {
        if (sprite == null) {
            return;
        }
        if (layerSizes[layer] >= sprites[layer].length)
        {
            return;
        }
        sprites[layer][layerSizes[layer]] = sprite;
        sprite.setLayerPosition(layerSizes[layer],layer);
        layerSizes[layer]++;
    }

	/**
	 * Removes a sprite from its layer, or from the active list when its layer is negative. Later
	 * entries shift down one slot with their layerIndex, and every depth above the removed one
	 * drops by one so depths stay contiguous. Example: depths 0,1,2 with depth 1 removed become
	 * 0,1. No repaint is issued.
	 */
	public static final void removeSprite(Widget sprite) {
        Widget[] list;
        int count;
        if (sprite == null) {
            return;
        }
        byte anchor = sprite.depth;
        byte layer = sprite.layer;
        byte index = sprite.layerIndex;
        if (layer < 0)
        {
            list = activeSprites;
            count = activeCount;
        }
        else {
            list = sprites[layer];
            count = layerSizes[layer];
        }
        int i = 0;
        do {
            if (i < count)
            {
                if (list[i].depth > anchor)
                {
                    list[i].depth--;
                }
                if (i > index)
                {
                    list[i - 1] = list[i];
                    list[i - 1].layerIndex--;
                }

                i++;
            }
            else
            {
                break;
            }
        }
        while (true);
        // The shift leaves the old last slot duplicated, so it is cleared.
        list[count - 1] = null;

        if (layer < 0)
        {
            activeCount--;
        }
        else {
            unregisterLayerIndex(sprite);
            layerSizes[layer]--;
        }
    }

	/**
	 * Takes the slot named by oldSprite's layer and index, repaints and releases whatever occupies
	 * it, and installs newSprite there; copyAnchor carries the old depth across. This works only
	 * for layered sprites.
	 */
	public static final void replaceSprite(Widget oldSprite, Widget newSprite, boolean copyAnchor) {
		byte layer = oldSprite.layer;
		byte index = oldSprite.layerIndex;
		if (sprites[layer][index] != null)
		{
			sprites[layer][index].repaint((byte)40);
			sprites[layer][index].release();
		}
		sprites[layer][index] = newSprite;
		if (copyAnchor)
		{
			newSprite.depth = oldSprite.depth;
		}
		newSprite.setLayerPosition(index, layer);
	}

	/**
	 * Appends the sprite's layerIndex to its layer's index list and returns the new entry's
	 * position. Example: with 2 entries, it writes position 2, the count becomes 3, and it returns
	 * 2.
	 */
	public static final byte registerLayerIndex(Widget sprite) {
                spriteIndex[sprite.layer][layerCounts[sprite.layer]] = sprite.layerIndex;

		layerCounts[sprite.layer]++;

		return (byte) (layerCounts[sprite.layer] - 1);
	}

	public static final void unregisterLayerIndex(Widget sprite) {
		boolean found = false;
		byte layer = sprite.layer;
		byte index = sprite.layerIndex;
		// The count is decremented first, so the shift below reads j+1 up to the old last entry.
		layerCounts[layer]--;
		for (int i = 0; i < layerCounts[layer]; i++)
		{
			if (spriteIndex[layer][i] != index)
			{
				continue;
			}
			// Example: [4,7,9] without 7 gives count 2, a match at i=1, and the shift leaves
			// [4,9].
			for (int j = i; j < layerCounts[layer]; j++)
			{
				spriteIndex[layer][j] = spriteIndex[layer][j + 1];
			}

			found = true;

			break;
		}
		// The layerIndex was not listed, so the count goes back to its old value.
		if (!found)
		{
			layerCounts[layer]++;
		}
	}

	/**
	 * Drops count entries from the end of the layer's index list; a negative count is ignored.
	 */
	public static final void releaseLayerSlots(int layer, int count) {
		if (count < 0) {
			return;
		}
		layerCounts[layer] -= count;
	}

	/**
	 * Maps the id to a slot through SlotManager, returning null when there is none, and then
	 * follows that slot's index list.
	 */
	public static final Widget getSpriteAt(int animTypeId, int index) {
        int slot;
        if ((slot = SlotManager.findSlot(animTypeId)) < 0) {
            return null;
        }
        return sprites[slot][spriteIndex[slot][index]];
    }

	/**
	 * Empties the active list, clears all SlotManager slots and the Dispatcher state, and asks for
	 * a repaint.
	 */
	public static final void resetAll() {
        clearActiveSprites();
        SlotManager.clearAll();

        resetFocus();
        repaintPending = true;

        inputLocked = false;
    }

	public static final void resetFocus() {
        Dispatcher.clear();

        focusLayer = -1;
    }

	public static final void resetHud() {
        hud.setState(-1, (byte)-1, -1, (byte)-1, -1, (byte)-1);
    }

	/**
	 * First binds the HUD commands, then handles events until nextEvent returns -1. For each event
	 * the listeners are copied into an array before any update runs, so this round calls the
	 * listeners present at that moment; null entries are skipped.
	 */
	public final synchronized void processMessages() {

        sendHudState();
        do {
            byte eventId;
            if ((eventId = (byte) Dispatcher.nextEvent()) != -1) {
                Widget[] listeners = new Widget[Dispatcher.listenerCounts[eventId]];
                for (int i = 0; i < Dispatcher.listenerCounts[eventId]; i++)
                {
                    listeners[i] = Dispatcher.getListener(eventId, i);
                }
                int i = 0;
                do {
                    if (i < listeners.length)
                    {
                        if (listeners[i] != null)
                        {
                            listeners[i].update(eventId);
                        }

                        i++;
                    }
                    else
                    {
                        break;
                    }
                }
                while (true);
            }
            else
            {
                break;
            }
        }
        while (true);
    }

	/**
	 * Ids 16, 17 and 18 are the actions that mapKeyToAction gives for codes -6, -7 and -5, so
	 * these keys trigger the bar's commands.
	 */
	public static final void sendHudState() {
        Dispatcher.setKeyCommand(17, hud.rightCommand);
        Dispatcher.setKeyCommand(16, hud.leftCommand);
        Dispatcher.setKeyCommand(18, hud.fireCommand);
    }

	/**
	 * With the general platform flag set, it first sleeps time ms. It then yields until time ms
	 * have passed since startTime. Example: startTime 1000 and time 50 yields until the clock
	 * reads 1050. When the clock is not past startTime, the loop ends at once.
	 */
	public static final void waitFrame(long time) {
		if (Config.nokiaPlatform) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (System.currentTimeMillis() - startTime > 0L && System.currentTimeMillis() - startTime < time) {
			Thread.yield();
		}
	}

	/**
	 * The middle text is set to -1, and the middle command reuses leftCommand.
	 */
	public final void updateHud(int leftTextId, byte leftCommand, int rightTextId, byte rightCommand)
	{
            hud.setState(leftTextId, leftCommand, -1, leftCommand, rightTextId, rightCommand);
	}

	public static final void setInputLocked(boolean locked) {
		inputLocked = locked;
		// The bar's labels are hidden while input is locked.
		hud.setLabelsVisible(!locked);
	}

	/**
	 * Draws only when something is pending. The flag is cleared before the paused check, so a
	 * request made while paused is dropped. Order: optional white fill, then the active list if
	 * focusLayer is 9999, then each slot in turn with the active list after the focus slot, then
	 * the active list if focusLayer is -1, and last the HUD if dirty. After painting, the dirty
	 * rects are cleared.
	 */
	public final synchronized void paint(Graphics graphics)
	{
		int i;
		int j;
		if (!repaintPending)
		{
			return;
		}
		repaintPending = false;
		if (paused)
		{
			return;
		}
		if (clearScreen)
		{
			// 16777215 is 0xFFFFFF, which is white.
			graphics.setColor(16777215);

			graphics.setClip(0, 0, 240, 304);
			graphics.fillRect(0, 0, 240, 304);

			clearScreen = false;
		}
		if ((focusLayer == 9999) && (activeCount > 0))
		{
			i = 0;
			do {
				if (i < activeCount)
				{
					// A dirty sprite is drawn whole and marked clean; a clean one is redrawn only
					// inside each dirty rect that spriteOverlapsRect selects.
					if (activeSprites[i].dirty)
					{
						activeSprites[i].paint(graphics, activeSprites[i].bounds);
						activeSprites[i].dirty = false;
					}
					else
					{
						j = 0;
						do {
							if (j < dirtyRects[0])
							{
								if (spriteOverlapsRect(activeSprites[i], j))
								{
									activeSprites[i].paint(graphics, getDirtyRect(j));
								}

								j++;
							}
							else
							{
								break;
							}
						}
						while (true);
					}

					i++;
				}
				else
				{
					break;
				}
			}
			while (true);
		}
		i = 0;
		do {
			if (i < SlotManager.slotCount)
			{
				if (SlotManager.isUnpaused(i))
				{
					// Depths are visited from layerSizes[i]-1 down to 0, so lower depths are drawn
					// later and end up on top. A sprite whose depth falls outside that range is
					// not drawn.
					j = layerSizes[i];
					do {
						j--;
						if (j >= 0)
						{
							for (int k = 0; k < layerSizes[i]; k++)
							{
								if ((sprites[i][k] == null) || (sprites[i][k].depth != j))
								{
									continue;
								}
								if (sprites[i][k].dirty)
								{
									sprites[i][k].paint(graphics, sprites[i][k].bounds);
									sprites[i][k].dirty = false;
								}
								else
								{
									for (int m = 0; m < dirtyRects[0]; m++)
									{
										if (spriteOverlapsRect(sprites[i][k], m))
										{
											sprites[i][k].paint(graphics, getDirtyRect(m));
										}
									}
								}
							}
						}
						else
						{
							break;
						}
					}
					while (true);
				}
				// The active list is drawn over this slot's layer and under every later slot.
				if (focusLayer == i)
				{
					j = 0;
					do {
						if (j < activeCount)
						{
							if (activeSprites[j].dirty)
							{
								activeSprites[j].paint(graphics, activeSprites[j].bounds);
								activeSprites[j].dirty = false;
							}
							else
							{
								for (int m = 0; m < dirtyRects[0]; m++)
								{
									if (spriteOverlapsRect(activeSprites[j], m))
									{
										activeSprites[j].paint(graphics, getDirtyRect(m));
									}
								}
							}

							j++;
						}
						else
						{
							break;
						}
					}
					while (true);
				}

				i++;
			}
			else
			{
				break;
			}
		}
		while (true);

		if ((focusLayer == -1) && (activeCount > 0))
		{
			i = 0;
			do {
				if (i < activeCount)
				{
					if (activeSprites[i].dirty)
					{
						activeSprites[i].paint(graphics, activeSprites[i].bounds);
						activeSprites[i].dirty = false;
					}
					else
					{
						j = 0;
						do {
							if (j < dirtyRects[0])
							{
								if (spriteOverlapsRect(activeSprites[i], j))
								{
									activeSprites[i].paint(graphics, getDirtyRect(j));
								}

								j++;
							}
							else
							{
								break;
							}
						}
						while (true);
					}

					i++;
				}
				else
				{
					break;
				}
			}
			while (true);
		}
		if (hud.dirty)
		{
			hud.paint(graphics, hud.bounds);
		}
		clearDirtyRects();

		repaintPending = false;
	}

	/**
	 * Marks every sprite in the active slots and in the active list for a full redraw; each slot
	 * needs non-null entries up to layerSizes.
	 */
	public final void markAllDirty()
	{
		for (int i = 0; i < SlotManager.slotCount; i++)
		{
			for (int j = 0; j < layerSizes[i]; j++)
			{
				sprites[i][j].dirty = true;
			}
		}
		for (int i = 0; i < activeCount; i++)
		{
			activeSprites[i].dirty = true;
		}

		repaintPending = true;
	}

	protected final void sizeChanged(int w, int h)
	{
		// After a resize, the whole screen is cleared and every sprite is redrawn.
		markAllDirty();
		clearScreen = true;
	}

	/**
	 * If a sound is playing, it stops it. The id is kept, with loopCount -1, only when it loops
	 * forever or the game loop is in mode 5; otherwise currentId becomes -1 and loopCount 0. It
	 * then records the time, saves the paused-timer mask and calls Timers.pauseTimer with -1000.
	 */
	public final void hideNotify()
	{
            int resumeLoop = 0;
            hidden = true;

            if (SoundPlayer.currentId != -1)
            {
                    int resumeId = -1;
                    if ((SoundPlayer.loopCount == -1) || (CMIDlet.gameLoop.mode == 5))
                    {
                            resumeLoop = -1;
                            resumeId = SoundPlayer.currentId;
                    }
                    SoundPlayer.stopSound();
                    SoundPlayer.currentId = resumeId;
                    SoundPlayer.loopCount = resumeLoop;
            }
            pauseTime = System.currentTimeMillis();

            savedPausedTimers = Timers.getPausedMask();
            Timers.pauseTimer(-1000);
	}

	/**
	 * The first call only clears hidden, and a call while not hidden does nothing. Otherwise the
	 * hidden time goes to Timers.pendingOffset: hidden at 5000 and shown at 8000 gives 3000. With
	 * no menu open, it sets the pause-menu flag, or failing that the interruption flag, and posts
	 * 85. Timers 0 to 19 whose bit was clear before hiding are resumed, and everything is marked
	 * for redraw.
	 */
	public final void showNotify() {
        if (firstShow) {
            firstShow = false;
            hidden = false;
        } else {
            if (!hidden) return;
            if (pauseTime != 0L) {
                pauseTime = System.currentTimeMillis() - pauseTime;
            }
            if (pauseTime > 0L) {
                Timers.pendingOffset = pauseTime;
            }
            pauseTime = 0L;
            if (!Config.menuOpen) {
                if (CMIDlet.gameLoop.canPause()) {
                    Config.pauseMenuPending = true;
                    Dispatcher.post(85);
                } else if (CMIDlet.gameLoop.isInterruptible()) {
                    Config.interruptionScreenPending = true;
                    Dispatcher.post(85);
                }
            }
            for (int i = 0; i < 20; i++) {
                if ((savedPausedTimers & 1 << i) == 0) {
                    Timers.resumeTimer(i);
                }
            }

            markAllDirty();

            hidden = false;
        }
    }

	/**
	 * Ignored while input is locked or while a previous key is still marked handled, and for codes
	 * in Tables.ignoredKeys. A mapped key sets keyHandled and posts 44; pound also posts 68, and
	 * star pauses the game when pausing is allowed.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (!inputLocked && !keyHandled)
		{
			for (int i = 0; i < Tables.ignoredKeys.length; i++)
			{
				if (keyCode == Tables.ignoredKeys[i])
				{
					return;
				}
			}
			int action = mapKeyToAction(keyCode);
			Dispatcher.post(action);
			if (action != -1)
			{
				keyHandled = true;
				Dispatcher.post(44);
				if (keyCode == Canvas.KEY_POUND)
				{
					Dispatcher.post(68);
				}
				if ((keyCode == Canvas.KEY_STAR) && CMIDlet.gameLoop.canPause())
				{
					CMIDlet.gameLoop.pauseGame();
				}
			}
		}
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
	}

	/**
	 * Negative codes and 0 map to fixed ids, pound maps to 11 and star to 10. When digit
	 * navigation is on, keys 2, 4, 5, 6 and 8 take the ids of -1, -3, -5, -4 and -2. Any other
	 * digit gives its value (for example KEY_NUM7 gives 55-48=7), and every other code gives -1.
	 */
	public static final int mapKeyToAction(int keyCode) {
                switch (keyCode)
		{
			case -9: return 20;
			case -7: return 17;
			case -6: return 16;
			case -5: return 18;
			case -4: return 15;
			case -3: return 14;
			case -2: return 13;
			case -1: return 12;
			case 0: return 19;
			case Canvas.KEY_POUND: return 11;
			case Canvas.KEY_STAR: return 10;
			default:
				if (CMIDlet.gameLoop.digitKeysNavigate()) switch (keyCode)
				{
					case Canvas.KEY_NUM2: return 12;
					case Canvas.KEY_NUM4: return 14;
					case Canvas.KEY_NUM5: return 18;
					case Canvas.KEY_NUM6: return 15;
					case Canvas.KEY_NUM8: return 13;
				}
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
					return keyCode - Canvas.KEY_NUM0;
				}
				return -1;
		}
	}

	static {
		focusLayer = -1;
		// Starts hidden until the first showNotify.
		hidden = true;
		repaintPending = false;
		paused = false;
		firstShow = true;
		// 901 shorts hold the count plus 150 rects of 6 values each, matching the cap of 150 in
		// addDirtyRect.
		dirtyRects = new short[901];
		dirtyFull = false;
		inputLocked = false;
		keyHandled = false;
		clearScreen = false;
	}
}
