/*
 * Runs up to ten timed animation slots and holds the per-type frame and finish handlers that drive
 * menus, dialogs and game screens. Each slot is a sequence of frames, and each frame's records are
 * rebuilt into screen widgets. addSlot claims the first free index, arms a timer tagged 50 plus
 * that index and draws the start frame. updateSlots polls the timers; advanceSlot then steps or
 * loops the frame or calls onSlotFinished, and refreshSlot rebuilds the widgets and calls
 * dispatchFrame. Per-slot state lives in parallel arrays and short bitmasks that removeSlot
 * compacts together, and the component lists describe only the slot refreshed last.
 */
import java.util.Vector;


/**
 * Slot scheduling system for animations and timed events.
 * Each slot represents an active animation that steps through its frames,
 * driven by a timer of its own. Frame-specific actions are dispatched via
 * dispatchFrame(), completion actions via onSlotFinished().
 */
public final class SlotManager
{
    /**
     * Shared controller set by setup; the handlers read its mode, wrapped flag and palette index
     * and ask it for state changes.
     */
    public static GameController controller;

    /**
     * Per-slot state arrays (indexed by slot number 0-9).
     */
    public static short[] slotCurrentFrames;   // current frame of each slot
    /**
     * Filled from ResourceLoader.getFrameCount when the slot is added; a count of one or less
     * means addSlot arms no timer, so such a slot never advances on its own.
     */
    public static short[] slotFrameCounts;   // total frames for each slot
    /**
     * Set back to -10 as soon as the timer fires, so a slot whose next frame has no positive
     * duration stays on that frame until a caller moves it.
     */
    public static byte[] slotHandles; // timer handles (from Timers)
    /**
     * advanceSlot copies this value into the current frame when the frame runs past either end;
     * only addLoopingSlot sets it, and every other add leaves -10.
     */
    public static short[] slotResets;   // frame to continue from at the end (-10: finish instead)
    /**
     * findSlot searches this array, so the type ID also serves as the public key for a slot.
     */
    public static byte[] slotTypes;   // animation type ID (-10: free)
    public static short[] slotOffsetsX;  // X position offset
    public static short[] slotOffsetsY;  // Y position offset
    /**
     * addSlot sets 1; advanceSlot adds or subtracts it according to the reverse bit.
     */
    public static byte[] slotSteps;   // frame increment per tick

    /**
     * Bitmasks for slot state flags.
     */
    public static short reverseMask;   // bit n = slot n plays in reverse
    /**
     * setDone pauses a slot's timer when it sets this bit, so a done slot stays on its current
     * frame until setDone(slot, false) resumes it.
     */
    public static short doneMask;      // bit n = slot n is done
    public static short pausedMask;    // bit n = slot n is paused
    /**
     * Input stays locked while any slot with this bit is not done; setDone, removeLast, removeSlot
     * and onSlotFinished each recompute that.
     */
    public static short blockMask;     // bit n = slot n blocks input
    public static short finishedMask;     // bit n = slot n has finished its sequence
    /**
     * Set by addSlot, cleared by removeLast and clearAll, and shifted with the other masks by
     * removeSlot.
     */
    public static short activeMask;    // bit n = slot n is active
    public static short pendingMask;   // bit n = slot n has a pending timer
    /**
     * Shifted by removeSlot together with the other masks.
     */
    public static short spareMask;

    /**
     * Layer indices of the components built for the slot being refreshed,
     * one list per component kind; element 0 holds the count.
     * Kind 5: text, kind 3: sprite, kind 4: color bar, kind 2: number field (NameEditor).
     */
    private static byte[] textLayers;
    private static byte[] spriteLayers;
    private static byte[] barLayers;
    private static byte[] editorLayers;

    /**
     * Number of occupied slots. removeSlot shifts the later slots down and removeLast frees only
     * the top ones, so the occupied indices stay 0 to slotCount - 1, which every loop bounded by
     * slotCount relies on.
     */
    public static int slotCount;
    /**
     * Bit n is set for each occupied slot while refreshSlot rebuilds a frame and runs its handler,
     * then cleared; removeSlot compacts it like the other masks.
     */
    public static int flagMask = 0;

    /**
     * Initializes the slot manager with a game controller reference.
     */
    public static final void setup(GameController gameLoop)
    {
        controller = gameLoop;
        slotCurrentFrames = new short[10];
        slotFrameCounts = new short[10];
        slotHandles = new byte[10];
        slotResets = new short[10];
        slotTypes = new byte[10];
        slotOffsetsX = new short[10];
        slotOffsetsY = new short[10];
        slotSteps = new byte[10];

        // Sixty-one entries hold the count in element 0 plus up to sixty layer indices, which
        // matches the sixty-widget array that removeSlot gives each slot.
        textLayers = new byte[61];
        spriteLayers = new byte[61];
        barLayers = new byte[61];
        editorLayers = new byte[61];
        // Initialize lists with count=0
        textLayers[0] = 0;
        spriteLayers[0] = 0;
        barLayers[0] = 0;
        editorLayers[0] = 0;

        reverseMask = 0;
        doneMask = 0;
        pausedMask = 0;
        blockMask = 0;
        finishedMask = 0;
        activeMask = 0;
        pendingMask = 0;

        // Initialize all slots to free state
        for (int i = 0; i < 10; i++)
        {
            slotTypes[i] = -10;  // slot free marker
            slotHandles[i] = -10;
        }
        slotCount = 0;
    }

    /**
     * Adds a slot starting at frame 0.
     */
    public static final int addSlotDefault(byte animTypeId, boolean reverse, boolean blockInput)
    {
        // Starts at frame 0 with the chosen direction and input blocking, and returns addSlot's
        // index or -1 when all ten slots are taken.
        return addSlot(animTypeId, 0, reverse, blockInput);
    }

    /**
     * Adds a slot starting at a specific frame offset.
     */
    public static final int addSlotAt(byte animTypeId, int startFrame)
    {
        // Forward play with no input lock, starting at the given frame.
        return addSlot(animTypeId, startFrame, false, false);
    }

    /**
     * Adds a slot with all parameters cleared.
     */
    public static final int addSlotSimple(byte animTypeId)
    {
        return addSlot(animTypeId, 0, false, false);
    }

    /**
     * Adds a slot and immediately sets its reset value.
     * Returns the slot index.
     */
    public static final int addLoopingSlot(byte animTypeId, int startFrame, int loopFrame, boolean blockInput)
    {
        // The reset frame is written after addSlot has already drawn the start frame, which is
        // harmless because only advanceSlot reads it. With loopFrame 0 and eight frames the slot
        // shows 0 to 7, then 0 again, and never reaches onSlotFinished.
        int slot = addSlot(animTypeId, startFrame, false, blockInput);
        slotResets[slot] = (short)loopFrame;
        return slot;
    }

    /**
     * Adds a slot and returns its index.
     */
    public static final int addSlotAt(byte animTypeId, int startFrame, boolean blockInput)
    {
        int slot;
        return slot = addSlot(animTypeId, startFrame, false, blockInput);
    }

    /**
     * Adds a slot to the first available free position.
     *
     * @return Slot index used, or -1 if all 10 slots are occupied.
     */
    public static final int addSlot(byte animTypeId, int startFrame, boolean reverse, boolean blockInput)
    {
        // Scan for a free slot
        int i;
        // Takes the lowest index whose type is -10. Because occupied slots are kept contiguous,
        // that index equals slotCount whenever the table is not full.
        for (i = 0; i < 10
                && slotTypes[i] != -10; i++)
        {
        }
        if (i >= 10)
        {
            return -1;
        }

        // Every per-slot field is rewritten because the index may still hold values from a removed
        // slot.
        slotSteps[i] = 1;
        slotTypes[i] = animTypeId;
        slotFrameCounts[i] = (short)ResourceLoader.getFrameCount(animTypeId);
        slotCurrentFrames[i] = (short)startFrame;
        // A reset of -10 makes running past either end finish the slot; addLoopingSlot overwrites
        // it afterwards.
        slotResets[i] = -10;
        slotOffsetsX[i] = 0;
        slotOffsetsY[i] = 0;

        // Forward/reverse bit
        if (!reverse)
        {
            reverseMask &= ~(1 << i);
        }
        else
        {
            reverseMask |= 1 << i;
        }

        // A reused index starts neither done nor finished, whatever its previous slot left behind.
        doneMask &= ~(1 << i);
        finishedMask &= ~(1 << i);
        activeMask |= 1 << i;

        // Set up timer or block input
        if (slotFrameCounts[i] > 1)
        {
            // Only animations with more than one frame get an input lock or a timer; a single
            // frame is drawn once and then left in place.
            if (blockInput)
            {
                blockMask |= 1 << i;
                GameScreen.setInputLocked(true);
            }
            else
            {
                blockMask &= ~(1 << i);
            }

            short duration;
            // Uses the duration of the start frame, not frame 0. A zero or negative result means
            // the slot waits on this frame with no timer; the short cast turns raw values of
            // 0x8000 and above negative.
            if ((duration = frameDuration(i, startFrame)) > 0)
            {
                // The tag 50 plus the slot index lets updateSlots match this timer through
                // Dispatcher.isPressed; removeSlot retags shifted timers to keep that pairing.
                slotHandles[i] = (byte)Timers.start(duration, 50 + i, false);
                Timers.resumeTimer(slotHandles[i]);
                pendingMask |= 1 << i;
            }
            else
            {
                slotHandles[i] = -10;
            }
        }
        else
        {
            slotHandles[i] = -10;
        }

        // Counted before the refresh, so the flag loop in refreshSlot and the frame handler
        // already see the new slot.
        slotCount++;
        // Draws the start frame at once and runs its handler, which may set done or add and remove
        // other slots before addSlot returns; the returned index is the one claimed above even if
        // a handler has since shifted the slot.
        refreshSlot(i, slotCurrentFrames[i]);
        return i;
    }

    /**
     * Sets the paused state for a slot and repaints affected widgets.
     */
    public static final void setPaused(int animTypeId, boolean paused)
    {
        // Looks the slot up by type. A type that is absent is ignored, and a state that does not
        // change returns without repainting.
        int slot;
        if ((slot = findSlot(animTypeId)) == -10)
        {
            return;
        }
        if (paused == ((pausedMask & 1 << slot) != 0))
        {
            return;
        }
        if (paused)
        {
            pausedMask |= 1 << slot;
        }
        else
        {
            pausedMask &= ~(1 << slot);
        }
        // Repaints every widget in the slot's layer. setPaused touches no timer, so handlers pair
        // it with setDone when the slot must also stop stepping.
        for (int j = 0; j < GameScreen.layerSizes[slot]; j++)
        {
            GameScreen.sprites[slot][j].repaint((byte)40);
        }
    }

    /**
     * Returns true if the slot is not paused.
     */
    public static final boolean isUnpaused(int slot)
    {
        // Reads the pause bit of an index, not a type.
        if ((pausedMask & (1 << slot)) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears the done flag for a slot.
     */
    public static final void setDone(int slot, boolean done)
    {
        // A negative slot, such as the -10 from findSlot, is ignored, so callers may pass
        // findSlot's result straight in.
        if (slot < 0)
        {
            return;
        }
        if (done)
        {
            doneMask |= (1 << slot);
            // Pauses the timer only when the slot could own one: more than one frame, a positive
            // frame-0 duration and a live handle. The frame-0 duration is tested even when the
            // slot sits on a later frame.
            if (slotFrameCounts[slot] > 1 && frameDuration(slot, 0) > 0
                    && slotHandles[slot] >= 0)
            {
                Timers.pauseTimer(slotHandles[slot]);
                pendingMask &= ~(1 << slot);
            }
            // Check if all blocking slots are done
            short remaining = (short)(blockMask & ~(1 << slot));
            for (int j = 0; j < slotCount; j++)
            {
                if (j != slot && (doneMask & (1 << j)) != 0)
                {
                    remaining &= ~(1 << j);
                }
            }
            if (remaining == 0)
            {
                GameScreen.setInputLocked(false);
            }
            return;
        }

        // Clear done flag
        doneMask &= ~(1 << slot);
        // Clearing done resumes the timer and then resets it, so a fresh period starts, and it
        // locks input again when the slot blocks, mirroring the done branch.
        if (slotFrameCounts[slot] > 1)
        {
            if (frameDuration(slot, 0) > 0
                    && slotHandles[slot] >= 0)
            {
                Timers.resumeTimer(slotHandles[slot]);
                Timers.reset(slotHandles[slot]);
                pendingMask |= (1 << slot);
            }
            if ((blockMask & (1 << slot)) != 0)
            {
                GameScreen.setInputLocked(true);
            }
        }
    }

    /**
     * Sets or clears the reverse flag for a slot.
     */
    public static final void setReversed(int slot, boolean reversed)
    {
        if (slot < 0)
        {
            return;
        }
        // Only flips the bit. The frame now shown is kept, and the new direction applies from the
        // next advanceSlot step.
        if (!reversed)
        {
            reverseMask &= ~(1 << slot);
        }
        else
        {
            reverseMask |= (1 << slot);
        }
    }

    /**
     * Returns true if the slot is playing forward (reverse bit is not set).
     */
    public static final boolean isForward(int slot)
    {
        if ((reverseMask & 1 << slot) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the text component at the given index of the slot.
     */
    private static final ScrollingText textAt(int slot, int idx)
    {
        // idx counts text components in record order, and element 0 of the list holds the count,
        // hence idx + 1. The list belongs to the slot refreshed last, so passing a different slot
        // pairs its layer with these indices.
        return (ScrollingText)GameScreen.sprites[slot][textLayers[idx + 1]];
    }

    /**
     * Returns the color bar component at the given index of the slot.
     */
    private static final ColorBar barAt(int slot, int idx)
    {
        // Same lookup through the list of color bars.
        return (ColorBar)GameScreen.sprites[slot][barLayers[idx + 1]];
    }

    /**
     * Returns the sprite component at the given index of the slot.
     */
    private static final Sprite spriteAt(int slot, int idx)
    {
        // Same lookup through the list of sprites.
        return (Sprite)GameScreen.sprites[slot][spriteLayers[idx + 1]];
    }

    /**
     * Refreshes the visual components for a slot at given frame.
     * Rebuilds components from animation sequence data.
     */
    public static final void refreshSlot(int slot, int frame)
    {
        // Reset all list counts to 0
        textLayers[0] = 0;
        // Emptying the lists means afterwards they describe only the frame built here; whatever
        // another slot left in them is lost.
        spriteLayers[0] = 0;
        barLayers[0] = 0;
        editorLayers[0] = 0;

        // Flags every occupied slot for the whole rebuild and handler call; the loop at the end
        // clears the flags again.
        for (int k = 0; k < slotCount; k++)
        {
            setFlag(k);
        }

        // One record per component of this frame; k below ends equal to this count.
        int count = ResourceLoader.getRecordCount(slotTypes[slot], frame);
        int k;
        for (k = 0; k < count; k++)
        {
            int[] arr = ResourceLoader.readSequenceRecord(slotTypes[slot], frame, k);
            Widget widget;
            // Widgets below the current layer size are reused when the record's kind matches, so
            // changing frames updates them in place instead of recreating them.
            if (k < GameScreen.layerSizes[slot])
            {
                Widget existing;
                if ((existing = GameScreen.sprites[slot][k]).kind == ResourceLoader.toWidgetKind(arr[0]))
                {
                    existing.repaint((byte)60);
                    // The slot offset is applied through moveBy after updateObject on every
                    // rebuild, and only when one of its two parts is not zero.
                    ResourceLoader.updateObject(existing, arr);
                    widget = existing;
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                    {
                        widget.moveBy(getOffsetX(slot), getOffsetY(slot));
                    }
                    widget.visible = true;
                    widget.repaint((byte)40);
                }
                else
                {
                    // A kind mismatch builds a new widget and swaps it into the same layer
                    // position in place of the old one.
                    widget = ResourceLoader.createObject(arr);
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                    {
                        widget.moveBy(getOffsetX(slot), getOffsetY(slot));
                    }
                    GameScreen.replaceSprite(existing, widget, false);
                }
            }
            else
            {
                // Records beyond the current layer size append new widgets to the slot's layer.
                widget = ResourceLoader.createObject(arr);
                if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                {
                    widget.moveBy(getOffsetX(slot), getOffsetY(slot));
                }
                GameScreen.addLayerSprite(slot, widget);
            }

            // Record the component's layer index by kind
            switch (widget.kind)
            {
                // The pre-increment bumps the count first, so the first index of a kind lands in
                // element 1. Example: after two sprites, spriteLayers starts {2, a, b}. Widgets of
                // any other kind are kept in the layer but listed nowhere.
                case 2:
                    editorLayers[++editorLayers[0]] = widget.layerIndex;
                    break;
                case 3:
                    spriteLayers[++spriteLayers[0]] = widget.layerIndex;
                    break;
                case 4:
                    barLayers[++barLayers[0]] = widget.layerIndex;
                    break;
                case 5:
                    textLayers[++textLayers[0]] = widget.layerIndex;
                    break;
                default:
                    break;
            }
        }

        // Remove extra components beyond the new sequence count
        GameScreen.clearLayer(k, slot);
        // clearLayer above receives k, which equals the record count here, so it drops widgets
        // left from a longer earlier frame before the layer slots are released.
        GameScreen.releaseLayerSlots(slot, GameScreen.layerCounts[slot]);

        // The handler runs after every widget exists and the lists are filled. A handler that
        // adds, removes or refreshes a slot overwrites these lists for the rest of its own code.
        dispatchFrame(slot, frame);

        // Clear all flags
        for (int j = 0; j < slotCount; j++)
        {
            // Clears the flags set at the start, for every occupied slot.
            clearFlag(j);
        }
    }

    /**
     * Finds the array index of a slot by its type ID.
     *
     * @return Index (0-9) if found, or -10 if not found.
     */
    public static final int findSlot(int animTypeId)
    {
        // Scans from index 9 down, so if two slots share a type the higher index wins. Since -10
        // also marks a free slot, a lookup of type -10 would return a free index.
        int i = 10;
        while (--i >= 0)
        {
            if (slotTypes[i] == animTypeId)
            {
                return i;
            }
        }
        return -10;
    }

    /**
     * Returns X offset for a slot.
     */
    public static final int getOffsetX(int slot)
    {
        // Negative slots give a zero offset, so findSlot's -10 can be passed in.
        if (slot < 0)
        {
            return 0;
        }
        return slotOffsetsX[slot];
    }

    /**
     * Returns Y offset for a slot.
     */
    public static final int getOffsetY(int slot)
    {
        if (slot < 0)
        {
            return 0;
        }
        return slotOffsetsY[slot];
    }

    /**
     * Reads the frame timer duration for a slot sequence.
     */
    public static final short frameDuration(int slot, int frame)
    {
        // Each frame's duration is two bytes, low byte first. Example: bytes {0x2C, 0x01} give
        // 0x012C = 300. Masking each byte with 0xFF stops sign extension before the shift.
        byte typeId = slotTypes[slot];
        return (short)((ResourceLoader.frameDurations[typeId][frame][1] & 0xFF) << 8
                | ResourceLoader.frameDurations[typeId][frame][0] & 0xFF);
    }

    /**
     * Returns the current frame value for an animation by type lookup.
     */
    public static final short getCurrentFrame(int animTypeId)
    {
        // The type must be present, since findSlot's -10 is used as an index without a check.
        int idx = findSlot(animTypeId);
        return slotCurrentFrames[idx];
    }

    /**
     * Tick all active slots - advance frames and handle timer expiry.
     */
    public static final void updateSlots()
    {
        // For each active slot: check if its timer has fired
        for (int slot = 0; slot < slotCount; slot++)
        {
            if (slot < 0)
            {
                continue;
            }
            // Skip slots that are done
            if ((doneMask & (1 << slot)) != 0)
            {
                continue;
            }
            // Skip slots with no pending timer
            if (slotHandles[slot] == -10)
            {
                continue;
            }

            // Check if timer has expired
            if (Dispatcher.isPressed(Timers.getTag(slotHandles[slot])))
            {
                // The timer's tag is passed to Dispatcher.isPressed; once it reports fired, the
                // handle is dropped at once, so a frame with no positive duration leaves the slot
                // without a timer.
                slotHandles[slot] = -10;  // clear timer handle
                // -10 means onSlotFinished already ran; then nothing is rearmed or redrawn here,
                // whatever the handler did. Handlers may also remove slots, shifting indices while
                // this loop still runs up to slotCount.
                if (advanceSlot(slot) != -10)
                {
                    // Re-arm blocking if needed
                    if ((blockMask & (1 << slot)) != 0)
                    {
                        // A blocking slot locks input again each time it steps, in case a setDone
                        // elsewhere had unlocked it.
                        GameScreen.setInputLocked(true);
                    }
                    // Start next timer period
                    short duration;
                    // The next period uses the duration of the frame just reached, not of the
                    // frame that ended.
                    if ((duration = frameDuration(slot, slotCurrentFrames[slot])) > 0)
                    {
                        slotHandles[slot] = (byte)Timers.start(duration, 50 + slot, false);
                        Timers.resumeTimer(slotHandles[slot]);
                        pendingMask |= (1 << slot);
                    }
                    else
                    {
                        slotHandles[slot] = -10;
                        pendingMask &= ~(1 << slot);
                    }
                    // Update visuals
                    refreshSlot(slot, slotCurrentFrames[slot]);
                }
            }
        }
    }

    /**
     * Advances a slot's frame by direction and step.
     *
     * @return 0 if still active, -10 if finished.
     */
    public static final int advanceSlot(int slot)
    {
        // Step the frame position
        if ((reverseMask & (1 << slot)) == 0)
        {
            // Steps by slotSteps in the direction given by the reverse bit.
            slotCurrentFrames[slot] = (short)(slotCurrentFrames[slot] + slotSteps[slot]);
        }
        else
        {
            slotCurrentFrames[slot] = (short)(slotCurrentFrames[slot] - slotSteps[slot]);
        }

        // Handle looping or completion
        if (slotCurrentFrames[slot] >= slotFrameCounts[slot] || slotCurrentFrames[slot] < 0)
        {
            // Past either end, a reset of -10 finishes the slot and any other value jumps there.
            // Example: eight frames, step 1, forward from 7 gives 8; with reset 0 frame 0 shows
            // next, with -10 onSlotFinished runs and the frame stays 8. Going back from 0 gives -1
            // and is handled the same way.
            if (slotResets[slot] == -10)
            {
                // No reset value - dispatch completion event
                onSlotFinished(slotTypes[slot], slotCurrentFrames[slot]);
                return -10;
            }
            slotCurrentFrames[slot] = slotResets[slot];
        }
        return 0;
    }

    /**
     * Clears all slots and resets all state.
     */
    public static final void clearAll()
    {
        // Nothing to do with no slots; the HUD labels are then left as they are.
        if (slotCount <= 0)
        {
            return;
        }

        // Free all components
        for (int slot = 0; slot < slotCount; slot++)
        {
            // Releases and nulls every widget of every occupied slot before the layer bookkeeping
            // is released.
            for (int j = 0; j < GameScreen.layerSizes[slot]; j++)
            {
                GameScreen.sprites[slot][j].release();
                GameScreen.sprites[slot][j] = null;
            }
            GameScreen.layerSizes[slot] = 0;
        }
        for (int slot = 0; slot < slotCount; slot++)
        {
            GameScreen.releaseLayerSlots(slot, GameScreen.layerCounts[slot]);
        }
        // Mark all slots as free
        for (int slot = 0; slot < 10; slot++)
        {
            // All ten indices are marked free, not only those below slotCount.
            slotTypes[slot] = -10;
        }
        // Cancel all pending timers
        for (int slot = 0; slot < slotCount; slot++)
        {
            // Runs while slotCount still holds the old count, which is why slotCount is zeroed
            // only afterwards.
            if (slotHandles[slot] >= 0)
            {
                Timers.cancel(slotHandles[slot]);
                slotHandles[slot] = -10;
            }
        }

        // reverseMask is not cleared here; addSlot rewrites a slot's reverse bit whenever it
        // claims the index.
        slotCount = 0;
        pausedMask = 0;
        blockMask = 0;
        doneMask = 0;
        finishedMask = 0;
        activeMask = 0;
        pendingMask = 0;
        for (int slot = 0; slot < slotOffsetsX.length; slot++)
        {
            slotOffsetsX[slot] = 0;
            slotOffsetsY[slot] = 0;
        }
        GameScreen.hud.setLabelsVisible(true);
    }

    /**
     * Removes the last N slots.
     */
    public static final void removeLast(int count)
    {
        // Zero removes nothing.
        if (count == 0)
        {
            return;
        }
        // Removing all slots or more falls back to clearAll, which also zeroes every offset and
        // shows the HUD labels.
        if (count >= slotCount)
        {
            clearAll();
            return;
        }

        // Clear the last `count` slots
        for (int j = slotCount - count; j < slotCount; j++)
        {
            // Only the top count indices are freed, so no compaction is needed: lower slots keep
            // their indices and timer tags.
            slotTypes[j] = -10;
            slotOffsetsX[j] = 0;
            slotOffsetsY[j] = 0;
            if (slotHandles[j] >= 0)
            {
                Timers.cancel(slotHandles[j]);
            }
            activeMask &= ~(1 << j);
            finishedMask &= ~(1 << j);
            doneMask &= ~(1 << j);
            pausedMask &= ~(1 << j);
            blockMask &= ~(1 << j);
            pendingMask &= ~(1 << j);
            GameScreen.releaseLayerSlots(j, GameScreen.layerCounts[j]);
            GameScreen.clearLayer(0, j);
        }

        // Dropped after the loop, which needs the old count as its bound.
        slotCount -= count;
        // Recomputes the lock from the remaining slots: it stays only while a blocking slot is not
        // done. Example: remaining slots 0 and 1 with blockMask 0b10 and doneMask 0b10 unlock
        // input.
        if (GameScreen.inputLocked)
        {
            // Check if all blocking slots are done; clear input lock if so
            int pending = 0;
            for (int k = 0; k < slotCount; k++)
            {
                if ((blockMask & (1 << k)) != 0 && (doneMask & (1 << k)) == 0)
                {
                    pending = 1;
                    break;
                }
            }

            if (pending == 0)
            {
                GameScreen.setInputLocked(false);
            }
        }
    }

    /**
     * Removes a specific slot by searching for it, compacting all arrays.
     */
    public static final void removeSlot(int animTypeId)
    {
        int slot;
        // Absent types return without any change.
        if ((slot = findSlot(animTypeId)) == 10 || slot == -10)
        {
            return;
        }
        // Cancel timer if running
        if (slotHandles[slot] >= 0)
        {
            // The timer is cancelled before the arrays shift so it cannot fire for the index
            // another slot takes over.
            Timers.cancel(slotHandles[slot]);
            slotHandles[slot] = -10;
            pendingMask &= ~(1 << slot);
        }
        // Clears the removed slot's layer before the arrays above it are shifted onto this index.
        GameScreen.releaseLayerSlots(slot, GameScreen.layerCounts[slot]);
        GameScreen.clearLayer(0, slot);
        // Slots above the removed one move down by one so occupied indices stay contiguous.
        if (slot < slotCount - 1)
        {
            // Shift all slots down to fill the gap
            for (int j = slot; j < slotCount - 1; j++)
            {
                slotTypes[j] = slotTypes[j + 1];
                slotHandles[j] = slotHandles[j + 1];
                if (slotHandles[j] >= 0)
                {
                    // A moved running timer gets the tag 50 plus its new index, so updateSlots
                    // keeps matching each timer to its slot.
                    Timers.setTag(slotHandles[j], (byte)(50 + j));
                }
                // The widget array moves by reference; the top entry gets a new array after the
                // loop so no two indices share one.
                GameScreen.sprites[j] = GameScreen.sprites[j + 1];
                GameScreen.layerSizes[j] = GameScreen.layerSizes[j + 1];
                slotSteps[j] = slotSteps[j + 1];
                slotFrameCounts[j] = slotFrameCounts[j + 1];
                slotCurrentFrames[j] = slotCurrentFrames[j + 1];
                slotResets[j] = slotResets[j + 1];
                slotOffsetsX[j] = slotOffsetsX[j + 1];
                slotOffsetsY[j] = slotOffsetsY[j + 1];
                // Shift sprite index array
                for (int k = 0; k < 60; k++)
                {
                    // Copies all sixty layer-index entries of the next slot.
                    GameScreen.spriteIndex[j][k] = GameScreen.spriteIndex[j + 1][k];
                }
                GameScreen.layerCounts[j] = GameScreen.layerCounts[j + 1];
            }
        }
        else
        {
            // Last slot - just clear offsets
            slotOffsetsX[slot] = 0;
            // Nothing above needs shifting when the last occupied slot is removed.
            slotOffsetsY[slot] = 0;
        }

        // Compact all masks: shift bits above removed slot down by one
        activeMask = (short)((activeMask & ~((1 << slot + 1) - 1)) >> 1 | (activeMask & (1 << slot) - 1));
        pendingMask = (short)((pendingMask & ~((1 << slot + 1) - 1)) >> 1 | (pendingMask & (1 << slot) - 1));
        finishedMask = (short)((finishedMask & ~((1 << slot + 1) - 1)) >> 1 | (finishedMask & (1 << slot) - 1));
        reverseMask = (short)((reverseMask & ~((1 << slot + 1) - 1)) >> 1 | (reverseMask & (1 << slot) - 1));
        doneMask = (short)((doneMask & ~((1 << slot + 1) - 1)) >> 1 | (doneMask & (1 << slot) - 1));
        spareMask = (short)((spareMask & ~((1 << slot + 1) - 1)) >> 1 | (spareMask & (1 << slot) - 1));
        flagMask = (short)((flagMask & ~((1 << slot + 1) - 1)) >> 1 | (flagMask & (1 << slot) - 1));
        blockMask = (short)((blockMask & ~((1 << slot + 1) - 1)) >> 1 | (blockMask & (1 << slot) - 1));
        pausedMask = (short)((pausedMask & ~((1 << slot + 1) - 1)) >> 1 | (pausedMask & (1 << slot) - 1));

        // Decremented only after the shifts, which use the old count as their bound.
        slotCount--;

        // Mark the freed top slot as empty
        slotTypes[slotCount] = -10;
        // The top index is now free: no type, no timer, an empty layer and a new empty widget
        // array.
        slotHandles[slotCount] = -10;
        GameScreen.layerSizes[slotCount] = 0;
        GameScreen.sprites[slotCount] = null;
        GameScreen.sprites[slotCount] = new Widget[60];

        // Same recount as in removeLast; a removed blocking slot no longer holds the lock.
        if (GameScreen.inputLocked)
        {
            // Check if all blocking slots are done
            int pending = 0;
            for (int k = 0; k < slotCount; k++)
            {
                if ((blockMask & (1 << k)) != 0 && (doneMask & (1 << k)) == 0)
                {
                    pending = 1;
                    break;
                }
            }
            if (pending == 0)
            {
                GameScreen.setInputLocked(false);
            }
        }
    }

    /**
     * Sets the X/Y offset for a slot, moving its existing components.
     */
    public static final void setOffset(int animTypeId, int x, int y)
    {
        int slot;

        // A type that is absent has its offset written at index slotCount, the index the next
        // addSlot would take.
        if ((slot = findSlot(animTypeId)) < 0)
        {
            // New slot - use current slot count
            slot = slotCount;
        }
        else
        {
            // Existing slot - move all its sprites
            for (int j = 0; j < GameScreen.layerSizes[slot]; j++)
            {
                // Moves each existing widget by the difference between the new and the old offset.
                // Example: old (10, 5) and new (30, 5) move every widget 20 to the right.
                GameScreen.sprites[slot][j].bounds.translate(x - slotOffsetsX[slot], y - slotOffsetsY[slot]);
                GameScreen.sprites[slot][j].repaint((byte)40);
            }
        }
        // Stored so later refreshes can apply it through moveBy.
        slotOffsetsX[slot] = (short)x;
        slotOffsetsY[slot] = (short)y;
    }

    /**
     * Called when a slot finishes its animation sequence.
     * Dispatches to the appropriate handler method based on animation type.
     */
    private static final void onSlotFinished(int animTypeId, int frame)
    {
        // Looked up before the switch because the handlers may remove this slot and shift others
        // down.
        int slot = findSlot(animTypeId);
        switch (animTypeId)
        {
            case 1:
                finishDialog(slot, frame);
                break;
            // Types 4 and 62 stay on the out-of-range frame left by advanceSlot, with no timer and
            // no redraw.
            case 4:
            case 62:
                break;
            case 5:
                finishSplash(slot, frame);
                break;
            case 6:
                finishSplashSequence(slot, frame);
                break;
            case 8:
                finishSpin(slot, frame);
                break;
            case 9:
                finishFirstMode(slot, frame);
                break;
            case 10:
                finishSecondMode(slot, frame);
                break;
            case 11:
                finishThirdMode(slot, frame);
                break;
            case 15:
                finishFirstChoice(slot, frame);
                break;
            case 16:
                finishSecondChoice(slot, frame);
                break;
            case 22:
                finishThirdChoice(slot, frame);
                break;
            case 25:
                finishHighlight(slot, frame);
                break;
            case 33:
                finishOffer(slot, frame);
                break;
            case 36:
                finishSnapshot(slot, frame);
                break;
            case 39:
                finishProgressScreen(slot, frame);
                break;
            case 47:
                finishScrollListEnd(slot, frame);
                break;
            case 48:
                finishSnapshotFade(slot, frame);
                break;
            case 49:
                finishBanner(slot, frame);
                break;
            case 50:
                finishSecondBanner(slot, frame);
                break;
            case 52:
                finishScoreSummary(slot, frame);
                break;
            case 55:
                finishRollResult(slot, frame);
                break;
            case 56:
                finishRollCollect(slot, frame);
                break;
            case 64:
                finishAward(slot, frame);
                break;
            // Any other type rewinds to frame 0 without redrawing and becomes done, so a later
            // setDone(slot, false) replays it from frame 1.
            default:
                // Other types: rewind and mark as done
                slotCurrentFrames[slot] = 0;
                setDone(slot, true);
                break;
        }
        // Mark the slot finished, unless its handler removed it and another slot now holds this index
        if (slotTypes[slot] == animTypeId)
        {
            // Marks the sequence as finished for callers that test the bit; the slot stays
            // occupied.
            finishedMask |= (1 << slot);
            // Clear block mask for this slot
            blockMask &= ~(1 << slot);
        }
        // Check if any remaining blocking slots
        short mask = blockMask;
        // Input unlocks when every blocking slot is done; unlike setDone, the finishing slot
        // counts unless its bit was cleared above.
        for (int j = 0; j < slotCount; j++)
        {
            if ((doneMask & (1 << j)) != 0)
            {
                mask &= ~(1 << j);
            }
        }
        if (mask == 0)
        {
            GameScreen.setInputLocked(false);
        }
    }

    /**
     * Runs the per-frame handler of a slot based on its type.
     */
    private static final void dispatchFrame(int slot, int frame)
    {
        // Chooses the frame handler by the slot's type; the handlers read their widgets through
        // the lists just filled.
        switch (slotTypes[slot])
        {
            case 0:
                tickIntro(slot, frame);
                return;
            case 1:
                tickDialog(slot, frame);
                return;
            case 2:
                showMessage(slot, frame);
                return;
            case 3:
                tickLoading(slot, frame);
                return;
            case 4:
                tickLoaded(slot, frame);
                return;
            case 5:
                tickSplash(slot, frame);
                return;
            case 6:
                tickSplashSequence(slot, frame);
                return;
            case 7:
                onFlash(slot, frame);
                return;
            case 8:
                tickSpin(slot, frame);
                return;
            case 12:
                tickFirstMenuPage(slot, frame);
                return;
            case 13:
                tickSecondMenuPage(slot, frame);
                return;
            case 14:
                tickThirdMenuPage(slot, frame);
                return;
            case 17:
                tickInfoText(slot, frame);
                return;
            case 18:
                tickHintText(slot, frame);
                return;
            case 19:
                tickPropertyText(slot, frame);
                return;
            case 20:
                tickLevelText(slot, frame);
                return;
            case 21:
                tickMenuPage(slot, frame);
                return;
            case 23:
                tickNextMenuPage(slot, frame);
                return;
            case 24:
                tickOtherMenuPage(slot, frame);
                return;
            case 25:
                tickHighlight(slot, frame);
                return;
            case 26:
                tickHighlightedMenu(slot, frame);
                return;
            case 33:
                tickOfferText(slot, frame);
                return;
            case 34:
                tickResultPanel(slot, frame);
                return;
            case 35:
                tickColorPanel(slot, frame);
                return;
            case 36:
                tickSnapshot(slot, frame);
                return;
            case 37:
                tickQuestionPage(slot, frame);
                return;
            case 38:
                tickPageTurn(slot, frame);
                return;
            case 39:
                tickProgressScreen(slot, frame);
                return;
            case 40:
                tickGauge(slot, frame);
                return;
            case 41:
                tickGaugeNeedle(slot, frame);
                return;
            case 42:
                tickLeftMarker(slot, frame);
                return;
            case 43:
                tickRightMarker(slot, frame);
                return;
            case 44:
                tickStageIntro(slot, frame);
                return;
            case 45:
                tickStageMap(slot, frame);
                return;
            case 46:
                tickScrollList(slot, frame);
                return;
            case 47:
                tickScrollListEnd(slot, frame);
                return;
            case 48:
                tickSnapshotFade(slot, frame);
                return;
            case 51:
                tickTipPage(slot, frame);
                return;
            case 52:
                tickScoreSummary(slot, frame);
                return;
            case 53:
                tickRoll(slot, frame);
                return;
            case 54:
                tickRollBoard(slot, frame);
                return;
            case 55:
                tickRollResult(slot, frame);
                return;
            case 56:
                tickRollCollect(slot, frame);
                return;
            case 57:
                tickCredits(slot, frame);
                return;
            case 58:
                tickCursor(slot, frame);
                return;
            case 59:
                tickRecordList(slot, frame);
                return;
            case 60:
                tickOptionMenu(slot, frame);
                return;
            // Types 61 and 65 have no frame handler and only show their records.
            case 61:
                return;
            case 62:
                tickQuadrantReveal(slot, frame);
                return;
            case 63:
                tickQuadrantIntro(slot, frame);
                return;
            case 64:
                tickAward(slot, frame);
                return;
            case 65:
                return;
            case 66:
                tickNotice(slot, frame);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if the slot with given type is complete (done flag set).
     */
    public static final boolean isDone(byte animTypeId)
    {
        // An absent type reports false; isActive below does the same.
        int idx;
        if ((idx = findSlot(animTypeId)) < 0)
        {
            return false;
        }
        if ((doneMask & (1 << idx)) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the slot with given type is active.
     */
    public static final boolean isActive(byte animTypeId)
    {
        int idx;
        if ((idx = findSlot(animTypeId)) < 0)
        {
            return false;
        }
        if ((activeMask & (1 << idx)) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the current frame value for an animation by type lookup.
     */
    public static final void setCurrentFrame(int animTypeId, int frame)
    {
        // Changes only the stored frame: nothing is redrawn and no timer changes. The next
        // advanceSlot step first adds the step, so setting 0 on a forward slot shows frame 1 next.
        // The type must be present.
        int idx = findSlot(animTypeId);
        slotCurrentFrames[idx] = (short)frame;
    }

    /**
     * Sets the current frame value for an animation by type ID and refreshes it.
     * If the animation is not found, does nothing.
     */
    public static final void setCurrentFrameAndRefresh(int animTypeId, int frame)
    {
        // Unlike setCurrentFrame, a missing type is ignored here.
        int idx;
        if ((idx = findSlot(animTypeId)) < 0)
        {
            return;
        }
        slotCurrentFrames[idx] = (short)frame;
        // Redraws at once and runs the frame handler; the slot's timer keeps running its current
        // period. The refresh replaces the component lists.
        refreshSlot(idx, frame);
    }

    /**
     * Sets bit in the flag bitmask for a given slot index.
     * Used during refreshSlot() to tag the slots being processed.
     */
    public static final void setFlag(int idx)
    {
        // Bits run from 0 to 9 for the ten slots.
        flagMask |= 1 << idx;
    }

    /**
     * Clears bit in the flag bitmask for a given slot index.
     */
    public static final void clearFlag(int idx)
    {
        flagMask &= ~(1 << idx);
    }

    /**
     * Finds all sprite components in a slot whose group matches
     * the given value.
     *
     * @param slot Slot index.
     * @param frameRef Encoded sprite ID.
     * @return Array of matching components, or null.
     */
    public static final Sprite[] findSprites(int slot, int frameRef)
    {
        // Searches only the sprite list of the frame built last, comparing each groupId with
        // lowWord(frameRef).
        Vector vector = new Vector();
        boolean found = false;
        for (int i = 0; i < spriteLayers[0]; ++i)
        {
            Sprite sprite;
            if ((sprite = spriteAt(slot, i)).groupId == ResourceLoader.lowWord(frameRef))
            {
                found = true;
                vector.addElement(sprite);
            }
        }

        // Returns null rather than an empty array when nothing matches, so callers test for null.
        if (found)
        {
            Sprite[] matches = new Sprite[vector.size()];
            for (int j = 0; j < matches.length; ++j)
            {
                matches[j] = (Sprite)vector.elementAt(j);
            }
            return matches;
        }

        return null;
    }

    /**
     * Finds a single sprite component in a slot by group and frame.
     *
     * @param slot Slot index.
     * @param frameRef Encoded sprite ID.
     * @return Matching sprite, or null.
     */
    public static final Sprite findSprite(int slot, int frameRef)
    {
        // Matches groupId against lowWord(frameRef) and frameId against highWord(frameRef) minus
        // one; the first match in record order wins.
        for (int i = 0; i < spriteLayers[0]; ++i)
        {
            Sprite sprite;
            if ((sprite = spriteAt(slot, i)).groupId == ResourceLoader.lowWord(frameRef)
                    && sprite.frameId == ResourceLoader.highWord(frameRef) - 1)
            {
                return sprite;
            }
        }
        // Callers that use the result directly expect the frame to contain the sprite.
        return null;
    }

    /**
     * Fills the text components with the entries of the current menu.
     */
    private static final void updateMenuTexts(int slot, int frame)
    {
        // One text per item of the active menu, upper-cased, filled in the order of the slot's
        // text components.
        for (int k = 0; k < Tables.menuItemTexts[Config.activeMenu].length; k++)
        {
            byte[] label = Bytes.toUpperCase(ResourceLoader.getData(Tables.menuItemTexts[Config.activeMenu][k]));
            textAt(slot, k).setText(label);
        }
        // Without wrapped the page stops on whatever frame it shows. With it the page runs to its
        // last frame forward, or frame 0 in reverse, then clears wrapped and stops. Example: six
        // frames forward stop at 5.
        if (!controller.wrapped)
        {
            setDone(slot, true);
        }
        else
        {
            // Stop once the sequence reaches its end
            if (frame == (isForward(slot) ? slotFrameCounts[slot] - 1 : 0))
            {
                controller.wrapped = false;
                setDone(slot, true);
            }
        }
    }

    private static final void tickLoading(int slot, int frame)
    {
        // Frames 0 to 5 show text 23, and frame 6 or later stops the slot.
        if (frame < 6)
        {
            if (frame == 0)
            {
                // The text is registered only once, when the first frame is drawn.
                GameScreen.registerLayerIndex(textAt(slot, 0));
            }
            textAt(slot, 0).setTextId(23);
        }
        else
        {
            setDone(slot, true);
        }
    }

    private static final void tickLoaded(int slot, int frame)
    {
        // Text 23 followed by a fixed suffix, rebuilt on every frame.
        textAt(slot, 0).setText(
                Bytes.concat(ResourceLoader.getData(23), Bytes.toBytes("... 100%")));
        if (frame == slotFrameCounts[slot] - 1)
        {
            // Adds the splash before removing this slot; the splash is drawn at once, and
            // removeSlot then shifts it down into the freed index.
            addSlot((byte)5, 0, false, true);
            removeSlot(4);
            GameScreen.hud.setVisible(true);
        }
    }

    private static final void tickSplash(int slot, int frame)
    {
        // With the type 7 slot active the first bar is removed; otherwise it gets its two colors.
        if (isActive((byte)7))
        {
            GameScreen.removeSprite(barAt(slot, 0));
        }
        else
        {
            barAt(slot, 0).setColors(16777215, 5287613, (byte)1);
        }

        // Sound 6 plays on the last frame only.
        if (frame == slotFrameCounts[slot] - 1)
        {
            SoundPlayer.playSound(6, 0);
        }
    }

    private static final void finishSplash(int slot, int frame)
    {
        // The slot of type 7 jumps to the stored volume step and redraws when it already exists;
        // otherwise it is added at that frame with input blocking.
        removeSlot(5);
        if (isActive((byte)7))
        {
            setCurrentFrameAndRefresh(7, Persistence.volumeStep);
        }
        else
        {
            addSlot((byte)7, Persistence.volumeStep, false, true);
            GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
        }
    }

    private static final void onFlash(int slot, int frame)
    {
        // Colors the bar and stops on the first frame drawn.
        barAt(slot, 0).setColors(16777215, 5287613, (byte)1);
        setDone(slot, true);
    }

    private static final void tickSpin(int slot, int frame)
    {
        // Up to frame 21, sprite 2 is re-anchored to cell 184, and up to frame 35 sprite 1 to cell
        // 185, each keeping its current frame ID.
        if (frame <= 21)
        {
            Sprite sprite;
            (sprite = spriteAt(slot, 2)).setFrameAnchored(184, sprite.frameId, true, false);
        }

        if (frame <= 35)
        {
            Sprite sprite;
            (sprite = spriteAt(slot, 1)).setFrameAnchored(185, sprite.frameId, true, false);
        }
    }

    private static final void finishSpin(int slot, int frame)
    {
        // Stops the sound before the controller changes state.
        SoundPlayer.stopSound();
        controller.requestState((short)6, (short)3);
    }

    private static final void tickIntro(int slot, int frame)
    {
        // Frames 0, 1 and 3 each set colors or a palette; other frames only show their records.
        switch (frame)
        {
            case 0:
                barAt(slot, 0).setSolidColor(16777215);
                break;
            case 1:
                barAt(slot, 0).setColors(7220, 20118, (byte)1);

                barAt(slot, 1).setColors(20118, 7220, (byte)1);

                break;
            case 3:
                spriteAt(slot, 0).setPalette(1);
                break;
            default:
                break;
        }
        // Done on every frame, which pauses the timer: the intro moves on only when another caller
        // clears done or sets the frame.
        setDone(slot, true);
    }

    private static final void tickMenuPage(int slot, int frame)
    {
        // Shares updateMenuTexts with the other menu pages.
        updateMenuTexts(slot, frame);
    }

    private static final void tickNextMenuPage(int slot, int frame)
    {
        updateMenuTexts(slot, frame);
    }

    private static final void finishFirstChoice(int slot, int frame)
    {
        // Forward play moves on to page type 21; reverse play goes back to main menu type 12 plus
        // the variant, started at the saved cursor frame. The old slot is removed first, so the
        // new one may take a lower index.
        if (isForward(slot))
        {
            removeSlot(15);
            addSlot((byte)21, 0, false, true);
            GameController.displayable.updateHud(26, (byte)63, 25, (byte)64);
        }
        else
        {
            removeSlot(15);
            addSlot((byte)(12 + Config.mainMenuVariant), Config.activeMenuCursor, false, true);
            GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
        }
    }

    private static final void finishSecondChoice(int slot, int frame)
    {
        // Same pattern as finishFirstChoice, with page type 24 ahead.
        if (isForward(slot))
        {
            removeSlot(16);
            addSlot((byte)24, 0, false, true);
            GameController.displayable.updateHud(26, (byte)63, 25, (byte)64);
        }
        else
        {
            removeSlot(16);
            addSlot((byte)(12 + Config.mainMenuVariant), Config.activeMenuCursor, false, true);
            GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
        }
    }

    private static final void tickOtherMenuPage(int slot, int frame)
    {
        // Shares updateMenuTexts with the other menu pages.
        updateMenuTexts(slot, frame);
    }

    /**
     * Scrolling text built from three string table entries.
     */
    private static final void tickInfoText(int slot, int frame)
    {
        // The last two frames set color1 of the first bar. Example: ten frames recolor it on
        // frames 8 and 9.
        if (frame >= slotFrameCounts[slot] - 2)
        {
            barAt(slot, 0).color1 = 5633597;
        }
        // Frame 0 shows title 9 in both directions.
        if (frame == 0)
        {
            textAt(slot, 0).setTextId(9);
            // Reverse play back at frame 0 means the page has closed, so the controller changes
            // state and nothing else runs.
            if (!isForward(slot))
            {
                controller.requestState((short)6, (short)4);
                return;
            }
        }
        else
        {
            if (frame == slotFrameCounts[slot] - 1)
            {
                // Track, thumb and both arrows are looked up by encoded reference among this
                // frame's sprites.
                Sprite track = findSprite(slot, 65566);
                Sprite thumb = findSprite(slot, 131102);
                Sprite upArrow = findSprite(slot, 131101);
                Sprite downArrow = findSprite(slot, 65565);
                ScrollingText scrollingText = textAt(slot, 0);
                // Joins texts 0, 1 and 2 into one scrolling body.
                scrollingText.setText(Bytes
                        .concat(Bytes
                                .concat(ResourceLoader.getData(0), ResourceLoader.getData(1)),
                                ResourceLoader.getData(2)));
                // The scroll range runs from the track's top to the text's bottom.
                scrollingText.setScrollTrack(track, thumb, track.bounds.top, scrollingText.bounds.bottom);
                scrollingText.setArrows(upArrow, downArrow);
                scrollingText.updateArrows();
                // Only forward arrival stops the slot; reverse play passes through so it can reach
                // frame 0.
                if (isForward(slot))
                {
                    setDone(slot, true);
                    GameController.displayable.updateHud(-1, (byte)-1, 25, (byte)64);
                }
            }
        }
    }

    /**
     * Replaces each '$' of the input, in order, with an application
     * property value (or its fallback when the property is missing).
     */
    private static final byte[] resolveProperty(byte[] input)
    {
        // Three property keys and three fallback texts are read from resource group 3, in matching
        // order.
        byte[][] nameKeys = {
            ResourceLoader.getData((byte)3, 121),
            ResourceLoader.getData((byte)3, 122),
            ResourceLoader.getData((byte)3, 123)
        };
        byte[][] fallbacks = {
            ResourceLoader.getData((byte)3, 124),
            ResourceLoader.getData((byte)3, 125),
            ResourceLoader.getData((byte)3, 126)
        };

        byte[][] values = new byte[nameKeys.length][];
        for (int i = 0; i < nameKeys.length; i++)
        {
            String val;
            // getAppProperty returns null when the descriptor lacks the key, so each key falls
            // back to its own default text.
            if ((val = CMIDlet.app.getAppProperty(Bytes.toText(nameKeys[i]))) == null)
            {
                val = Bytes.toText(fallbacks[i]);
            }
            values[i] = Bytes.toBytes(val);
        }
        // Substitute $ placeholders
        int[] dollarPositions = Bytes.indexOfAll(input, Bytes.toBytes("$"));
        // The i-th '$' takes values[i], so the input needs at least one '$' and no more than
        // three. Example: "a$b$c" with positions {1, 3} builds "a" plus v0, then copyRange from 2
        // for 1 byte adds "b" plus v1, and copyFrom 4 appends "c".
        byte[] result = Bytes.concat(Bytes.copyRange(input, 0, dollarPositions[0]), values[0]);
        for (int i = 1; i < dollarPositions.length; i++)
        {
            result = Bytes.concat(Bytes.concat(result, Bytes.copyRange(input, dollarPositions[i - 1] + 1,
                                                                                dollarPositions[i] - dollarPositions[i - 1] - 1)), values[i]);
        }

        // Appends everything after the last '$'.
        return Bytes.concat(result, Bytes.copyFrom(input, dollarPositions[dollarPositions.length - 1] + 1));
    }

    /**
     * Scrolling text with application property substitutions.
     */
    private static final void tickPropertyText(int slot, int frame)
    {
        // Group 49 and group 50 sprites switch to palette 1 on every frame, when present.
        final Sprite[] group49Sprites = findSprites(slot, 49);
        final Sprite[] group50Sprites = findSprites(slot, 50);
        if (group49Sprites != null)
        {
            for (int i = 0; i < group49Sprites.length; ++i)
            {
                group49Sprites[i].setPalette(1);
            }
        }
        if (group50Sprites != null)
        {
            for (int j = 0; j < group50Sprites.length; ++j)
            {
                group50Sprites[j].setPalette(1);
            }
        }
        // The last two frames set color1 of the first bar.
        if (frame >= slotFrameCounts[slot] - 2)
        {
            barAt(slot, 0).color1 = 8573435;
        }
        if (frame == 0)
        {
            textAt(slot, 0).setTextId(10);
            if (!isForward(slot))
            {
                controller.requestState((short)6, (short)4);
                return;
            }
        }
        else
        {
            if (frame == slotFrameCounts[slot] - 1)
            {

                Sprite track = findSprite(slot, 65566);
                Sprite thumb = findSprite(slot, 131102);
                Sprite upArrow = findSprite(slot, 131101);
                Sprite downArrow = findSprite(slot, 65565);
                ScrollingText scrollingText;
                (scrollingText = textAt(slot, 0)).setText(resolveProperty(ResourceLoader.getData(3)));
                // The body is text 3 with its '$' marks filled from application properties.
                scrollingText.setScrollTrack(track, thumb, track.bounds.top, scrollingText.bounds.bottom);
                scrollingText.setArrows(upArrow, downArrow);
                scrollingText.updateArrows();
                if (isForward(slot))
                {
                    setDone(slot, true);
                    GameController.displayable.updateHud(-1, (byte)-1, 25, (byte)64);
                }
            }
        }
    }

    /**
     * Group 49 sprites take palette 2 on every frame, when present.
     */
    private static final void tickLevelText(int slot, int frame)
    {
        Sprite[] sprites;
        if ((sprites = findSprites(slot, 49)) != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i].setPalette(2);
            }
        }
        if (frame >= slotFrameCounts[slot] - 2)
        {
            barAt(slot, 0).color1 = 12386133;
            barAt(slot, 1).color1 = 10348595;
        }
        if (frame == 0)
        {
            textAt(slot, 0).setTextId(8);
            if (!isForward(slot))
            {
                controller.requestState((short)6, (short)4);
                return;
            }
        }
        else if (frame == slotFrameCounts[slot] - 1)
        {
            // Cell and text both come from the labelTable row of the current link.
            spriteAt(slot, 4).setCell(GameController.labelTable[Config.currentLinkIndex][0], true);
            ScrollingText text;
            (text = textAt(slot, 0)).setTextId(GameController.labelTable[Config.currentLinkIndex][1]);
            Sprite track = findSprite(slot, 131124);
            Sprite thumb = findSprite(slot, 65588);
            Sprite upArrow = findSprite(slot, 131101);
            Sprite downArrow = findSprite(slot, 65565);
            // The previous and next link arrows show according to the config flags.
            findSprite(slot, 393304).visible = Config.showPrevLinkArrow;
            findSprite(slot, 262232).visible = Config.showNextLinkArrow;
            // Scrolling is set up only for text that overflows; otherwise track, thumb and arrows
            // are hidden.
            if (text.isOverflowing())
            {
                text.setScrollTrack(track, thumb, text.bounds.top, text.bounds.bottom);
                text.updateThumb();
                text.setArrows(upArrow, downArrow);
                text.updateArrows();
            }
            else
            {
                thumb.visible = false;
                track.visible = false;
                upArrow.visible = false;
                downArrow.visible = false;
            }
            // Stopping with the reverse bit set means the next setDone(slot, false) plays the page
            // back to frame 0, where the state change above runs.
            setReversed(slot, true);
            setDone(slot, true);
        }
    }

    private static final void tickColorPanel(int slot, int frame)
    {
        // Colors eight bars on every frame.
        barAt(slot, 0).setSolidColor(13562702);
        barAt(slot, 1).setSolidColor(14607812);
        barAt(slot, 3).setSolidColor(13562702);
        barAt(slot, 4).setSolidColor(16777215);
        barAt(slot, 2).setSolidColor(16777215);
        barAt(slot, 5).setSolidColor(16777215);
        barAt(slot, 6).setSolidColor(16777215);
        barAt(slot, 7).setSolidColor(16777215);
    }

    private static final void tickOfferText(int slot, int frame)
    {
        // The first bar takes palette color 0 on every frame.
        barAt(slot, 0).setSolidColor(Palette.colors[0]);
        // Both texts fill the '$' in text 64; the uncleared one adds text 67 and, when a best
        // average exists, text 74 carrying that average.
        if (GameSave.stageCleared)
        {
            byte[] text = Bytes.concat(Bytes.concat(Bytes.replaceAll(ResourceLoader.getData(64), Bytes.toBytes("$"),
                    Bytes.toBytes("3")), Bytes.toBytes(" ")), ResourceLoader.getData(65));
            textAt(slot, 0).setText(text);
        }
        else
        {
            byte[] text = Bytes.concat(Bytes.concat(Bytes.concat(Bytes.concat(Bytes.replaceAll(
                    ResourceLoader.getData(64), Bytes.toBytes("$"), Bytes.toBytes("10")), Bytes.toBytes(" ")),
                    ResourceLoader.getData(65)), Bytes.toBytes(" ")), ResourceLoader.getData(67));
            if (Persistence.bestAverage > 0)
            {
                text = Bytes.concat(Bytes.concat(text, Bytes.toBytes(" ")),
                        Bytes.replaceAll(ResourceLoader.getData(74), Bytes.toBytes("$"),
                                Bytes.toBytes(new StringBuffer().append("").append(Persistence.bestAverage).toString())));
            }
            textAt(slot, 0).setText(text);
        }
        // Frame 10 stops the slot and sets up scrolling; until then the text is only rebuilt.
        if (frame == 10)
        {
            setDone(slot, true);
            Sprite track = findSprite(slot, 131124);
            Sprite thumb = findSprite(slot, 65588);
            Sprite upArrow = findSprite(slot, 131101);
            Sprite downArrow = findSprite(slot, 65565);
            ScrollingText text;
            if ((text = textAt(slot, 0)).isOverflowing())
            {
                text.setArrows(upArrow, downArrow);
                text.setScrollTrack(track, thumb, text.bounds.top, text.bounds.bottom);
                text.updateThumb();
                text.updateArrows();
            }
            else
            {
                thumb.visible = false;
                track.visible = false;
                upArrow.visible = false;
                downArrow.visible = false;
            }
            if (GameSave.stageCleared)
            {
                GameController.displayable.updateHud(24, (byte)63, 32, (byte)64);
                return;
            }
            // Clears the quit prompt text while the offer shows; finishOffer sets it to 94 again
            // if the stage is not cleared.
            Config.quitPromptTextId = -1;
            GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
        }
    }

    private static final void finishOffer(int slot, int frame)
    {
        // The prompt ID is set before the slot is replaced so later dialogs read it.
        if (!GameSave.stageCleared)
        {
            Config.quitPromptTextId = 94;
        }
        removeSlot(33);
        // A looping slot from frame 0 that blocks input; its handler stops it at frame 13.
        addLoopingSlot((byte)34, 0, 0, true);
    }

    private static final void tickResultPanel(int slot, int frame)
    {
        if (frame == 0)
        {
            // Sound and palette choice happen once, on the first frame.
            SoundPlayer.playSound(8, 0);
            // The level modulo the number of palette colors picks the color. Example: seven colors
            // and level 9 give 2.
            controller.paletteIndex = GameSave.level % Palette.colors.length;
        }
        Sprite sprite;
        if ((sprite = findSprite(slot, 65615)) != null)
        {
            sprite.setPalette(controller.paletteIndex);
        }
        Sprite sprite2;
        if ((sprite2 = findSprite(slot, 131151)) != null)
        {
            sprite2.setPalette(controller.paletteIndex);
        }
        // Frame 13 stops the slot, so the branches for later frames run only after something
        // clears done.
        if (frame == 13)
        {
            setDone(slot, true);
            Rect bounds;
            // The board origin comes from the first bar: 14 left of its left edge and 222 above
            // its bottom. Example: left 20 and bottom 300 give 6 and 78.
            GameSave.boardLeft = (bounds = barAt(slot, 0).bounds).left - 13 - 1;
            GameSave.boardTop = bounds.bottom - 221 - 1;
            barAt(slot, 5).setSolidColor(3577271);
            ScrollingText percentText = textAt(slot, 0);
            ScrollingText scoreText = textAt(slot, 1);
            GameScreen.registerLayerIndex(percentText);
            GameScreen.registerLayerIndex(scoreText);
            // Each preview bar is registered and hidden, and the first one's left edge is stored.
            for (int k = 0; k < Tables.nextPieceBars.length; k++)
            {
                Widget widget;
                GameScreen.registerLayerIndex(widget = barAt(slot, Tables.nextPieceBars[k]));
                widget.setVisible(false);
                if (k == 0)
                {
                    GameSave.previewLeft = widget.bounds.left;
                }
            }
            // Starts the game after the layer indices are registered and before the texts that
            // show its results.
            GameSave.startGame();
            percentText.setText(Bytes.toBytes(new StringBuffer().append(GameSave.computeProgress()).append("%").toString()));
            scoreText.setText(Bytes.toBytes(new StringBuffer().append("").append(GameSave.level).toString()));
            if (!GameSave.stageCleared)
            {
                GameController.displayable.updateHud(34, (byte)63, 29, (byte)64);
            }
            else
            {
                GameController.displayable.updateHud(34, (byte)63, 32, (byte)64);
            }
        }
        // Frame ranges overlap: frames 1 to 15 color bars 0 to 3, 11 to 14 also bar 4, and from 16
        // bar 0 takes the palette color.
        if (frame > 0 && frame < 16)
        {
            barAt(slot, 1).setSolidColor(25675);
            barAt(slot, 2).setSolidColor(25675);
            barAt(slot, 3).setSolidColor(25675);
            barAt(slot, 0).setColors(6540300, 16777215, (byte)1);
        }
        if (frame > 15)
        {
            barAt(slot, 0).setSolidColor(Palette.colors[controller.paletteIndex]);
        }
        if (frame > 10 && frame < 15)
        {
            barAt(slot, 4).setSolidColor(25675);
        }
    }

    private static final void tickStageMap(int slot, int frame)
    {
        // Registers every widget the page viewer reads later and stores the indices in Config.
        Config.pageViewerPrevArrowIndex = GameScreen.registerLayerIndex(spriteAt(slot, 1));
        Config.pageViewerNextArrowIndex = GameScreen.registerLayerIndex(spriteAt(slot, 2));
        Config.pageViewerKnobIndex = GameScreen.registerLayerIndex(spriteAt(slot, 12));
        Config.pageViewerBarEndIndex = GameScreen.registerLayerIndex(spriteAt(slot, 11));
        Config.pageViewerFillIndex = GameScreen.registerLayerIndex(barAt(slot, 1));
        Config.pageViewerTrackIndex = GameScreen.registerLayerIndex(barAt(slot, 0));
        Config.pageViewerFirstIconIndex = GameScreen.registerLayerIndex(spriteAt(slot, 3));
        int step = 0;
        // Registers icons 4 to 9; icon 3 was registered just above.
        while (++step < 7)
        {
            GameScreen.registerLayerIndex(spriteAt(slot, 3 + step));
        }
        // Marks reached icons, at most seven, counted from the strip offset. Example: progress 12
        // and offset 10 mark icons 3, 4 and 5.
        for (int k = 0; k < 7 && k <= Persistence.progress - Config.pageStripOffset; k++)
        {
            spriteAt(slot, 3 + k).setFrameIndex(88, 0, false);
        }
        // Fill the progress bar in proportion to the reached stage (out of 30)
        barAt(slot, 1).bounds.right = barAt(slot, 1).bounds.left
                + (Config.pageStripCursor + Config.pageStripOffset) * barAt(slot, 0).bounds.width() / 30;
        // The fill set above is the width times the reached stage over 30. Example: width 120,
        // cursor 5 and offset 10 give a fill 60 wide. Stage 30 swaps the bar end's cell.
        if (Config.pageStripCursor + Config.pageStripOffset == 30)
        {
            spriteAt(slot, 11).setCell(131252, false);
        }
        if (Config.pageStripCursor == 30)
        {
            spriteAt(slot, 2).visible = false;
            spriteAt(slot, 11).setCell(131252, false);
        }
        // Centers the knob on the fill's right edge, keeping its top.
        spriteAt(slot, 12).setPosition(barAt(slot, 1).bounds.right - spriteAt(slot, 12).bounds.width() / 2,
                spriteAt(slot, 12).bounds.top);
        // The icon under the cursor shows frame 1.
        spriteAt(slot, 3 + Config.pageStripCursor).setFrameIndex(88, 1, false);
        barAt(slot, 0).setSolidColor(2583576);
        barAt(slot, 1).setSolidColor(16571659);
    }

    private static final void tickSnapshot(int slot, int frame)
    {
        // Frames 0 and 1 replace the first bar with a sprite of the stored snapshot.
        if (frame < 2)
        {
            Widget widget = barAt(slot, 0);
            GameScreen.replaceSprite(widget, new Sprite((short)widget.bounds.left, (short)widget.bounds.top,
                    GameController.snapshot, (byte)-1, (byte)0), true);
        }
        else if (GameController.snapshot != null)
        {
            // From frame 2 the reference is dropped.
            GameController.snapshot = null;
        }
        if (frame > 5)
        {
            spriteAt(slot, 3).setPalette(GameSave.cursorMax);
        }
    }

    private static final void finishSnapshot(int slot, int frame)
    {
        // Replaces this slot with the question page and a blocking page-turn slot.
        removeSlot(36);
        addSlotSimple((byte)37);
        addSlotDefault((byte)38, false, true);
        GameController.displayable.updateHud(26, (byte)63, 29, (byte)64);
    }

    private static final void tickQuestionPage(int slot, int frame)
    {
        // Nothing but the final setDone runs while seqStep is negative.
        if (GameSave.seqStep >= 0)
        {
            textAt(slot, 0).setTextId(GameSave.seqRow);
            // A counter such as "3/16" for seqStep 2.
            textAt(slot, 2).setText(Bytes.toBytes(new StringBuffer().append(GameSave.seqStep + 1).append("/")
                    .append(16).toString()));
            ScrollingText text;
            (text = textAt(slot, 1)).setTextId(GameSave.seqRow + 3 + 3 * GameSave.cursorIndex);
            // Overflowing answers start scrolling.
            if (text.isOverflowing())
            {
                text.startMode((byte)1);
                text.startAnimation();
            }
            // Arrows hide at the first and last answer, and dot 9 hides with fewer than four
            // answers.
            if (GameSave.cursorIndex == 0)
            {
                spriteAt(slot, 4).setVisible(false);
            }
            if (GameSave.cursorIndex == GameSave.cursorCount - 1)
            {
                spriteAt(slot, 5).setVisible(false);
            }
            if (GameSave.cursorCount < 4)
            {
                spriteAt(slot, 9).setVisible(false);
            }
            // All four page dots start unselected; the current one is set below.
            for (int k = 6; k < 10; k++)
            {
                spriteAt(slot, k).setCell(327773, true);
            }
            Sprite current;
            // With more than four answers the dots show pages of four: index 5 selects dot 6 + 5 %
            // 4 = 7. Example: six answers leave two on the second page, so dots 8 and 9 are hidden
            // there.
            if (GameSave.cursorCount > 4)
            {
                if (GameSave.cursorIndex < 4)
                {
                    current = spriteAt(slot, 6 + GameSave.cursorIndex);
                }
                else
                {
                    current = spriteAt(slot, 6 + GameSave.cursorIndex % 4);
                    // Hide the page dots beyond the answers of the second page
                    switch (GameSave.cursorCount - 4)
                    {
                        case 1:
                            spriteAt(slot, 7).setVisible(false);
                            spriteAt(slot, 8).setVisible(false);
                            spriteAt(slot, 9).setVisible(false);
                            break;
                        case 2:
                            spriteAt(slot, 8).setVisible(false);
                            spriteAt(slot, 9).setVisible(false);
                            break;
                        case 3:
                            spriteAt(slot, 9).setVisible(false);
                            break;
                        default:
                            break;
                    }
                }
            }
            else
            {
                current = spriteAt(slot, 6 + GameSave.cursorIndex);
            }
            current.setCell(393309, true);
            Sprite portrait;
            (portrait = spriteAt(slot, 3)).setPalette(GameSave.cursorMax);
            int pageSlot;
            // The page-turn slot of type 38 stops on odd frames; it is resumed until it reaches
            // frame 2 * (seqStep + 1) - 1. Example: seqStep 2 targets frame 5.
            if ((pageSlot = findSlot(38)) >= 0 && (activeMask & 1 << pageSlot) != 0
                    && 2 * (GameSave.seqStep + 1) - 1 != slotCurrentFrames[pageSlot])
            {
                setDone(pageSlot, false);
            }
            // A confirmed answer hides the chosen dot and puts the cursor animation of type 58 on
            // its position, starting it when absent or resuming it.
            if (Config.answerConfirmed)
            {
                current.setVisible(false);
                if (!isActive((byte)58))
                {
                    addLoopingSlot((byte)58, 0, 0, true);
                }
                else
                {
                    setPaused(58, false);
                    setDone(findSlot(58), false);
                }
                setOffset(58, current.bounds.left, current.bounds.top);
            }
        }
        // Done on every frame, so the page advances only when a caller clears done.
        setDone(slot, true);
    }

    private static final void tickPageTurn(int slot, int frame)
    {
        // Stops on frames 1, 3, 5 and so on, the targets tickQuestionPage aims for.
        if ((frame + 1) % 2 == 0)
        {
            setDone(slot, true);
        }
    }

    private static final void tickProgressScreen(int slot, int frame)
    {
        // The first bar is replaced by the snapshot on every frame.
        Widget widget = barAt(slot, 0);
        GameScreen.replaceSprite(widget, new Sprite((short)widget.bounds.left, (short)widget.bounds.top,
                GameController.snapshot, (byte)-1, (byte)0), true);
        byte collected = Persistence.stageAScore;
        // Text 55 followed by the collected count out of 54.
        textAt(slot, 0).setText(Bytes.concat(ResourceLoader.getData(55), Bytes.toBytes(new StringBuffer().append(" ")
                .append(collected).append("/").append(54).toString())));
        if (frame >= 7)
        {
            // Only the first group-110 sprite is recolored; the return ends the handler.
            for (int k = 0; k < spriteLayers[0]; k++)
            {
                Sprite sprite;
                if ((sprite = spriteAt(slot, k)).groupId == 110)
                {
                    sprite.setPalette(1);
                    return;
                }
            }
        }
    }

    private static final void finishProgressScreen(int slot, int frame)
    {
        // Drops the snapshot before moving to state 21.
        GameController.snapshot = null;
        controller.requestState((short)21, (short)3);
    }

    private static final void tickGauge(int slot, int frame)
    {
        // Group 110 takes palette 1 and group 105 palette 0 before frame 4, swapped from frame 4
        // on.
        textAt(slot, 0).setText(Config.gameAGaugeText);
        if (frame < 4)
        {
            for (int k = 0; k < spriteLayers[0]; k++)
            {
                Sprite sprite;
                if ((sprite = spriteAt(slot, k)).groupId == 110)
                {
                    sprite.setPalette(1);
                }
                if (sprite.groupId == 105)
                {
                    sprite.setPalette(0);
                }
            }
        }
        else
        {
            for (int k = 0; k < spriteLayers[0]; k++)
            {
                Sprite sprite;
                if ((sprite = spriteAt(slot, k)).groupId == 110)
                {
                    sprite.setPalette(0);
                }
                if (sprite.groupId == 105)
                {
                    sprite.setPalette(1);
                }
            }
        }
        // Drives the needle slot to this frame; the refresh replaces the component lists, so
        // nothing below reads them.
        setCurrentFrameAndRefresh(41, frame);
        // From frame 9 to 12 the left marker runs and the right one stops; from 13 the reverse;
        // below 9 both stop. Each switch happens only when the marker to start is done, so a
        // running marker is not restarted.
        if (isDone((byte)42) && frame >= 9 && frame < 13)
        {
            setDone(findSlot(43), true);
            setPaused(43, true);
            setPaused(42, false);
            setDone(findSlot(42), false);
        }
        if (isDone((byte)43) && frame >= 13)
        {
            setDone(findSlot(42), true);
            setPaused(42, true);
            setPaused(43, false);
            setDone(findSlot(43), false);
        }
        if (frame < 9)
        {
            if (!isDone((byte)42))
            {
                setDone(findSlot(42), true);
                setPaused(42, true);
            }
            if (!isDone((byte)43))
            {
                setDone(findSlot(43), true);
                setPaused(43, true);
            }
        }
        // The target frame comes from the score bracket, or the bonus frame in mode 31.
        int target = GameSave.gaugeFrameFor(GameSave.scoreBracket(Config.gameAScoreWithBonus));
        if (controller.mode == 31)
        {
            target = GameSave.bonusGaugeFrame;
        }
        // At the target the gauge stops; a target below 13 also lets the needle run.
        if (frame == target)
        {
            setDone(slot, true);
            if (target < 13)
            {
                setDone(findSlot(41), false);
            }
        }
    }

    private static final void tickGaugeNeedle(int slot, int frame)
    {
        // For a forward needle with step 1, reaching target + 1 stores target - 1 without
        // redrawing, so the next step shows target again and the needle alternates between target
        // and target + 1. Arriving on target - 1 through a refresh stops it.
        int target = GameSave.gaugeFrameFor(GameSave.scoreBracket(Persistence.stageAScore));
        if (controller.mode == 31)
        {
            target = GameSave.bonusGaugeFrame;
        }
        if (target < 13)
        {
            if (frame == target - 1)
            {
                setDone(slot, true);
            }
            if (frame == target + 1)
            {
                setCurrentFrame(41, target - 1);
            }
        }
    }

    private static final void tickLeftMarker(int slot, int frame)
    {
        // Frame 0 stops the marker. At the last frame the stored frame returns to 0 without
        // redrawing, so the next step shows frame 1 and the marker cycles through frames 1 to last
        // while running.
        if (frame == 0)
        {
            setDone(slot, true);
        }
        if (frame == slotFrameCounts[slot] - 1)
        {
            setCurrentFrame(42, 0);
        }
    }

    private static final void tickRightMarker(int slot, int frame)
    {
        // Same cycle as the left marker, for type 43.
        if (frame == 0)
        {
            setDone(slot, true);
        }
        if (frame == slotFrameCounts[slot] - 1)
        {
            setCurrentFrame(43, 0);
        }
    }

    private static final void tickAward(int slot, int frame)
    {
        // Text IDs come in pairs from 386, title then body. Example: bracket 2 uses 390 and 391.
        // Mode 32 uses the bonus bracket.
        int level = GameSave.scoreBracket(Config.gameAScoreWithBonus);
        if (controller.mode == 32)
        {
            level = GameSave.bonusBracket;
        }
        byte[] title = Bytes.toUpperCase(ResourceLoader.getData(386 + level * 2));
        textAt(slot, 0).setText(title);
        // Frames 0 to 5 replace the first bar with the snapshot sprite.
        if (frame < 6)
        {
            Widget widget = barAt(slot, 0);
            GameScreen.replaceSprite(widget, new Sprite((short)widget.bounds.left, (short)widget.bounds.top,
                    GameController.snapshot, (byte)-1, (byte)60), true);
        }
        if (frame == slotFrameCounts[slot] - 1)
        {
            byte[] body = ResourceLoader.getData(386 + level * 2 + 1);
            // Outside mode 32 the body gets a line break and text 385.
            if (controller.mode != 32)
            {
                byte[] footer = ResourceLoader.getData(385);
                body = Bytes.concat(Bytes.concat(body, Bytes.toBytes("\n")), footer);
            }
            ScrollingText text;
            (text = textAt(slot, 1)).setText(body);
            Sprite track = findSprite(slot, 131124);
            Sprite thumb = findSprite(slot, 65588);
            Sprite upArrow = findSprite(slot, 262173);
            Sprite downArrow = findSprite(slot, 196637);
            if (text.isOverflowing())
            {
                text.setScrollTrack(track, thumb, text.bounds.top, text.bounds.bottom);
                text.updateThumb();
                text.setArrows(upArrow, downArrow);
                text.updateArrows();
            }
            else
            {
                thumb.visible = false;
                track.visible = false;
                upArrow.visible = false;
                downArrow.visible = false;
            }
            setDone(slot, true);
        }
    }

    private static final void finishAward(int slot, int frame)
    {
        // Only reverse play leaves the screen; forward finishing does nothing.
        if (!isForward(slot))
        {
            GameController.snapshot = null;
            if (controller.mode == 32)
            {
                controller.requestState((short)31, (short)3);
                return;
            }
            controller.requestState((short)21, (short)3);
        }
    }

    private static final void tickTipPage(int slot, int frame)
    {
        // The tip page is laid out only while variantStep is not negative, and the slot stops on
        // every frame.
        if (GameSave.variantStep >= 0)
        {
            layoutTipPage(slot, true);
        }
        setDone(slot, true);
    }

    /**
     * Shows the current tip page and lays out one page dot per page.
     */
    private static final void layoutTipPage(int slot, boolean resetScroll)
    {
        // Title, counter and body come from variantBase; each page takes two text IDs after the
        // first three.
        textAt(slot, 0).setTextId(GameSave.variantBase);
        textAt(slot, 2).setText(Bytes.toBytes(new StringBuffer().append(GameSave.variantStep + 1).append("/").append(16)
                .toString()));
        ScrollingText text;
        (text = textAt(slot, 1)).setTextId(GameSave.variantBase + 3 + 2 * GameSave.variantSubStep);
        // Scrolling restarts only when asked and the body overflows.
        if (resetScroll && text.isOverflowing())
        {
            text.startMode((byte)1);
            text.startAnimation();
        }
        Sprite dot = findSprite(slot, 327773);
        Widget previous = findSprite(slot, 393304);
        Widget next = findSprite(slot, 262232);
        // Arrows hide on the first and last page.
        if (GameSave.variantSubStep == 0)
        {
            previous.visible = false;
        }
        if (GameSave.variantSubStep == GameSave.variantCount - 1)
        {
            next.visible = false;
        }
        int dotWidth = dot.bounds.width();
        int dotTop = dot.bounds.top;
        int gap = dotWidth / 2;
        // Center the row of dots between the two arrows
        int startX = previous.bounds.right
                + (next.bounds.left - previous.bounds.right + gap - GameSave.variantCount * (dotWidth + gap)) / 2;
        // Centers the row of dots between the arrows. Example: previous right 20, next left 140,
        // dot width 10, gap 5 and four pages give 20 + (120 + 5 - 60) / 2 = 52, dots at 52, 67, 82
        // and 97, leaving 32 and 33 on either side.
        dot.bounds.moveTo(startX, dotTop);
        int cursorX = 0;
        int cursorY = 0;
        if (GameSave.variantSubStep == 0)
        {
            dot.setCell(393309, false);
            if (Config.answerConfirmed)
            {
                dot.setVisible(false);
                cursorX = dot.bounds.left;
                cursorY = dot.bounds.top;
            }
        }
        // Dots after the first are new widgets appended to the layer; the next refresh of this
        // slot keeps only as many widgets as the frame has records.
        for (int page = 1; page < GameSave.variantCount; page++)
        {
            Widget extra = new Sprite((short)(dot.bounds.left + page * (gap + dotWidth)), (short)dotTop,
                    page == GameSave.variantSubStep ? 393309 : 327773, (byte)0);
            GameScreen.addLayerSprite(slot, extra);
            if (Config.answerConfirmed && page == GameSave.variantSubStep)
            {
                extra.setVisible(false);
                cursorX = extra.bounds.left;
                cursorY = extra.bounds.top;
            }
        }
        // The cursor of type 58 starts or resumes only when it is absent or done, then moves onto
        // the current page's dot.
        if (Config.answerConfirmed && (!isActive((byte)58) || isDone((byte)58)))
        {
            if (!isActive((byte)58))
            {
                addLoopingSlot((byte)58, 0, 0, true);
            }
            else
            {
                setPaused(58, false);
                setDone(findSlot(58), false);
            }
            setOffset(58, cursorX, cursorY);
        }
    }

    private static final void tickRoll(int slot, int frame)
    {
        // The cell is reset for the current round while the sprite's mode is kept.
        byte phase = spriteAt(slot, 0).mode;
        spriteAt(slot, 0).setCell(137 + GameSave.roundIndex, true);
        spriteAt(slot, 0).setMode(phase);
        if (frame == 0)
        {
            GameScreen.registerLayerIndex(spriteAt(slot, 0));
        }
        // From frame 3 while a pick is awaited, the blink timer restarts with 30 + 50 * (6 -
        // frame). Example: frame 4 gives 130.
        if (frame > 2 && GameSave.awaitingPick)
        {
            Timers.cancel(GameSave.blinkTimerId);
            GameSave.blinkTimerId = Timers.start(30 + 50 * (6 - frame), 87, true);
            Timers.resumeTimer(GameSave.blinkTimerId);
        }
        // Replaces the timer updateSlots just armed with one from the roll speed table, keeping
        // the same tag.
        if (frame <= 6)
        {
            // Restart the slot's timer with the current roll speed
            int tag = Timers.getTag(slotHandles[slot]);
            Timers.cancel(slotHandles[slot]);
            slotHandles[slot] = (byte)Timers.start(Tables.rollStepTimes[GameSave.rollSpeed], tag, false);
            Timers.resumeTimer(slotHandles[slot]);
        }
        // Frame 6 with a chosen category jumps to that category's start without redrawing; the
        // next step advances from there.
        if (frame == 6)
        {
            if (GameSave.chosenCategory != -1)
            {
                setCurrentFrame(53, Tables.categoryStartFrames[GameSave.chosenCategory]);
            }
            return;
        }
        // Frame 7 counts a miss and updates the counters shown by the board slot of type 54.
        if (frame == 7)
        {
            GameSave.missCount++;
            GameSave.stopBlinking();
            // Shown items out of 30 in endless mode or 50 otherwise.
            String count = new StringBuffer().append("").append(++GameSave.itemsShown).append("/")
                    .append((GameSave.endlessMode ? 3 : 5) * 10).toString();
            ((ScrollingText)GameScreen.getSpriteAt(54, 1)).setText(Bytes.toBytes(count));
            String left;
            if (GameSave.endlessMode)
            {
                left = new StringBuffer().append("").append(GameSave.itemsShown - GameSave.missCount).toString();
            }
            else
            {
                left = new StringBuffer().append("").append(7 - GameSave.missCount).toString();
            }
            ((ScrollingText)GameScreen.getSpriteAt(54, 2)).setText(Bytes.toBytes(left));
            return;
        }
        // Stops one frame before the next category's start for categories 0 to 3, or on the last
        // frame. Example: category 1 stops at categoryStartFrames[2] - 1. A new verdict slot of
        // type 55 replaces any old one.
        if (GameSave.chosenCategory < 4 && GameSave.chosenCategory != -1 && frame == Tables.categoryStartFrames[GameSave.chosenCategory + 1] - 1
                || frame == slotFrameCounts[slot] - 1)
        {
            setDone(slot, true);
            removeSlot(55);
            // 196738 when the pick matches the correct category, 262274 otherwise; tickRollResult
            // sets that cell on the chosen category's sprite.
            Config.sortingVerdictFrame = GameSave.correctCategory == GameSave.chosenCategory ? 196738 : 262274;
            addSlotSimple((byte)55);
            return;
        }
        // One frame before the first category's start the round end is checked.
        if (frame == Tables.categoryStartFrames[0] - 1)
        {
            GameSave.checkRoundEnd();
        }
    }

    private static final void tickRollBoard(int slot, int frame)
    {
        // Everything runs once, when the board reaches its last frame.
        if (frame == slotFrameCounts[slot] - 1)
        {
            setDone(slot, true);
            for (int k = 0; k < 5; k++)
            {
                // Writes the five category keys as labels.
                textAt(slot, k).setText(Bytes.toBytes(new StringBuffer().append("").append(Tables.categoryKeys[k]).toString()));
            }
            GameScreen.registerLayerIndex(textAt(slot, 5));
            GameScreen.registerLayerIndex(textAt(slot, 6));
            GameScreen.registerLayerIndex(textAt(slot, 7));
            String count = new StringBuffer().append("").append(GameSave.itemsShown).append("/")
                    .append((GameSave.endlessMode ? 3 : 5) * 10).toString();
            textAt(slot, 6).setText(Bytes.toBytes(count));
            String left;
            if (GameSave.endlessMode)
            {
                left = new StringBuffer().append("").append(GameSave.itemsShown - GameSave.missCount).toString();
            }
            else
            {
                left = new StringBuffer().append("").append(7 - GameSave.missCount).toString();
            }
            textAt(slot, 7).setText(Bytes.toBytes(left));
            ColorBar itemBar = barAt(slot, 0); // before addSlotSimple rebuilds the component lists for its own slot
            // Adds the roll slot, then stops and pauses it at once so it waits for play to begin.
            addSlotSimple((byte)53);
            setDone(findSlot(53), true);
            setPaused(53, true);
            itemBar.setSolidColor(268435455);
            GameSave.activeItemSlot = GameScreen.registerLayerIndex(itemBar);
            // States 0 and 4 become 4 and show action 78.
            if (GameSave.frameState == 0 || GameSave.frameState == 4)
            {
                GameSave.frameState = 4;
                controller.showAction((byte)9, 78, true);
            }
        }
    }

    private static final void tickRollResult(int slot, int frame)
    {
        // Frame 1 sets the verdict cell on the sprite of the chosen category.
        if (frame == 1)
        {
            spriteAt(slot, GameSave.chosenCategory).setCell(Config.sortingVerdictFrame, true);
            if (Config.sortingVerdictFrame == 196738 || Config.sortingVerdictFrame == 262274)
            {
                SoundPlayer.playSound(9, 0);
                String count = new StringBuffer().append("").append(++GameSave.itemsShown).append("/")
                        .append((GameSave.endlessMode ? 3 : 5) * 10).toString();
                ((ScrollingText)GameScreen.getSpriteAt(54, 1)).setText(Bytes.toBytes(count));
                String left;
                if (GameSave.endlessMode)
                {
                    left = new StringBuffer().append("").append(GameSave.itemsShown - GameSave.missCount).toString();
                }
                else
                {
                    left = new StringBuffer().append("").append(7 - GameSave.missCount).toString();
                }
                ((ScrollingText)GameScreen.getSpriteAt(54, 2)).setText(Bytes.toBytes(left));
                GameSave.frameState = 2;
                int tag = Timers.getTag(slotHandles[slot]);
                Timers.cancel(slotHandles[slot]);
                // Holds the current frame for 700 before the next step, keeping the timer's tag.
                slotHandles[slot] = (byte)Timers.start(700, tag, false);
                Timers.resumeTimer(slotHandles[slot]);
                // Removing the roll slot can shift this slot's index, which is why the loop below
                // looks type 55 up again.
                removeSlot(53);
            }
        }
        // The labels are rewritten on every frame.
        for (int k = 0; k < 5; k++)
        {
            textAt(findSlot(55), k).setText(Bytes.toBytes(new StringBuffer().append("").append(Tables.categoryKeys[k])
                    .toString()));
        }
    }

    private static final void finishRollResult(int slot, int frame)
    {
        // Runs only for the two verdicts tickRoll sets.
        if (Config.sortingVerdictFrame == 196738 || Config.sortingVerdictFrame == 262274)
        {
            GameSave.checkRoundEnd();
            removeSlot(55);
        }
    }

    private static final void tickRollCollect(int slot, int frame)
    {
        // Each record sprite takes the round's cell and moves by the die's position, keeping its
        // own mode; the first one then takes the die's mode.
        GameSave.frameState = 3;
        Sprite die = (Sprite)GameScreen.getSpriteAt(53, 0);
        for (int k = 0; k < ResourceLoader.getRecordCount(56, frame); k++)
        {
            byte phase = spriteAt(slot, k).mode;
            spriteAt(slot, k).setCell(137 + GameSave.roundIndex, false);
            spriteAt(slot, k).moveBy(die.bounds.left, die.bounds.top);
            spriteAt(slot, k).setMode(phase);
        }
        spriteAt(slot, 0).setMode(die.mode);
    }

    private static final void finishRollCollect(int slot, int frame)
    {
        // Resumes the roll slot and redraws it at its stored frame.
        setPaused(53, false);
        setDone(findSlot(53), false);
        setCurrentFrameAndRefresh(53, slotCurrentFrames[findSlot(53)]);
        removeSlot(56);
        // The collect slot is removed before the state returns to 1.
        GameSave.frameState = 1;
    }

    private static final void tickScoreSummary(int slot, int frame)
    {
        // Stage B score is shown out of 140.
        textAt(slot, 0).setTextId(16);
        textAt(slot, 1).setTextId(54);
        ScrollingText text = textAt(slot, 3);
        textAt(slot, 2).setText(Bytes.toBytes(new StringBuffer().append(Persistence.stageBScore).append("/").append(140)
                .toString()));
        byte[] header = Bytes.concat(Bytes.replaceAll(ResourceLoader.getData(1085), Bytes.toBytes("$"),
                Bytes.toBytes(new StringBuffer().append("").append(Persistence.previousCorrectAnswers).toString())), Bytes.toBytes(" "));
        byte[] message;
        // Thresholds pick the message: below 40 text 1086, below 70 1087, below 100 1088, below
        // 120 1089, below 140 1090, otherwise 1091. Example: 85 gives 1088.
        if (Persistence.stageBScore < 40)
        {
            message = Bytes.concat(header, ResourceLoader.getData(1086));
        }
        else if (Persistence.stageBScore < 70)
        {
            message = Bytes.concat(header, ResourceLoader.getData(1087));
        }
        else if (Persistence.stageBScore < 100)
        {
            message = Bytes.concat(header, ResourceLoader.getData(1088));
        }
        else if (Persistence.stageBScore < 120)
        {
            message = Bytes.concat(header, ResourceLoader.getData(1089));
        }
        else if (Persistence.stageBScore < 140)
        {
            message = Bytes.concat(header, ResourceLoader.getData(1090));
        }
        else
        {
            message = Bytes.concat(header, ResourceLoader.getData(1091));
        }
        text.setText(message);
        Sprite track = findSprite(slot, 131124);
        Sprite thumb = findSprite(slot, 65588);
        Sprite upArrow = findSprite(slot, 131101);
        Sprite downArrow = findSprite(slot, 65565);
        if (text.isOverflowing())
        {
            text.setArrows(upArrow, downArrow);
            text.setScrollTrack(track, thumb, text.bounds.top, text.bounds.bottom);
            text.updateThumb();
            text.updateArrows();
        }
        else
        {
            thumb.visible = false;
            track.visible = false;
            upArrow.visible = false;
            downArrow.visible = false;
        }
        // The tip slot of type 51 is placed at the first bar's corner, and the bar is then hidden.
        setOffset(51, barAt(slot, 0).bounds.left, barAt(slot, 0).bounds.top);
        barAt(slot, 0).setVisible(false);
    }

    private static final void finishScoreSummary(int slot, int frame)
    {
        // The only finishing work for the score summary.
        GameSave.clearVariant();
    }

    private static final void finishBanner(int slot, int frame)
    {
        removeSlot(49);
    }

    private static final void finishSecondBanner(int slot, int frame)
    {
        removeSlot(50);
    }

    private static final void tickSnapshotFade(int slot, int frame)
    {
        // Frames 0 to 2 replace the first bar with the snapshot sprite.
        if (frame < 3)
        {
            Widget widget = barAt(slot, 0);
            GameScreen.replaceSprite(widget, new Sprite((short)widget.bounds.left, (short)widget.bounds.top,
                    GameController.snapshot, (byte)-1, (byte)0), true);
            return;
        }
        if (GameController.snapshot != null)
        {
            GameController.snapshot = null;
        }
    }

    private static final void finishSnapshotFade(int slot, int frame)
    {
        // Replaces this slot with the tip page slot.
        removeSlot(48);
        addSlotSimple((byte)51);
        GameController.displayable.updateHud(26, (byte)63, 29, (byte)64);
    }

    private static final void tickDialog(int slot, int frame)
    {
        // At frame 2 in mode 9 the dialog stops and the option menu of type 60 plays forward from
        // frame 0.
        if (frame == 2 && controller.mode == 9)
        {
            setDone(slot, true);
            setPaused(1, true);
            setReversed(findSlot(60), false);
            setCurrentFrameAndRefresh(60, 0);
            setPaused(60, false);
            setDone(findSlot(60), false);
        }
    }

    private static final void finishDialog(int slot, int frame)
    {
        // Forward finishing opens the message popup that matches the mode; reverse finishing
        // leaves the dialog.
        if (isForward(slot))
        {
            switch (controller.mode)
            {
                case 9:
                    // The pause menu's selected item decides the popup.
                    switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor])
                    {
                        case 45:
                        {
                            short target;
                            if ((target = Config.pauseReturnState) == 15)
                            {
                                target = Config.dialogReturnState;
                            }
                            if (target == 23)
                            {
                                // addSlotSimple returns the new index, which setDone stops on its
                                // first frame.
                                setDone(addSlotSimple((byte)57), true);
                            }
                            else
                            {
                                // Message popups start at frame 2 here; showMessage skips its icon
                                // and color setup on that frame.
                                addSlotAt((byte)2, 2);
                            }
                            GameController.displayable.updateHud(-1, (byte)-1, 25, (byte)64);
                            break;
                        }
                        case 46:
                            // A volume slot of type 61 starts at the current volume and stops at
                            // once.
                            setDone(addSlotAt((byte)61, SoundPlayer.volumeIndex), true);
                            GameController.displayable.updateHud(-1, (byte)-1, 25, (byte)64);
                            break;
                        case 47:
                        {
                            addSlotAt((byte)2, 2);
                            GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 14:
                {
                    addSlotAt((byte)2, 0);
                    break;
                }
                case 15:
                    switch (Config.dialogType)
                    {
                        case 0:
                        {
                            addSlotAt((byte)2, 0);
                            GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                            break;
                        }
                        case 1:
                        {
                            addSlotAt((byte)2, 0);
                            GameController.displayable.updateHud(-1, (byte)-1, -1, (byte)-1);
                            break;
                        }
                        case 2:
                        case 3:
                        case 6:
                        {
                            addSlotAt((byte)2, 0);
                            GameController.displayable.updateHud(24, (byte)63, 25, (byte)64);
                            break;
                        }
                        case 4:
                        case 5:
                        {
                            // Sound 1 plays with loop count -1 before the popup.
                            SoundPlayer.playSound(1, -1);
                            addSlotAt((byte)2, 0);
                            GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
                            break;
                        }
                        case 7:
                        case 8:
                        case 12:
                        case 13:
                        {
                            SoundPlayer.stopSound();
                            addSlotAt((byte)2, 2);
                            GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                            break;
                        }
                        case 9:
                        {
                            addSlotAt((byte)2, 2);
                            switch (Config.dialogTextId)
                            {
                                case 4:
                                case 100:
                                    SoundPlayer.stopSound();
                                    GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                                    break;
                                case 49:
                                case 91:
                                case 92:
                                case 93:
                                case 94:
                                case 95:
                                case 98:
                                case 99:
                                    GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                                    break;
                                case 78:
                                    if (GameSave.endlessMode)
                                    {
                                        GameController.displayable.updateHud(24, (byte)63, 32, (byte)64);
                                        break;
                                    }
                                    GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
                                    break;
                                case 101:
                                case 107:
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                    SoundPlayer.stopSound();
                                    GameController.displayable.updateHud(-1, (byte)-1, 40, (byte)64);
                                    break;
                                default:
                                    GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
                                    break;
                            }
                            break;
                        }
                        case 10:
                        {
                            addSlotAt((byte)2, 2);
                            if (GameSave.endlessMode)
                            {
                                GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
                                break;
                            }
                            GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                            break;
                        }
                        case 11:
                        {
                            addSlotAt((byte)2, 2);
                            if (GameSave.stageCleared)
                            {
                                GameController.displayable.updateHud(24, (byte)63, 29, (byte)64);
                                break;
                            }
                            GameController.displayable.updateHud(30, (byte)63, 31, (byte)64);
                            break;
                        }
                        case 14:
                        {
                            // Keep a pending track only if it was not set to loop
                            if (SoundPlayer.currentId != -1)
                            {
                                // Example: after stopSound the pending track is restored only when
                                // it loops forever; otherwise the ID is set to -1.
                                int track = -1;
                                int loop = 0;
                                if (SoundPlayer.loopCount == -1)
                                {
                                    track = SoundPlayer.currentId;
                                    loop = -1;
                                }
                                SoundPlayer.stopSound();
                                SoundPlayer.currentId = track;
                                SoundPlayer.loopCount = loop;
                            }
                            addSlotAt((byte)2, 2);
                            GameController.displayable.updateHud(24, (byte)63, 25, (byte)64);
                            break;
                        }
                        case 15:
                        {
                            SoundPlayer.stopSound();
                            addSlotAt((byte)2, 2);
                            GameController.displayable.updateHud(-1, (byte)-1, 25, (byte)64);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            // Reverse finishing resolves the dialog: resume, change state or save.
            switch (controller.mode)
            {
                case 9:
                    switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor])
                    {
                        case 44:
                            removeSlot(60);
                            Config.pauseMenu = -1;
                            controller.resumeState(Config.pauseReturnState);
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    switch (Config.dialogType)
                    {
                        case 9:
                            switch (Config.dialogTextId)
                            {
                                case 49:
                                    controller.requestState((short)19, (short)4);
                                    break;
                                case 78:
                                    controller.resumeState(Config.dialogReturnState);
                                    Timers.resumeTimer(Timers.start(1, 88, false));
                                    break;
                                case 98:
                                    controller.resumeState(Config.dialogReturnState);
                                    GameController.displayable.updateHud(32, (byte)63, 29, (byte)64);
                                    break;
                                case 99:
                                    if (Config.dialogAnswerCommand == 63)
                                    {
                                        // Add a tenth of the score, rounded
                                        GameSave.variantScore += GameSave.score / 10 + (GameSave.score % 10 < 5 ? 0 : 1);
                                        // Rounding example for the sum above: score 47 adds 4 + 1
                                        // = 5, score 44 adds 4; endless mode then ends and state
                                        // 22 is requested.
                                        GameSave.endlessMode = false;
                                        controller.requestState((short)22, (short)3);
                                    }
                                    if (Config.dialogAnswerCommand == 64)
                                    {
                                        controller.resumeState(Config.dialogReturnState);
                                        GameController.displayable.updateHud(32, (byte)63, 29, (byte)64);
                                    }
                                    break;
                                case 100:
                                    controller.resumeState(Config.dialogReturnState);
                                    GameController.displayable.updateHud(26, (byte)63, 25, (byte)64);
                                    break;
                                default:
                                    if (Config.dialogAnswerCommand == 64)
                                    {
                                        // The looping track restarts only when the quit prompt is
                                        // dismissed.
                                        if (Config.dialogTextId == Config.quitPromptTextId && SoundPlayer.currentId != -1
                                                && SoundPlayer.loopCount == -1)
                                        {
                                            SoundPlayer.playSound(SoundPlayer.currentId, SoundPlayer.loopCount);
                                        }
                                        controller.resumeState(Config.dialogReturnState);
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            switch (Config.dialogTextId)
                            {
                                case 87:
                                case 88:
                                case 89:
                                    GameSave.endlessMode = false;
                                    GameSave.frameState = -1;
                                    Config.quitPromptTextId = 94;
                                    controller.requestState((short)22, (short)3);
                                    break;
                                case 91:
                                case 92:
                                case 93:
                                    if (Config.dialogAnswerCommand == 63)
                                    {
                                        controller.requestState((short)23, (short)3);
                                        break;
                                    }
                                    if (Config.dialogAnswerCommand == 64)
                                    {
                                        controller.requestState((short)7, (short)3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Runs for every text ID of dialog type 10, after any state request.
                            GameSave.resetState();
                            // Saves frame 0 in endless mode or for IDs below 90, and frame 1
                            // otherwise.
                            GameSave.saveFrame(GameSave.endlessMode || Config.dialogTextId < 90 ? 0 : 1);
                            Persistence.save();
                            break;
                        case 11:
                            // A cleared stage resets slot 0 and goes to state 20; otherwise slot 1
                            // is reset and the answer decides.
                            if (GameSave.stageCleared)
                            {
                                GameSave.resetSlot(0);
                                Persistence.save();
                                controller.requestState((short)20, (short)3);
                                break;
                            }
                            GameSave.resetSlot(1);
                            Persistence.save();
                            if (Config.dialogAnswerCommand == 63)
                            {
                                controller.requestState((short)13, (short)3);
                                break;
                            }
                            if (Config.dialogAnswerCommand == 64)
                            {
                                controller.requestState((short)7, (short)3);
                            }
                            break;
                        default:
                            if (Config.dialogAnswerCommand == 64)
                            {
                                controller.resumeState(Config.dialogReturnState);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // The dialog slot is removed last, after the new slots and state requests, so
        // onSlotFinished finds the index no longer holding type 1.
        removeSlot(1);
    }

    /**
     * Builds the message popup for the current game state.
     */
    private static final void showMessage(int slot, int frame)
    {
        // Track, thumb and arrows are fetched first because the mode branches below may refresh no
        // other slot.
        Sprite track = findSprite(slot, 131124);
        Sprite thumb = findSprite(slot, 65588);
        Sprite upArrow = findSprite(slot, 131101);
        Sprite downArrow = findSprite(slot, 65565);
        // Frame 2 keeps the icons and colors as drawn; earlier frames set them.
        if (frame != 2)
        {
            // The four rank icons sit in consecutive layers from the sprite found here.
            byte firstIcon = findSprite(slot, 60).layerIndex;
            if (controller.mode == 15 && (Config.dialogType == 2 || Config.dialogType == 3 || Config.dialogType == 4
                    || Config.dialogType == 5 || Config.dialogType == 6 || Config.dialogType == 7
                    || Config.dialogType == 8))
            {
                barAt(slot, 1).setSolidColor(16645945);
                for (int k = 0; k < 4; k++)
                {
                    GameScreen.sprites[slot][firstIcon + k].setVisible(false);
                }
            }
            else if (Persistence.firstLaunch)
            {
                barAt(slot, 1).setSolidColor(16645945);
                for (int k = 0; k < 4; k++)
                {
                    GameScreen.sprites[slot][firstIcon + k].setVisible(false);
                }
            }
            else
            {
                // Rank of the current progress; ranks 0 to 3 have colors, any other gives -1.
                Config.pageOfDayRank = controller.pageRank(Persistence.progress);
                Sprite badge;
                (badge = spriteAt(slot, 4)).setFrameIndex(56 + Config.pageOfDayRank, 0, false);
                int color;
                switch (Config.pageOfDayRank)
                {
                    case 0:
                        color = 5566975;
                        break;
                    case 1:
                        color = 16645945;
                        break;
                    case 2:
                        color = 10944313;
                        break;
                    case 3:
                        color = 16767289;
                        break;
                    default:
                        color = -1;
                        break;
                }
                // Keep only the icon of the reached rank
                for (int k = 0; k < 4; k++)
                {
                    // Keeps only the icon of the reached rank.
                    if (k != Config.pageOfDayRank)
                    {
                        GameScreen.sprites[slot][firstIcon + k].setVisible(false);
                    }
                }
                barAt(slot, 1).setSolidColor(color);
            }
        }
        // The message text is registered in every mode.
        GameScreen.registerLayerIndex(textAt(slot, 0));
        switch (controller.mode)
        {
            case 9:
                switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor])
                {
                    case 45:
                        textAt(slot, 0).setTextId(65);
                        break;
                    case 47:
                        textAt(slot, 0).setTextId(Config.quitPromptTextId);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (!Persistence.firstLaunch)
                {
                    textAt(slot, 0).setTextId(controller.textIdForPage(Persistence.progress));
                    break;
                }
                textAt(slot, 0).setTextId(70);
                break;
            case 15:
                switch (Config.dialogType)
                {
                    case 0:
                    {
                        // Page count is the text length in 160-byte pages plus one. Example: 350
                        // bytes give 3, written over the '$' of text 49.
                        int pages = ResourceLoader.getData(controller.textIdForPage(Persistence.progress)).length / 160 + 1;
                        textAt(slot, 0).setText(Bytes.replaceAll(ResourceLoader.getData(49), Bytes.toBytes("$"),
                                Bytes.toBytes(new StringBuffer().append(pages).append("").toString())));
                        break;
                    }
                    case 9:
                        if (Config.dialogTextId == 49)
                        {
                            int pages = ResourceLoader.getData(controller.textIdForPage(Config.pageStripCursor + Config.pageStripOffset)).length
                                    / 160 + 1;
                            textAt(slot, 0).setText(Bytes.replaceAll(ResourceLoader.getData(49), Bytes.toBytes("$"),
                                    Bytes.toBytes(new StringBuffer().append(pages).append("").toString())));
                            break;
                        }
                        if (Config.dialogTextId == 78)
                        {
                            // Clears the quit prompt ID before the game-start text is built.
                            Config.quitPromptTextId = -1;
                            byte[] template = ResourceLoader.getData(78);
                            // Endless mode has 3 rounds, otherwise 5; the text shows 10 times
                            // that.
                            int rounds = GameSave.endlessMode ? 3 : 5;
                            byte[] text = Bytes.replaceAll(template, Bytes.toBytes("$"),
                                    Bytes.toBytes(new StringBuffer().append("").append(10 * rounds).toString()));
                            if (GameSave.endlessMode)
                            {
                                text = Bytes.concat(Bytes.concat(Bytes.concat(text, Bytes.toBytes(" ")),
                                        ResourceLoader.getData(67)), Bytes.toBytes(" "));
                                if (Persistence.bestScore > 0)
                                {
                                    byte[] extra = Bytes.replaceAll(ResourceLoader.getData(90), Bytes.toBytes("$"),
                                            Bytes.toBytes(new StringBuffer().append("").append(Persistence.bestScore)
                                                    .toString()));
                                    text = Bytes.concat(Bytes.concat(text, Bytes.toBytes(" ")), extra);
                                }
                            }
                            textAt(slot, 0).setText(text);
                            break;
                        }
                        textAt(slot, 0).setTextId(Config.dialogTextId);
                        break;
                    case 10:
                    {
                        int grade;
                        // Score over 6 in endless mode or over 15 otherwise, capped at 2, picks
                        // texts 87 to 89 or 91 to 93. Example: non-endless score 35 gives 2 and
                        // text 93.
                        if ((grade = GameSave.score / (GameSave.endlessMode ? 6 : 15)) > 2)
                        {
                            grade = 2;
                        }
                        Config.dialogTextId = (GameSave.endlessMode ? 87 : 91) + grade;
                        byte[] text = Bytes.replaceAll(ResourceLoader.getData(Config.dialogTextId), Bytes.toBytes("$"),
                                Bytes.toBytes(new StringBuffer().append("").append(GameSave.score).toString()));
                        textAt(slot, 0).setText(text);
                        GameSave.resetState();
                        GameSave.saveFrame(GameSave.endlessMode ? 0 : 1);
                        Persistence.save();
                        break;
                    }
                    case 11:
                    {
                        // progressSum / 33 is added to the text ID in place. Example: 70 gives 2,
                        // and '$' becomes "70%".
                        int grade = GameSave.progressSum / 33;
                        Config.dialogTextId += grade;
                        byte[] text = Bytes.replaceAll(ResourceLoader.getData(Config.dialogTextId), Bytes.toBytes("$"),
                                Bytes.toBytes(new StringBuffer().append(GameSave.progressSum).append("%").toString()));
                        textAt(slot, 0).setText(text);
                        GameSave.resetSlot(GameSave.stageCleared ? 0 : 1);
                        Persistence.save();
                        break;
                    }
                    case 15:
                        // Only return state 8 fills the '#' with the current link's URL.
                        if (Config.dialogReturnState == 8)
                        {
                            textAt(slot, 0).setText(Bytes.replaceAll(ResourceLoader.getData(Config.dialogTextId),
                                    Bytes.toBytes("#"), Bytes.toBytes(GameController.appUrls[Config.currentLinkIndex])));
                        }
                        break;
                    default:
                        textAt(slot, 0).setTextId(Config.dialogTextId);
                        break;
                }
                break;
            case 16:
            {
                textAt(slot, 0).setTextId(48);
                Widget numberFieldBar = barAt(slot, 2);
                // A number editor is built over the third bar, which is then hidden.
                Config.phoneNumberEditor = new NameEditor(numberFieldBar.bounds, (byte)4, 14, 2, true, (byte)1);
                numberFieldBar.setVisible(false);
                Config.phoneNumberEditor.setRunning(true);
                GameScreen.addLayerSprite(slot, Config.phoneNumberEditor);
                break;
            }
            case 36:
                textAt(slot, 0).setTextId(42);
                break;
            default:
                break;
        }
        // The first bar frames the message.
        Widget frameBar = barAt(slot, 0);
        if (textAt(slot, 0).isOverflowing())
        {
            // The scroll range follows the frame bar, which is hidden afterwards.
            textAt(slot, 0).setScrollTrack(track, thumb, frameBar.bounds.top, frameBar.bounds.bottom);
            textAt(slot, 0).setArrows(upArrow, downArrow);
            textAt(slot, 0).updateArrows();
        }
        else
        {
            thumb.visible = false;
            track.visible = false;
            upArrow.visible = false;
            downArrow.visible = false;
        }
        frameBar.visible = false;
        setDone(slot, true);
    }

    private static final void tickOptionMenu(int slot, int frame)
    {
        // With pause menu 8, frame 1 is skipped: forward jumps to 2, reverse back to 0.
        if (frame == 1 && Config.pauseMenu == 8)
        {
            if (isForward(slot))
            {
                setCurrentFrameAndRefresh(60, 2);
                return;
            }
            setCurrentFrameAndRefresh(60, 0);
            return;
        }
        // Any later frame fills and registers the menu texts and places the highlight on the
        // cursor item.
        if (frame > 0)
        {
            // color1 of the highlight bar, set before its position.
            barAt(slot, 0).color1 = -1448673479;
            GameScreen.registerLayerIndex(barAt(slot, 0));
            for (int k = 0; k < Tables.menuItemTexts[Config.pauseMenu].length; k++)
            {
                textAt(slot, k).setTextId(Tables.menuItemTexts[Config.pauseMenu][k]);
                GameScreen.registerLayerIndex(textAt(slot, k));
            }
            // Moves the highlight to the selected item's top-left corner.
            barAt(slot, 0).setPosition(textAt(slot, Config.pauseMenuCursor).bounds.left, textAt(slot, Config.pauseMenuCursor).bounds.top);
            setDone(slot, true);
            return;
        }
        // Reverse play back at frame 0 hides the menu and lets the dialog of type 1 run again
        // toward its finish.
        if (!isForward(slot))
        {
            setPaused(60, true);
            setDone(findSlot(60), true);
            setDone(findSlot(1), false);
            setPaused(1, false);
        }
    }

    private static final void tickHighlight(int slot, int frame)
    {
        // Group 35 sprites take palette 1, when present.
        Sprite[] sprites;
        if ((sprites = findSprites(slot, 35)) != null)
        {
            for (int k = 0; k < sprites.length; k++)
            {
                sprites[k].setPalette(1);
            }
        }
    }

    private static final void finishHighlight(int slot, int frame)
    {
        // Forward play opens page type 26; reverse returns to page 21 at the saved cursor frame.
        // Either way the HUD gets the same labels.
        if (isForward(slot))
        {
            removeSlot(25);
            addSlot((byte)26, 0, false, true);
        }
        else
        {
            removeSlot(25);
            addSlot((byte)21, Config.activeMenuCursor, false, true);
        }
        GameController.displayable.updateHud(26, (byte)63, 25, (byte)64);
    }

    private static final void tickHighlightedMenu(int slot, int frame)
    {
        Sprite[] sprites;
        if ((sprites = findSprites(slot, 35)) != null)
        {
            for (int k = 0; k < sprites.length; k++)
            {
                sprites[k].setPalette(1);
            }
        }
        // Sets the palette before filling the menu texts.
        updateMenuTexts(slot, frame);
    }

    private static final void finishThirdChoice(int slot, int frame)
    {
        // Forward play opens type 23; reverse returns to page 21 at the saved cursor frame.
        if (isForward(slot))
        {
            removeSlot(22);
            addSlot((byte)23, 0, false, true);
            return;
        }
        removeSlot(22);
        addSlot((byte)21, Config.activeMenuCursor, false, true);
    }

    /**
     * Scrolling list of 32 records, four visible at a time.
     */
    private static final void tickRecordList(int slot, int frame)
    {
        // Marker sprites start at index 6 and shift to 7 on the scrolling frames 5 to 9.
        int firstMarker = 6;
        if (frame == 0)
        {
            // An entry not toggled shows HUD 37 and stops; a toggled one shows HUD 38, releases
            // this slot's input lock and plays forward.
            if (!GameSave.selectionToggled[GameSave.selectionIndex])
            {
                GameController.displayable.updateHud(GameSave.selectionToggled[GameSave.selectionIndex] ? 38 : 37, (byte)63, 36, (byte)64);
                setDone(slot, true);
            }
            else
            {
                GameController.displayable.updateHud(38, (byte)63, 36, (byte)64);
                if ((blockMask & 1 << slot) != 0)
                {
                    blockMask &= ~(1 << slot);
                    GameScreen.setInputLocked(false);
                }
                setReversed(slot, false);
            }
        }
        // Frame 1 backward jumps to frame 0; forward sets the reverse bit so the next resume plays
        // back.
        if (frame == 1)
        {
            if (!isForward(slot))
            {
                setCurrentFrameAndRefresh(59, 0);
                return;
            }
            setReversed(slot, true);
        }
        // Frame 2 forward locks input again if the lock was released.
        if (frame == 2 && isForward(slot) && (blockMask & 1 << slot) == 0)
        {
            blockMask |= 1 << slot;
            GameScreen.setInputLocked(true);
        }
        // The list index moves back on frame 9 in reverse and forward on frame 10, wrapping within
        // 32 entries.
        if (frame == 9 && !isForward(slot))
        {
            GameSave.selectionIndex--;
            if (GameSave.selectionIndex < 0)
            {
                GameSave.selectionIndex = 31;
            }
        }
        if (frame == 10 && isForward(slot))
        {
            GameSave.selectionIndex++;
            if (GameSave.selectionIndex >= 32)
            {
                GameSave.selectionIndex = 0;
            }
        }
        // During the scroll the row widgets are clipped to the first bar, which is hidden.
        if (frame >= 5 && frame <= 9)
        {
            firstMarker++;
            Widget frameBar;
            Rect clip = (frameBar = barAt(slot, 0)).bounds;
            frameBar.visible = false;
            spriteAt(slot, 1).setClipRect(clip);
            spriteAt(slot, 7).setClipRect(clip);
            spriteAt(slot, 8).setClipRect(clip);
            textAt(slot, 1).setClipRect(clip);
            spriteAt(slot, 5).setClipRect(clip);
            spriteAt(slot, 15).setClipRect(clip);
            spriteAt(slot, 16).setClipRect(clip);
            textAt(slot, 5).setClipRect(clip);
        }
        else
        {
            Widget frameBar;
            Rect clip = (frameBar = barAt(slot, 0)).bounds;
            frameBar.visible = false;
            spriteAt(slot, 4).setClipRect(clip);
            spriteAt(slot, 12).setClipRect(clip);
            spriteAt(slot, 13).setClipRect(clip);
            textAt(slot, 4).setClipRect(clip);
        }
        textAt(slot, 0).setTextId(17);
        for (int row = 0; row < 4; row++)
        {
            // Rows wrap over 32 entries. Example: index 30 shows entries 30, 31, 0 and 1.
            int entry = (GameSave.selectionIndex + row) % 32;
            // On frames 0 and 1 the top row uses the text two IDs later.
            if (row == 0 && (frame == 0 || frame == 1))
            {
                textAt(slot, 1 + row).setTextId(GameSave.selectionPositions[entry] + 2);
            }
            else
            {
                textAt(slot, 1 + row).setTextId(GameSave.selectionPositions[entry]);
            }
            Sprite icon;
            (icon = spriteAt(slot, row + 1)).setFrameIndex(GameSave.selectionToggled[entry] ? 182 : 183, icon.frameId, false);
            // The top row's first marker always shows; the others show only for toggled entries.
            spriteAt(slot, firstMarker + 2 * row).visible = row == 0 ? true : GameSave.selectionToggled[entry];
            spriteAt(slot, firstMarker + 2 * row + 1).visible = GameSave.selectionToggled[entry];
        }
        if (frame >= 5 && frame <= 9)
        {
            // The markers move by 5 per index plus the scroll step. Example: index 3 on frame 7
            // gives 15 + 3 = 18. The fifth row shows the entry coming into view.
            int shift = GameSave.selectionIndex * 5 + (frame - 5 + 1);
            int entry = (GameSave.selectionIndex + 4) % 32;
            textAt(slot, 5).setTextId(GameSave.selectionPositions[entry]);
            spriteAt(slot, firstMarker + 8).visible = GameSave.selectionToggled[entry];
            spriteAt(slot, firstMarker + 8 + 1).visible = GameSave.selectionToggled[entry];
            Sprite icon;
            (icon = spriteAt(slot, 5)).setFrameIndex(GameSave.selectionToggled[entry] ? 182 : 183, icon.frameId, false);
            Widget topMarker = spriteAt(slot, 17);
            Widget bottomMarker = spriteAt(slot, 18);
            topMarker.moveBy(0, shift);
            bottomMarker.moveBy(0, shift);
        }
        else
        {
            // Outside the scroll the markers move by 5 per index.
            int shift = GameSave.selectionIndex * 5;
            Widget topMarker = spriteAt(slot, 14);
            Widget bottomMarker = spriteAt(slot, 15);
            topMarker.moveBy(0, shift);
            bottomMarker.moveBy(0, shift);
        }
        // The last frame forward jumps to frame 0; backward it locks input again.
        if (frame == slotFrameCounts[slot] - 1)
        {
            if (isForward(slot))
            {
                setCurrentFrameAndRefresh(59, 0);
                return;
            }
            if ((blockMask & 1 << slot) == 0)
            {
                blockMask |= 1 << slot;
                GameScreen.setInputLocked(true);
            }
        }
    }

    /**
     * Scrolling list of entries, four visible at a time.
     */
    private static final void tickScrollList(int slot, int frame)
    {
        int firstMarker = 6;
        // The last frame forward jumps to frame 0 and skips the rest.
        if (frame == slotFrameCounts[slot] - 1 && isForward(slot))
        {
            setCurrentFrameAndRefresh(46, 0);
            return;
        }
        // Frame 0 forward advances the index, wrapping at the row count, and the slot stops there
        // in both directions.
        if (frame == 0)
        {
            if (isForward(slot))
            {
                GameSave.selectionIndex++;
                if (GameSave.selectionIndex >= GameSave.choiceRows.length)
                {
                    GameSave.selectionIndex = 0;
                }
            }
            setDone(slot, true);
        }
        // Frame 5 in reverse moves the index back, wrapping to the last row.
        if (frame == 5 && !isForward(slot))
        {
            GameSave.selectionIndex--;
            if (GameSave.selectionIndex < 0)
            {
                GameSave.selectionIndex = GameSave.choiceRows.length - 1;
            }
        }
        if (frame >= 1 && frame <= 5)
        {
            firstMarker++;
            Widget frameBar;
            Rect clip = (frameBar = barAt(slot, 0)).bounds;
            frameBar.visible = false;
            spriteAt(slot, 1).setClipRect(clip);
            spriteAt(slot, 7).setClipRect(clip);
            spriteAt(slot, 8).setClipRect(clip);
            textAt(slot, 1).setClipRect(clip);
            spriteAt(slot, 5).setClipRect(clip);
            spriteAt(slot, 15).setClipRect(clip);
            spriteAt(slot, 16).setClipRect(clip);
            textAt(slot, 5).setClipRect(clip);
        }
        // The title is the saved cursor item of menu 4.
        textAt(slot, 0).setTextId(Tables.menuItemTexts[4][Config.savedMenuCursors[4]]);
        for (int row = 0; row < 4; row++)
        {
            int entry = (GameSave.selectionIndex + row) % GameSave.choiceRows.length;
            ScrollingText text;
            (text = textAt(slot, 1 + row)).setTextId(GameSave.choiceRows[entry]);
            // Each row starts with scrolling mode 0; only an overflowing top row animates.
            text.startMode((byte)0);
            spriteAt(slot, firstMarker + 2 * row).visible = row == 0;
            spriteAt(slot, firstMarker + 2 * row + 1).visible = false;
            if (row == 0 && text.isOverflowing())
            {
                text.startAnimation();
            }
        }
        if (frame >= 1 && frame <= 5)
        {
            // Markers move 25 per index plus 5 per scroll frame. Example: index 2 on frame 3 gives
            // 50 + 15 = 65.
            int shift = GameSave.selectionIndex * 25 + (5 * (frame - 1) + 5);
            int entry = (GameSave.selectionIndex + 4) % GameSave.choiceRows.length;
            textAt(slot, 5).setTextId(GameSave.choiceRows[entry]);
            spriteAt(slot, firstMarker + 8).visible = false;
            spriteAt(slot, firstMarker + 8 + 1).visible = false;
            Widget topMarker = spriteAt(slot, 17);
            Widget bottomMarker = spriteAt(slot, 18);
            topMarker.moveBy(0, shift);
            bottomMarker.moveBy(0, shift);
            return;
        }
        // Outside the scroll the markers move 25 per index.
        int shift = GameSave.selectionIndex * 25;
        Widget topMarker = spriteAt(slot, 14);
        Widget bottomMarker = spriteAt(slot, 15);
        topMarker.moveBy(0, shift);
        bottomMarker.moveBy(0, shift);
    }

    private static final void tickScrollListEnd(int slot, int frame)
    {
        // The last frame stops the slot and clips one widget set; other frames clip another.
        int lastFrame = slotFrameCounts[slot] - 1;
        if (frame == lastFrame)
        {
            setDone(slot, true);
            Widget frameBar;
            Rect clip = (frameBar = barAt(slot, 0)).bounds;
            frameBar.visible = false;
            spriteAt(slot, 5).setClipRect(clip);
            spriteAt(slot, 6).setClipRect(clip);
            spriteAt(slot, 7).setClipRect(clip);
            textAt(slot, 1).setClipRect(clip);
            spriteAt(slot, 3).setClipRect(clip);
            spriteAt(slot, 10).setClipRect(clip);
            spriteAt(slot, 11).setClipRect(clip);
            textAt(slot, 3).setClipRect(clip);
        }
        else
        {
            Widget frameBar;
            Rect clip = (frameBar = barAt(slot, 0)).bounds;
            frameBar.visible = false;
            spriteAt(slot, 2).setClipRect(clip);
            spriteAt(slot, 12).setClipRect(clip);
            spriteAt(slot, 13).setClipRect(clip);
            textAt(slot, 4).setClipRect(clip);
        }
        ScrollingText title;
        (title = textAt(slot, 0)).clearClipRect();
        title.setTextId(Tables.menuItemTexts[4][Config.savedMenuCursors[4]]);
        for (int row = 0; row < 4; row++)
        {
            int entry = (GameSave.selectionIndex + row) % GameSave.choiceRows.length;
            ScrollingText text = textAt(slot, 1 + row);
            // On the last frame the top row gets arrows and the text one ID later.
            if (row == 0 && frame == lastFrame)
            {
                text.setArrows(findSprite(slot, 262173), findSprite(slot, 196637));
                text.updateArrows();
                text.setTextId(GameSave.choiceRows[entry] + 1);
            }
            else
            {
                text.setTextId(GameSave.choiceRows[entry]);
                text.startMode((byte)0);
            }
            spriteAt(slot, 6 + 2 * row).visible = row == 0;
            spriteAt(slot, 6 + 2 * row + 1).visible = false;
        }
        // Markers move 20 per index.
        int shift = GameSave.selectionIndex * 20;
        Widget topMarker = spriteAt(slot, 14);
        Widget bottomMarker = spriteAt(slot, 15);
        topMarker.moveBy(0, shift);
        bottomMarker.moveBy(0, shift);
    }

    private static final void finishScrollListEnd(int slot, int frame)
    {
        // Removes the slot, sets the HUD and resumes state 18.
        removeSlot(47);
        GameController.displayable.updateHud(26, (byte)63, 29, (byte)64);
        controller.resumeState((short)18);
    }

    private static final void tickQuadrantIntro(int slot, int frame)
    {
        // Bars are colored from frame 1 on.
        if (frame > 0)
        {
            barAt(slot, 0).setSolidColor(8775959);
            barAt(slot, 1).setSolidColor(4113664);
            barAt(slot, 2).setSolidColor(13431393);
            barAt(slot, 3).setSolidColor(8775959);
        }
        // textLayers[0] is the number of texts this frame built, so the checks skip labels the
        // frame lacks.
        if (0 < textLayers[0])
        {
            textAt(slot, 0).setTextId(15);
        }
        if (1 < textLayers[0])
        {
            textAt(slot, 1).setTextId(16);
        }
        if (frame >= 2)
        {
            // The highlight sprite takes the chosen quadrant's bounds, and the other three get
            // labels 104 to 106 in order. Example: quadrant 1 gives 104 to the first bar, 105 to
            // the third and 106 to the fourth.
            int label = 2;
            for (int k = 0; k < 4; k++)
            {
                if (k == Config.overviewQuadrant)
                {
                    findSprite(slot, 178).bounds = barAt(slot, k).bounds.copy();
                }
                else
                {
                    textAt(slot, label).bounds = barAt(slot, k).bounds.copy();
                    textAt(slot, label).setTextId(104 + label - 2);
                    label++;
                }
            }
            // The rank label and score show when enough texts exist.
            if (5 < textLayers[0])
            {
                textAt(slot, 5).setTextId(112);
                textAt(slot, 6).setText(Bytes.toBytes(new StringBuffer().append("").append(GameSave.rankScore()).toString()));
            }
        }
        // The hint action shows once, on frame 2.
        if (frame == 2 && !Config.overviewHintShown)
        {
            controller.showAction((byte)9, 107, true);
            Config.overviewHintShown = true;
        }
        if (frame == 3)
        {
            setDone(slot, true);
        }
        // Frames 4 and 5 register different sprites as the blinking button.
        if (frame == 5)
        {
            Config.overviewBlinkButtonIndex = GameScreen.registerLayerIndex(spriteAt(slot, 8));
        }
        if (frame == 4)
        {
            Config.overviewBlinkButtonIndex = GameScreen.registerLayerIndex(spriteAt(slot, 6));
        }
    }

    private static final void tickQuadrantReveal(int slot, int frame)
    {
        // Bars and rank texts are set on every frame.
        barAt(slot, 0).setSolidColor(8775959);
        barAt(slot, 1).setSolidColor(4113664);
        barAt(slot, 2).setSolidColor(13431393);
        barAt(slot, 3).setSolidColor(8775959);
        textAt(slot, 0).setTextId(112);
        textAt(slot, 1).setText(Bytes.toBytes(new StringBuffer().append("").append(GameSave.rankScore()).toString()));
        // Frames up to 4 place the highlight and labels as the intro does, or only the highlight
        // when fewer texts exist.
        if (frame <= 4)
        {
            if (5 < textLayers[0])
            {
                textAt(slot, 5).setTextId(15);
            }
            if (6 < textLayers[0])
            {
                textAt(slot, 6).setTextId(16);
            }
            int label = 2;
            if (2 < textLayers[0])
            {
                for (int k = 0; k < 4; k++)
                {
                    if (k == Config.overviewQuadrant)
                    {
                        findSprite(slot, 178).bounds = barAt(slot, k).bounds.copy();
                    }
                    else
                    {
                        textAt(slot, label).bounds = barAt(slot, k).bounds.copy();
                        textAt(slot, label).setTextId(104 + label - 2);
                        label++;
                    }
                }
            }
            else
            {
                findSprite(slot, 178).bounds = barAt(slot, Config.overviewQuadrant).bounds.copy();
            }
        }
        // On the last frame the highlight moves by column quadrant % 2 and row quadrant >> 1 in
        // bar sizes. Example: quadrant 2 moves it by (0, height).
        if (frame == ResourceLoader.getFrameCount(62) - 1)
        {
            findSprite(slot, 178).moveBy(barAt(slot, 0).bounds.width() * (Config.overviewQuadrant % 2),
                    barAt(slot, 0).bounds.height() * (Config.overviewQuadrant >> 1));
            // Label bounds relative to their quadrant
            Rect chosen;
            (chosen = textAt(slot, 2).bounds.copy()).translate(-barAt(slot, 0).bounds.left, -barAt(slot, 0).bounds.top);
            // Label bounds are made relative to their quadrants, then placed in each quadrant: the
            // chosen one uses the shape of the first label, the others that of the second.
            Rect other;
            (other = textAt(slot, 3).bounds.copy()).translate(-barAt(slot, 1).bounds.left, -barAt(slot, 1).bounds.top);
            for (int k = 0; k < 4; k++)
            {
                if (k == Config.overviewQuadrant)
                {
                    textAt(slot, k + 2).bounds = chosen.copy();
                    textAt(slot, k + 2).moveBy(barAt(slot, k).bounds.left, barAt(slot, k).bounds.top);
                }
                else
                {
                    textAt(slot, k + 2).bounds = other.copy();
                    textAt(slot, k + 2).moveBy(barAt(slot, k).bounds.left, barAt(slot, k).bounds.top);
                }
                textAt(slot, 2 + k).setTextId(108 + k);
            }
            // The sixth text joins texts 104, 105 and 106 with spaces.
            byte[] text = Bytes.concat(Bytes.concat(Bytes.concat(Bytes.concat(ResourceLoader.getData(104),
                    Bytes.toBytes(" ")), ResourceLoader.getData(105)), Bytes.toBytes(" ")), ResourceLoader.getData(106));
            textAt(slot, 6).setText(text);
        }
        // Forward play stops on the last frame; reverse play at frame 2 requests state 28.
        if (isForward(slot))
        {
            if (frame == ResourceLoader.getFrameCount(62) - 1)
            {
                setDone(slot, true);
                return;
            }
        }
        else if (frame == 2)
        {
            controller.requestState((short)28, (short)4);
        }
    }

    private static final void tickStageIntro(int slot, int frame)
    {
        // The stage name is the selected menu item, upper-cased.
        byte[] name = Bytes.toUpperCase(ResourceLoader.getData(Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]));
        textAt(slot, 1).setText(name);
        ScrollingText text = textAt(slot, 0);
        // Mode 19 shows the reached stage's text, mode 33 text 48.
        if (controller.mode == 19)
        {
            text.setTextId(399 + (Config.pageStripOffset + Config.pageStripCursor) * 2);
            textAt(slot, 2).setTextId(398);
        }
        else if (controller.mode == 33)
        {
            text.setTextId(48);
            textAt(slot, 2).setTextId(398);
        }
        GameScreen.registerLayerIndex(text);
        Sprite track = findSprite(slot, 131124);
        Sprite thumb = findSprite(slot, 65588);
        Sprite upArrow = findSprite(slot, 262173);
        Sprite downArrow = findSprite(slot, 196637);
        if (text.isOverflowing())
        {
            text.setScrollTrack(track, thumb, text.bounds.top, text.bounds.bottom);
            text.updateThumb();
            text.setArrows(upArrow, downArrow);
            text.updateArrows();
        }
        else
        {
            thumb.visible = false;
            track.visible = false;
            upArrow.visible = false;
            downArrow.visible = false;
        }
        Widget frameBar = barAt(slot, 0);
        // Both bars are fetched before addSlotSimple, whose refresh replaces the component lists.
        Widget numberFieldBar = frame == 1 ? barAt(slot, 1) : null; // before addSlotSimple rebuilds the component lists
        // In mode 19 the stage map slot of type 45 is added and moved to the frame bar's corner.
        if (controller.mode == 19)
        {
            addSlotSimple((byte)45);
            setOffset(45, frameBar.bounds.left, frameBar.bounds.top);
        }
        frameBar.setVisible(false);
        if (frame == 1)
        {
            Config.phoneNumberEditor = new NameEditor(numberFieldBar.bounds, (byte)4, 14, 2, true, (byte)1);
            numberFieldBar.setVisible(false);
            Config.phoneNumberEditor.setRunning(true);
            GameScreen.addLayerSprite(slot, Config.phoneNumberEditor);
        }
    }

    private static final void tickCredits(int slot, int frame)
    {
        // Two help lines show from frame and frame + 1.
        barAt(slot, 0).setSolidColor(16645945);
        for (int k = 0; k < 2; k++)
        {
            textAt(slot, k).setTextId(Tables.gameCHelpTexts[frame + k]);
        }
        // On the last frame outside endless mode the second line moves to frame + 2.
        if (frame == slotFrameCounts[slot] - 1 && !GameSave.endlessMode)
        {
            textAt(slot, 1).setTextId(Tables.gameCHelpTexts[frame + 2]);
        }
    }

    private static final void tickSplashSequence(int slot, int frame)
    {
        // The first bar is removed when type 7 is active and colored otherwise.
        if (isActive((byte)7))
        {
            GameScreen.removeSprite(barAt(slot, 0));
        }
        else
        {
            barAt(slot, 0).setColors(16777215, 5287613, (byte)1);
        }
        // One frame after the volume's start plus half its index, the volume slot redraws at the
        // stored step. Example: volume 3 uses volumeStartFrames[3] + 2.
        if (frame == Tables.volumeStartFrames[SoundPlayer.volumeIndex] + (SoundPlayer.volumeIndex >> 1) + 1)
        {
            setCurrentFrameAndRefresh(7, Persistence.volumeStep);
        }
        // One frame before the next volume's start, the stored frame jumps to one before the last
        // entry's start, so the next step lands on that start.
        if (frame == Tables.volumeStartFrames[SoundPlayer.volumeIndex + 1] - 1)
        {
            setCurrentFrame(6, Tables.volumeStartFrames[SoundPlayer.volumeSteps.length - 1] - 1);
        }
        if (frame == slotFrameCounts[slot] - 1)
        {
            SoundPlayer.playSound(6, 0);
        }
    }

    private static final void finishSplashSequence(int slot, int frame)
    {
        removeSlot(6);
    }

    private static final void tickCursor(int slot, int frame)
    {
        // Mode 20 cycles item cells, mode 22 variant results; other modes leave the cursor as
        // drawn.
        if (controller.mode == 20)
        {
            if (frame % 2 == 0)
            {
                // Even frames refresh the cell.
                spriteAt(slot, 0).setCell(GameSave.itemCode(), true);
            }
            // The last frame stops and pauses the cursor, clears the confirmation and advances the
            // stage.
            if (frame == slotFrameCounts[slot] - 1)
            {
                setDone(slot, true);
                setPaused(58, true);
                Config.answerConfirmed = false;
                GameSave.advanceStage();
            }
            return;
        }
        if (controller.mode == 22)
        {
            if (frame % 2 == 0)
            {
                spriteAt(slot, 0).setCell(GameSave.peekVariantResult(), true);
            }
            if (frame == slotFrameCounts[slot] - 1)
            {
                setDone(slot, true);
                setPaused(58, true);
                Config.answerConfirmed = false;
                GameSave.advanceVariant();
            }
        }
    }

    private static final void finishFirstMode(int slot, int frame)
    {
        // Replaces the mode intro with a looping non-blocking slot of type 27 and a blocking menu
        // page.
        removeSlot(9);
        addLoopingSlot((byte)27, 0, 0, false);
        addSlot((byte)12, 0, false, true);
        GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
    }

    private static final void tickFirstMenuPage(int slot, int frame)
    {
        updateMenuTexts(slot, frame);
    }

    private static final void finishSecondMode(int slot, int frame)
    {
        removeSlot(10);
        addLoopingSlot((byte)27, 0, 0, false);
        addSlot((byte)13, 0, false, true);
        GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
    }

    private static final void tickSecondMenuPage(int slot, int frame)
    {
        updateMenuTexts(slot, frame);
    }

    private static final void finishThirdMode(int slot, int frame)
    {
        removeSlot(11);
        addLoopingSlot((byte)27, 0, 0, false);
        addSlot((byte)14, 0, false, true);
        GameController.displayable.updateHud(26, (byte)63, -1, (byte)-1);
    }

    private static final void tickThirdMenuPage(int slot, int frame)
    {
        updateMenuTexts(slot, frame);
    }

    private static final void tickHintText(int slot, int frame)
    {
        // Group 49 sprites take palette 2, when present.
        Sprite[] sprites = findSprites(slot, 49);
        if (sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i].setPalette(2);
            }
        }
        if (frame >= slotFrameCounts[slot] - 2)
        {
            barAt(slot, 0).color1 = 10348595;
        }
        if (frame == 0)
        {
            textAt(slot, 0).setTextId(118);
            if (!isForward(slot))
            {
                controller.requestState((short)6, (short)4);
                return;
            }
        }
        else if (frame == slotFrameCounts[slot] - 1)
        {
            Sprite track = findSprite(slot, 65566);
            Sprite thumb = findSprite(slot, 131102);
            Sprite upArrow = findSprite(slot, 131101);
            Sprite downArrow = findSprite(slot, 65565);
            ScrollingText scrollingText;
            (scrollingText = textAt(slot, 0)).setTextId(119);
            scrollingText.setScrollTrack(track, thumb, track.bounds.top, scrollingText.bounds.bottom);
            scrollingText.setArrows(upArrow, downArrow);
            scrollingText.updateArrows();
            if (isForward(slot))
            {
                setDone(slot, true);
                GameController.displayable.updateHud(24, (byte)63, 25, (byte)64);
            }
        }
    }

    private static final void tickNotice(int slot, int frame)
    {
        // The notice only colors its bar and sets text 120.
        barAt(slot, 0).setSolidColor(16777215);
        textAt(slot, 0).setTextId(120);
    }
}
