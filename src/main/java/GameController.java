/*
 * Runs the game as one controller object: the constructor loads startup resources and asks for
 * mode 2 by way of loading mode 1, and run() then loops until CMIDlet.state becomes 2. Each pass
 * ticks the timers, feeds input to dispatchUpdate and switches modes when event 42 is raised. Most
 * modes have enterStateN and updateStateN handlers, some also exitStateN, which add animation
 * slots, set the HUD commands and react to command codes 63 and 64, keys 12 to 15 and timer
 * events. Dialogs are requested through pushActionFull, which packs their parameters into
 * actionStack and requests mode 15, where restoreAction unpacks them into Config. The pause menu
 * (9), interruption screen (36), size notice (37) and dialogs freeze the screen beneath them with
 * pushSnapshot and thaw it with popSnapshot, and nearly all other state lives in static fields of
 * Config, GameSave, Persistence, SlotManager and SoundPlayer.
 */
import javax.microedition.lcdui.Image;

/**
 * The single instance is built through getInstance, and its run method is the body of the game
 * thread; the mode fields it reads and writes (mode, nextState, viaState, previousMode,
 * stateAfterLoading, the handler flags) are inherited from StateDispatcher.
 */
public final class GameController extends StateDispatcher implements Runnable {
    /**
     * Set to CMIDlet.gameCanvas in the constructor; the run loop reads its size each pass, and the
     * state handlers use it for updateHud, repaint and dirty marking.
     */
    public static GameScreen displayable = null;
    /**
     * Built lazily by getInstance, so the startup work in the constructor runs once, inside
     * whichever getInstance call comes first.
     */
    private static GameController instance = null;

    /**
     * Holds the id of the 100 ms repeating timer that enterState1 starts with event 72; it stays
     * -1 before that and updateState1 cancels the timer once every image has loaded.
     */
    private int loadingTimer = -1;

    /**
     * Set when the loading timer's event 72 arrives and cleared when updateState1 moves the
     * progress bar, so the bar advances at most one step per timer tick.
     */
    private boolean progressUpdated;
    public int paletteIndex;
    /**
     * Full-screen image painted by captureSnapshot before the result-sheet and snapshot states;
     * updateState30 and updateState32 set it back to null when they leave, so the memory is
     * released.
     */
    public static Image snapshot = null;
    /**
     * One saved SlotManager.doneMask per snapshot level, indexed by stackDepth; pushSnapshot
     * allocates it with two entries the first time it runs, so two snapshots can be nested.
     */
    private static int[] savedDoneMasks;
    /**
     * One saved Timers paused mask per snapshot level, so popSnapshot resumes only the timers that
     * were running when that level was pushed.
     */
    private static int[] savedPausedTimers;
    /**
     * Number of snapshot levels currently pushed; pushSnapshot raises it, popSnapshot lowers it,
     * and popSnapshot does nothing while it is 0.
     */
    private static int stackDepth;
    /**
     * Two dialog records, each of the form {message id, packed parameters} as built by
     * pushActionFull, so one dialog can be opened on top of another and the one beneath restored
     * afterwards.
     */
    public int[][] actionStack = new int[2][];
    /**
     * Index of the dialog record that is currently shown, or -1 when no dialog is open;
     * enterState15 raises it and exitState15 lowers it or resets it to -1 when all overlays
     * unwind.
     */
    public byte stackTop = -1;
    /**
     * Set true by scrollMenu whenever the cursor wraps past either end of a menu; nothing in this
     * class resets it.
     */
    public boolean wrapped;

    public static int[][] labelTable = {{72, 61}, {73, 62}, {74, 63}};
    /**
     * Three link addresses read by loadAppUrls from application properties; an entry is null when
     * its property is absent, and enterState8 and the browsing code skip null entries.
     */
    public static final String[] appUrls = {"", "", ""};
    /**
     * Only holds the full-screen render inside captureGrayscale, which sets it back to null as
     * soon as the pixels are copied out, to free memory early.
     */
    public static Image scratchImage = null;

    /**
     * Lazily creates the controller, and with it the whole startup sequence, on the first call.
     */
    public static final GameController getInstance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    /**
     * Order matters: SlotManager is given this controller first, the loader is initialised before
     * states and fonts are loaded, and the canvas is stored before Bootstrap runs; the last step
     * asks for mode 2 with mode 1 as the state to pass through first, so the startup loader in
     * enterState1 runs before mode 2.
     */
    private GameController() {
        SlotManager.setup(this);
        ResourceLoader.init();
        ResourceLoader.loadStatesAndFonts();
        displayable = CMIDlet.gameCanvas;
        Bootstrap.init();
        requestState((short) 2, (short) 1);
    }

    /**
     * Main loop of the game thread; it ends only when CMIDlet.state is set to 2, which the
     * confirmed quit dialog (text 4) in updateState15 does after saving.
     */
    public final void run() {
        while (CMIDlet.state != 2) {
            try {
                Thread.yield();
                // Size check: when the canvas is shown, both its width differs from 240 and its
                // height differs from 304, mode 37 is not already active and enterState1 has
                // enabled the check, the current mode is remembered and the size notice (37) is
                // requested directly; runExitHandler is cleared so the covered mode keeps its
                // slots.
                if (!GameScreen.hidden && displayable.getWidth() != 240 && displayable.getHeight() != 304 && this.mode != 37
                        && Config.screenSizeCheckEnabled) {
                    Config.sizeNoticeReturnState = this.mode;
                    requestState((short) 37, (short) 4);
                    this.runExitHandler = false;
                } else if (displayable.getWidth() == 240 && displayable.getHeight() == 304 && this.mode == 37) {
                    SlotManager.removeSlot(66);
                    popSnapshot(false);
                    displayable.markAllDirty();
                    GameScreen.clearScreen = true;
                    resumeState(Config.sizeNoticeReturnState);
                    // Looping music (loopCount -1) is restarted for the resumed mode, except when
                    // returning to 36, 9, 3 or 15; for 9 and 36 their exit handlers restart it.
                    if (Config.sizeNoticeReturnState != 36 && Config.sizeNoticeReturnState != 9 && Config.sizeNoticeReturnState != 3 && Config.sizeNoticeReturnState != 15 && !GameScreen.hidden && SoundPlayer.currentId != -1 && SoundPlayer.loopCount == -1) {
                        SoundPlayer.playSound(SoundPlayer.currentId, SoundPlayer.loopCount);
                    }
                }
                // Stamped on every pass, before the hidden check, ahead of the frame's work;
                // waitFrame at the end of the pass is given 20 ms.
                GameScreen.startTime = System.currentTimeMillis();
                // While the canvas is hidden the pass does nothing else; continue skips the memory
                // check and waitFrame too, so the loop just yields and repeats the size check.
                if (GameScreen.hidden) {
                    continue;
                }

                // Music start is retried each pass until the player reports MIDI playing; if it is
                // already playing the request is simply dropped.
                if (Config.musicStartPending) {
                    if (!SoundPlayer.isMidiPlaying()) {
                        SoundPlayer.playSound(SoundPlayer.currentId, SoundPlayer.loopCount);
                        if (SoundPlayer.isMidiPlaying()) {
                            Config.musicStartPending = false;
                        }
                    } else {
                        Config.musicStartPending = false;
                    }
                }

                Timers.tick();
                // The frame's work runs only when there is input or a load is pending; loadPending
                // is set when a transition goes through a via state, so loading modes keep running
                // without key presses.
                if (Dispatcher.hasInput() || this.loadPending) {
                    // Undelivered events are passed to the canvas first and the keys cleared
                    // afterwards, so the canvas sees each event once.
                    if (Dispatcher.hasUndeliveredEvents()) {
                        CMIDlet.gameCanvas.processMessages();
                        Dispatcher.clearKeys();
                    }
                    // Slots are refreshed only when some slot has pending work, which saves the
                    // update call on idle frames.
                    if (SlotManager.pendingMask != 0) {
                        SlotManager.updateSlots();
                    }

                    // The current mode's update handler runs before the transition block, so a
                    // requestState made during this update is acted on in the same pass.
                    dispatchUpdate();

                    // Transition block: event 42 marks a pending change to nextState, and
                    // isInterruptible and canPause test the same event together with nextState.
                    if (Dispatcher.isPressed(42)) {
                        // When runExitHandler is false the leaving mode's exit handler is skipped,
                        // which the overlay openers use so the covered mode's slots stay on
                        // screen; in that case only a pending repaint is flushed.
                        if (this.runExitHandler) {
                            dispatchExit();
                        } else if (GameScreen.repaintPending) {
                            displayable.repaint();
                            displayable.serviceRepaints();
                        }

                        // A via state other than 4 is entered first and the real target is kept in
                        // stateAfterLoading; for example requestState(7, 3) sets stateAfterLoading
                        // to 7, sets nextState to 3 and makes mode 3, whose enterState3 prepares
                        // state 7's resources.
                        if (this.viaState != 4) {
                            this.stateAfterLoading = this.nextState;
                            this.nextState = this.viaState;
                            this.loadPending = true;
                        }

                        // previousMode is not updated when leaving loading mode 3, so after 6 to 3
                        // to 7, enterState7 still sees previousMode 6 and picks the matching
                        // return animation.
                        if (this.mode != 3) {
                            this.previousMode = this.mode;
                        }

                        this.mode = this.nextState;
                        Thread.yield();

                        // Any mode other than the pause menu clears the pause-menu marker; -1
                        // means no pause menu is open, which canPause and the pending-request
                        // checks below test.
                        if (this.mode != 9) {
                            Config.pauseMenu = -1;
                        }

                        // Per-mode resource flags and start-up slots are applied before the new
                        // mode's enter handler runs, so the handler can rely on them.
                        if (this.runEnterHandler) {
                            refreshResources();
                            dispatchEnter();
                        }
                        // The transition event is consumed so the same request is not acted on
                        // again next pass.
                        Dispatcher.consume(42);
                    }

                    Dispatcher.endFrame();

                    GameScreen.keyHandled = false;
                    // Pause and interruption requests deferred by openPauseMenu or
                    // openInterruptionScreen are retried here after the frame; they are dropped if
                    // mode 9, 36 or 37 is active or a pause menu is open, and a pending pause
                    // request is handled in preference to an interruption, which waits for a later
                    // pass.
                    if (Config.pauseMenuPending) {
                        if (this.mode != 9 && this.mode != 36 && this.mode != 37 && Config.pauseMenu == -1) {
                            Config.pauseMenuPending = false;
                            pauseGame();
                        } else {
                            Config.pauseMenuPending = false;
                        }
                    } else if (Config.interruptionScreenPending) {
                        if (this.mode != 9 && this.mode != 36 && this.mode != 37 && Config.pauseMenu == -1) {
                            Config.interruptionScreenPending = false;
                            openInterruptionScreen();
                        } else {
                            Config.interruptionScreenPending = false;
                        }
                    }

                    if (GameScreen.repaintPending) {
                        CMIDlet.gameCanvas.repaint();
                        CMIDlet.gameCanvas.serviceRepaints();
                    }
                }

                // With under 100000 bytes free the loop forces a collection and sleeps 30 ms to
                // let the collector run.
                if (Runtime.getRuntime().freeMemory() < 100000L) {
                    System.gc();
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                GameScreen.waitFrame(20L);
            } catch (Throwable error) {
                System.gc();
                CMIDlet.gameCanvas.repaint();
                CMIDlet.gameCanvas.serviceRepaints();
            }
        }
        // Reached only after CMIDlet.state becomes 2; the app is destroyed from the game thread
        // itself.
        CMIDlet.app.destroyApp(false);
    }

    /**
     * Applies the resource record of the mode being entered: bit 8 of flag word 0 keeps running
     * timers and bit 4 keeps screen sprites and pending input, anything else is cleared; for
     * example flags 12 keep both, flags 4 clear only the timers. Record 0 then lists slots added
     * before the enter handler runs.
     */
    private final void refreshResources() {
        short[] flags;
        if (((flags = ResourceLoader.getRecordShorts(this.mode, 2))[0] & 8) == 0) {
            Timers.clearAll();
        }
        if ((flags[0] & 4) == 0) {
            GameScreen.resetAll();
            GameScreen.clearActiveSprites();
            Dispatcher.resetPending();
        }
        short[] slots = ResourceLoader.getRecordShorts(this.mode, 0);
        for (int i = 0; i < slots.length; i++) {
            SlotManager.addSlotSimple((byte) slots[i]);
        }
    }

    /**
     * Loading mode: prepares the resources of stateAfterLoading, resets the loaded and total
     * counters and opens stream 2, which updateState3 reads one image at a time.
     */
    public final void enterState3() {
        Config.loadingInProgress = true;
        ResourceLoader.prepareState(this.stateAfterLoading);
        ResourceLoader.resetCounters();
        ResourceLoader.openStream(2);
    }

    /**
     * Loads one image per frame so the loop keeps repainting while loading; once loadNextImage
     * reports nothing left, finishLoading is called, memory is collected, and the flag and stream
     * are closed.
     */
    public final void updateState3() {
        if (!ResourceLoader.loadNextImage()) {
            finishLoading();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Config.loadingInProgress = false;
            ResourceLoader.closeStream(2);
        }
    }

    /**
     * Startup loader, reached through requestState(2, 1) from the constructor: it hides the HUD,
     * reads streams 0, 3, 2 and 1 in a fixed order, loads saved data and link properties, then
     * preloads frames 6, 7, 8, 1, 4 and 62.
     */
    public final void enterState1() {
        GameScreen.hud.setVisible(false);
        ResourceLoader.openStream(0);
        ResourceLoader.advance((byte) 0);
        ResourceLoader.closeStream(0);
        ResourceLoader.prepareState(this.stateAfterLoading);
        ResourceLoader.resetCounters();
        ResourceLoader.loadIndex(3);
        ResourceLoader.loadEntry((byte) 3, -1);
        ResourceLoader.closeStream(3);
        ResourceLoader.loadIndex(2);
        ResourceLoader.closeStream(2);
        ResourceLoader.advance((byte) 1);
        ResourceLoader.closeStream(1);
        Persistence.load();
        loadAppUrls();
        ResourceLoader.loadFrame(6, 0, false);
        ResourceLoader.loadFrame(7, 0, false);
        ResourceLoader.loadFrame(8, 0, false);
        ResourceLoader.loadFrame(1, 0, false);
        ResourceLoader.loadFrame(4, 0, false);
        ResourceLoader.loadFrame(62, 0, false);
        // The size check is enabled only after the startup files are read, so the size notice
        // cannot open during startup.
        Config.screenSizeCheckEnabled = true;
        SlotManager.addSlotAt((byte) 0, 0);
        SlotManager.addSlot((byte) 3, 0, false, true);
        // Starts the 100 ms repeating timer that raises event 72 to pace the progress bar; stream
        // 2 is left open for updateState1 and closed by closeAllStreams when loading ends.
        this.loadingTimer = Timers.start(100, 72, true);
        Timers.resumeTimer(this.loadingTimer);
        ResourceLoader.openStream(2);
    }

    /**
     * Drives the startup progress bar on slot 3: frames 0 to 5 are played before any loading
     * starts, and from frame 6 on each frame of the slot stands for a share of the loaded images.
     */
    public final void updateState1() {
        if (Dispatcher.isPressed(72)) {
            this.progressUpdated = true;
        }
        short frame;
        if ((frame = SlotManager.getCurrentFrame(3)) >= 6) {
            // Computed once as the number of bar frames after frame 6; for a 27-frame slot the
            // span is 27 - 6 - 1 = 20. ResourceLoader.total must be nonzero here, since it divides
            // the percentage.
            if (Config.loadingFrameSpan < 0) {
                Config.loadingFrameSpan = ResourceLoader.getFrameCount(3) - 6 - 1;
            }

            int percent;
            int targetFrame;
            // Target frame = percent * span / 100 + 6; with 30 of 60 images loaded and a span of
            // 20, percent is 50 and the target is 50 * 20 / 100 + 6 = 16.
            if ((targetFrame = (percent = ResourceLoader.loaded * 100 / ResourceLoader.total) * Config.loadingFrameSpan / 100 + 6) != frame) {
                // While the bar lags its target and no timer tick has arrived, loading is paused
                // for this frame, so each bar step stays visible until the next 100 ms tick.
                if (!this.progressUpdated) {
                    Thread.yield();
                    return;
                }

                this.progressUpdated = false;
                SlotManager.setCurrentFrameAndRefresh(3, targetFrame);
            }

            ((ScrollingText) GameScreen.getSpriteAt(3, 0)).setText(Bytes.concat(ResourceLoader.getData(23), Bytes.toBytes(new StringBuffer().append("... ").append(percent).append("%").toString())));

            // One image is loaded per frame; when none remain the pacing timer is cancelled, every
            // stream is closed and finishLoading runs.
            if (!ResourceLoader.loadNextImage()) {
                Timers.cancel(this.loadingTimer);
                ResourceLoader.closeAllStreams();
                finishLoading();
            }
        }
    }

    /**
     * Shows the HUD and the slot-4 animation over the slot-0 background, frame 0.
     */
    public final void enterState2() {
        GameScreen.hud.setVisible(true);
        SlotManager.addSlotAt((byte) 0, 0);
        SlotManager.addSlot((byte) 4, 0, false, true);
    }

    /**
     * Command 63 stores the chosen volume step and moves on to mode 5 through loading mode 3; any
     * other input goes to adjustVolume.
     */
    public final void updateState2() {
        if (Dispatcher.isPressed(63)) {
            Persistence.setVolumeStep(SoundPlayer.volumeIndex);
            requestState((short) 5, (short) 3);
            return;
        }
        adjustVolume();
    }

    /**
     * Plays sound 5 once (loop count 0) and picks which main-menu variant enterState6 and
     * updateState6 will use.
     */
    public final void enterState5() {
        GameScreen.hud.setVisible(false);
        SoundPlayer.playSound(5, 0);
        SlotManager.addSlotAt((byte) 0, 1);
        SlotManager.addSlot((byte) 8, 0, false, false);
        Config.mainMenuVariant = GameSave.pickMainMenuVariant();
    }

    /**
     * Only command 44 without any of keys 12 to 15 moves on, so direction keys do not skip this
     * screen.
     */
    public final void updateState5() {
        if (Dispatcher.isPressed(44) && !Dispatcher.isPressed(14) && !Dispatcher.isPressed(15) &&
                !Dispatcher.isPressed(12) && !Dispatcher.isPressed(13)) {
            SoundPlayer.stopSound();
            requestState((short) 6, (short) 3);
        }
    }

    /**
     * Main menu: the variant picked in mode 5 selects the menu row and its slots (9, 12 or 13 plus
     * the variant); the saved cursors of menus 3 and 5 are reset so those submenus open at their
     * first item after each visit here.
     */
    public final void enterState6() {
        Config.activeMenu = Config.mainMenuVariant;
        Config.activeMenuCursor = Config.savedMenuCursors[Config.activeMenu];
        Config.savedMenuCursors[3] = 0;
        Config.savedMenuCursors[5] = 0;
        SlotManager.addSlotAt((byte) 0, 2);
        GameScreen.hud.setVisible(true);

        // Coming from mode 5 plays the variant's opening animation; otherwise the current item's
        // picture loops from its saved frame, and returning from 7 or 12 plays that menu's slot
        // (15 or 16) backwards from its last frame.
        if (this.previousMode == 5) {
            SlotManager.addSlot((byte) (9 + Config.mainMenuVariant), 0, false, true);
        } else {
            SlotManager.addLoopingSlot(Tables.menuItemPictures[Config.activeMenu][Config.activeMenuCursor], Config.menuPictureFrame, 0, false);
            if (this.previousMode == 7) {
                SlotManager.addSlot((byte) 15, ResourceLoader.getFrameCount(15) - 1, true, true);
            } else if (this.previousMode == 12) {
                SlotManager.addSlot((byte) 16, ResourceLoader.getFrameCount(16) - 1, true, true);
            } else {
                SlotManager.addSlot((byte) (12 + Config.mainMenuVariant), Config.activeMenuCursor, false, true);
                displayable.updateHud(26, (byte) 63, -1, (byte) -1);
            }
        }

        SoundPlayer.playSound(0, -1);
    }

    /**
     * Command 63 saves the cursor and acts on the chosen item's text id; other input scrolls the
     * variant's menu slot.
     */
    public final void updateState6() {
        if (Dispatcher.isPressed(63)) {
            Config.savedMenuCursors[Config.activeMenu] = Config.activeMenuCursor;
            switch (Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]) {
                // Before leaving, the picture slot's frame is saved so enterState7 and others
                // restart the looping picture where it was; a newly unlocked page opens mode 14
                // first.
                case 6:
                    Config.menuPictureFrame = SlotManager.getCurrentFrame(27);
                    if (Persistence.newPageUnlocked) {
                        requestState((short) 14, (short) 3);
                        return;
                    }
                    requestState((short) 7, (short) 3);
                    return;
                case 7:
                    requestState((short) 12, (short) 3);
                    return;
                case 8:
                    requestState((short) 8, (short) 3);
                    return;
                case 9:
                    requestState((short) 10, (short) 3);
                    return;
                case 10:
                    requestState((short) 11, (short) 3);
                    return;
                // Text 11 opens a type 9 dialog with text 4, whose confirmation in updateState15
                // saves and ends the run loop.
                case 11:
                    pushAction((byte) 9, 4, true, 4);
                    return;
                default:
                    return;
            }
        }
        scrollMenu((byte) (12 + Config.mainMenuVariant));
    }

    /**
     * Page screen: on a first launch no progress is started and only command 64 is offered;
     * otherwise progress starts and both commands appear. smsReturnState 7 makes the message
     * dialogs from events 70 and 71 use type 1.
     */
    public final void enterState14() {
        if (!Persistence.firstLaunch) {
            Persistence.startProgress();
        }
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addSlot((byte) 1, 0, false, true);
        if (Persistence.firstLaunch) {
            displayable.updateHud(-1, (byte) -1, 40, (byte) 64);
        } else {
            displayable.updateHud(24, (byte) 63, 53, (byte) 64);
        }

        Config.smsReturnState = 7;
    }

    /**
     * On a first launch command 64 clears the flag, saves and goes to the games menu; otherwise it
     * opens number entry (16) directly, flagged so updateState16 returns here.
     */
    public final void updateState14() {
        if (Dispatcher.isPressed(64)) {
            if (Persistence.firstLaunch) {
                Persistence.firstLaunch = false;
                Persistence.save();
                requestState((short) 7, (short) 3);
            } else {
                Config.numberEntryFromPageOfDay = true;
                requestState((short) 16, (short) 4);
            }
        } else if (Dispatcher.isPressed(63)) {
            requestState((short) 7, (short) 3);
        }
    }

    /**
     * Number entry: music stops and only command 64 is offered until the editor holds text.
     */
    public final void enterState16() {
        SoundPlayer.stopSound();
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addSlot((byte) 2, 1, false, true);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * The 63 command is shown only while the editor is non-empty: each frame compares
     * hud.leftCommand with the editor length and switches the HUD when they disagree.
     */
    public final void updateState16() {
        if (GameScreen.hud.leftCommand == -1 && Config.phoneNumberEditor.getBytes().length > 0) {
            displayable.updateHud(33, (byte) 63, 25, (byte) 64);
        }

        if (GameScreen.hud.leftCommand != -1 && Config.phoneNumberEditor.getBytes().length == 0) {
            displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
        }

        if (Dispatcher.isPressed(63)) {
            // Opens the type 0 send dialog with text 49, returning to this mode.
            showAction((byte) 0, 49);
        } else {
            // Command 64 restarts the menu music, removes the entry slot and resumes mode 14 or 19
            // as numberEntryFromPageOfDay says.
            if (Dispatcher.isPressed(64)) {
                SoundPlayer.playSound(0, -1);
                SlotManager.removeLast(2);
                displayable.updateHud(24, (byte) 63, 53, (byte) 64);
                resumeState(Config.numberEntryFromPageOfDay ? (short) 14 : (short) 19);
            }
        }
    }

    /**
     * Games menu: clears the quit prompt and game flags, and resets the saved cursors of menus 4
     * and 6 so modes 17 and 25 start at their first item.
     */
    public final void enterState7() {
        Config.quitPromptTextId = -1;
        Config.activeMenu = 3;
        Config.activeMenuCursor = Config.savedMenuCursors[Config.activeMenu];
        Config.savedMenuCursors[4] = 0;
        Config.savedMenuCursors[6] = 0;
        GameSave.endlessMode = false;
        GameSave.stageCleared = false;
        // Records whether both stage scores already existed before this visit; modes 30 and 24
        // compare against it to offer the overview only when a result has just been completed.
        Config.overviewAlreadyUnlocked = Persistence.stageAScore >= 0 && Persistence.stageBScore >= 0;
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 27, Config.menuPictureFrame, 0, false);

        // The entry animation depends on where the player came from: slot 15 plays forward after
        // the main menu, slot 22 or 25 plays backwards from its last frame after mode 17 or 25,
        // and any other source shows slot 21 at the saved cursor.
        switch (this.previousMode) {
            case 6:
                SlotManager.addSlotDefault((byte) 15, false, true);
                break;
            case 17:
                SlotManager.addSlot((byte) 22, ResourceLoader.getFrameCount(22) - 1, true, true);
                break;
            case 25:
                SlotManager.addSlot((byte) 25, ResourceLoader.getFrameCount(25) - 1, true, true);
                break;
            default:
                SlotManager.addSlot((byte) 21, Config.activeMenuCursor, false, true);
                displayable.updateHud(26, (byte) 63, 25, (byte) 64);
                break;
        }
        SoundPlayer.playSound(0, -1);
    }

    /**
     * Items are chosen by text id: 18 opens the book menu (after a resume offer, type 2, when one
     * is available), 12 opens mode 25, 15 and 16 start the two quizzes, 17 the bonus round and 22
     * the overview.
     */
    public final void updateState7() {
        if (Dispatcher.isPressed(63)) {
            Config.savedMenuCursors[Config.activeMenu] = Config.activeMenuCursor;
            switch (Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]) {
                case 18:
                    Config.menuPictureFrame = SlotManager.getCurrentFrame(27);
                    if (Persistence.resumeAvailable) {
                        pushActionFull((byte) 2, 68, (short) 7, false, true, 2);
                        return;
                    }
                    requestState((short) 17, (short) 3);
                    return;
                case 12:
                    requestState((short) 25, (short) 3);
                    return;
                case 15:
                    // With a saved game A a type 7 dialog (text 102) asks whether to resume;
                    // otherwise a type 4 dialog (text 66) is shown, whose confirm captures the
                    // screen and goes to mode 20.
                    if (GameSave.hasSavedGameA()) {
                        pushAction((byte) 7, 102, true, 4);
                        return;
                    }
                    pushActionFull((byte) 4, 66, (short) 7, false, true, 2);
                    return;
                case 16:
                    // Same pattern for game B: type 8 with text 102 when saved, else type 5 with
                    // text 96, whose confirm goes to mode 22.
                    if (GameSave.hasSavedGameB()) {
                        pushAction((byte) 8, 102, true, 4);
                        return;
                    }
                    pushActionFull((byte) 5, 96, (short) 7, false, true, 2);
                    return;
                case 17:
                    // The bonus round needs mask value 2 or more (bit 2 set); otherwise message
                    // 116 is shown instead of the type 6 dialog.
                    if (GameSave.finishedGamesMask() < 2) {
                        pushAction((byte) 9, 116, true, 4);
                        return;
                    }
                    pushActionFull((byte) 6, 97, (short) 7, false, true, 2);
                    return;
                case 22:
                    // The finished-games mask picks the destination: 0 shows message 113, 1 opens
                    // results 24, 2 opens results 21 and 3 the overview 28.
                    switch (GameSave.finishedGamesMask()) {
                        case 0:
                            pushAction((byte) 9, 113, true, 4);
                            break;
                        case 1:
                            requestState((short) 24, (short) 3);
                            break;
                        case 2:
                            requestState((short) 21, (short) 3);
                            break;
                        case 3:
                            requestState((short) 28, (short) 3);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (Dispatcher.isPressed(64)) {
            Config.menuPictureFrame = SlotManager.getCurrentFrame(27);
            requestState((short) 6, (short) 3);
        } else {
            scrollMenu((byte) 21);
        }
    }

    /**
     * Music restarts only when returning from the volume screen 27, since enterState27 stops it.
     */
    public final void enterState12() {
        if (this.previousMode == 27) {
            SoundPlayer.playSound(0, -1);
        }
        Config.activeMenu = 5;
        Config.activeMenuCursor = Config.savedMenuCursors[Config.activeMenu];
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 28, 0, 0, false);
        SlotManager.addSlot((byte) 16, 0, false, true);
    }

    /**
     * Text 13 opens the volume screen, text 14 asks (text 100) before resetting the save; command
     * 64 returns to the main menu.
     */
    public final void updateState12() {
        if (Dispatcher.isPressed(63)) {
            Config.savedMenuCursors[Config.activeMenu] = Config.activeMenuCursor;
            switch (Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]) {
                case 13:
                    requestState((short) 27, (short) 3);
                    return;
                case 14:
                    pushAction((byte) 9, 100, true, 4);
                    return;
                default:
                    return;
            }
        } else {
            if (Dispatcher.isPressed(64)) {
                requestState((short) 6, (short) 3);
                return;
            }
            scrollMenu((byte) 24);
            return;
        }
    }

    /**
     * Starts at the first link whose property exists; if none exists the index ends at
     * appUrls.length, 3, and that is used as the slot frame and link index.
     */
    public final void enterState8() {
        SlotManager.addSlotAt((byte) 0, 2);
        int first;
        // skip to the first configured link
        for (first = 0; first < appUrls.length && appUrls[first] == null; first++) {
        }
        SlotManager.addSlot((byte) 20, first, false, true);
        displayable.updateHud(39, (byte) 63, 29, (byte) 64);
        Config.currentLinkIndex = first;
        SoundPlayer.playSound(0, -1);
    }

    /**
     * Command 64 restarts slot 20 to close the page; command 63 opens dialog 14 (text 57) when
     * links are allowed on this platform, or dialog 15 (text 56) otherwise; any other frame lets
     * loadAppUrls handle browsing.
     */
    public final void updateState8() {
        if (Dispatcher.isPressed(64)) {
            SlotManager.setDone(SlotManager.findSlot(20), false);
        } else if (Dispatcher.isPressed(63)) {
            if (Config.linksSupported) {
                showAction((byte) 14, 57, true);
            } else {
                showAction((byte) 15, 56, true);
            }
        } else {
            loadAppUrls();
        }
    }

    public final void enterState10() {
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 30, 0, 0, false);
        SlotManager.addSlot((byte) 17, 0, false, true);
        SoundPlayer.playSound(0, -1);
    }

    /**
     * Command 64 plays slot 17 backwards from where it is, to close the page.
     */
    public final void updateState10() {
        if (Dispatcher.isPressed(64)) {
            SlotManager.setReversed(SlotManager.findSlot(17), true);
            SlotManager.setDone(SlotManager.findSlot(17), false);
        }
    }

    public final void enterState11() {
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 31, 0, 0, false);
        SlotManager.addSlot((byte) 19, 0, false, true);
        SoundPlayer.playSound(0, -1);
    }

    /**
     * Command 64 plays slot 19 backwards from where it is, to close the page.
     */
    public final void updateState11() {
        if (Dispatcher.isPressed(64)) {
            SlotManager.setReversed(SlotManager.findSlot(19), true);
            SlotManager.setDone(SlotManager.findSlot(19), false);
        }
    }

    /**
     * Block game: saveStatus 2 resumes straight into the running board (slot 34 looping from frame
     * 13) without the intro; any other status plays sound 8 and the slot-33 intro and clears level
     * and progress totals.
     */
    public final void enterState13() {
        ResourceLoader.loadRecord((byte) 2, 79);
        Config.quitPromptTextId = 94;
        SlotManager.addSlotSimple((byte) 35);
        if (GameSave.saveStatus == 2) {
            SlotManager.addLoopingSlot((byte) 34, 13, 0, true);
            return;
        }
        SoundPlayer.playSound(8, 0);
        SlotManager.addSlotDefault((byte) 33, false, true);
        GameSave.progressSum = 0;
        GameSave.level = 0;
    }

    /**
     * Command 64 either offers a restart (text 98) after a cleared stage, saves and shows the quit
     * prompt while the board slot 34 runs, or returns to the games menu during the intro.
     */
    public final void updateState13() {
        if (Dispatcher.isPressed(64)) {
            if (GameSave.stageCleared) {
                pushAction((byte) 9, 98, true, 4);
                return;
            } else if (SlotManager.isActive((byte) 34)) {
                saveProgress((short) 13);
                pushAction((byte) 9, Config.quitPromptTextId, true, 4);
                return;
            } else {
                requestState((short) 7, (short) 3);
                return;
            }
        }

        // Once a game is running, updateRound handles input; before that, command 63 during the
        // intro plays sound 7 and restarts slot 33.
        if (GameSave.hasSavedGame) {
            updateRound();
        } else {
            if (SlotManager.isActive((byte) 33) && Dispatcher.isPressed(63)) {
                SoundPlayer.playSound(7, 0);
                SlotManager.setDone(SlotManager.findSlot(33), false);
            }
        }
    }

    /**
     * Size notice: freezes the screen without a grey backdrop and shows slot 66; mode 5 hides the
     * HUD, so it is shown again when that is the covered mode.
     */
    public final void enterState37() {
        pushSnapshot(false);
        if (Config.sizeNoticeReturnState == 5) {
            GameScreen.hud.setVisible(true);
        }
        SlotManager.addSlotSimple((byte) 66);
    }

    /**
     * Interruption screen: freezes the screen behind a grey backdrop and stops the music; a
     * looping track's id and loop count -1 are kept so exitState36 can restart it, any other track
     * is forgotten by storing -1 and 0.
     */
    public final void enterState36() {
        pushSnapshot(true);
        SlotManager.addSlot((byte) 2, 2, false, false);
        if (Config.interruptionReturnState == 5) {
            GameScreen.hud.setVisible(true);
        }
        // stop the music but remember looping tracks so they can be resumed
        if (SoundPlayer.currentId != -1) {
            int soundId = -1;
            int loops = 0;
            if (SoundPlayer.loopCount == -1) {
                soundId = SoundPlayer.currentId;
                loops = -1;
            }
            SoundPlayer.stopSound();
            SoundPlayer.currentId = soundId;
            SoundPlayer.loopCount = loops;
        }
        displayable.updateHud(41, (byte) 63, -1, (byte) -1);
    }

    /**
     * Command 63 removes the message slot and resumes the covered mode, hiding the HUD again for
     * mode 5.
     */
    public final void updateState36() {
        if (Dispatcher.isPressed(63)) {
            SlotManager.removeSlot(2);
            resumeState(Config.interruptionReturnState);
            if (Config.interruptionReturnState == 5) {
                GameScreen.hud.setVisible(false);
            }
        }
    }

    /**
     * Pops the level pushed with backdrop in enterState36, then restarts the kept looping track
     * unless returning to loading mode 3 or a dialog.
     */
    public final void exitState36() {
        popSnapshot(true);
        if (Config.interruptionReturnState != 3 && Config.interruptionReturnState != 15 && SoundPlayer.currentId != -1 && SoundPlayer.loopCount == -1) {
            SoundPlayer.playSound(SoundPlayer.currentId, SoundPlayer.loopCount);
        }
    }

    /**
     * Pause menu: slot 60 is added after the snapshot, so it is not frozen, and is paused and
     * marked done until a sub-page opens; music stops with looping tracks kept, as in
     * enterState36.
     */
    public final void enterState9() {
        pushSnapshot(true);
        SlotManager.addSlotDefault((byte) 60, false, true);
        SlotManager.setPaused(60, true);
        SlotManager.setDone(SlotManager.findSlot(60), true);
        SlotManager.addSlotDefault((byte) 1, false, true);
        Config.pauseMenuListFocused = true;
        if (SoundPlayer.currentId != -1) {
            int soundId = -1;
            int loops = 0;
            if (SoundPlayer.loopCount == -1) {
                soundId = SoundPlayer.currentId;
                loops = -1;
            }
            SoundPlayer.stopSound();
            SoundPlayer.currentId = soundId;
            SoundPlayer.loopCount = loops;
        }
        displayable.updateHud(26, (byte) 63, -1, (byte) -1);
    }

    /**
     * Two phases: while the list has focus, keys 12 and 13 move the cursor and 63 opens the chosen
     * item; afterwards 63 and 64 confirm or leave the opened page.
     */
    public final void updateState9() {
        if (Config.pauseMenuListFocused) {
            if (Dispatcher.isPressed(63)) {
                Config.pauseMenuListFocused = false;
                switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor]) {
                    // Text 44 plays both slot 1 and slot 60 backwards; texts 45 and 46 keep slot 1
                    // forward and replay slot 60 backwards to open their page, and 46 also starts
                    // editing from the current volume.
                    case 44:
                        SlotManager.setReversed(SlotManager.findSlot(1), true);
                        SlotManager.setReversed(SlotManager.findSlot(60), true);
                        SlotManager.setDone(SlotManager.findSlot(60), false);
                        return;
                    case 45:
                        SlotManager.setReversed(SlotManager.findSlot(1), false);
                        SlotManager.setReversed(SlotManager.findSlot(60), true);
                        SlotManager.setDone(SlotManager.findSlot(60), false);
                        return;
                    case 46:
                        Config.pendingVolumeIndex = SoundPlayer.volumeIndex;
                        SlotManager.setReversed(SlotManager.findSlot(1), false);
                        SlotManager.setReversed(SlotManager.findSlot(60), true);
                        SlotManager.setDone(SlotManager.findSlot(60), false);
                        return;
                    case 47:
                        // Text 47 opens its page like 45 when a quit prompt is set; with no prompt
                        // (-1) it quits to the games menu at once and asks for every overlay to
                        // unwind.
                        if (Config.quitPromptTextId != -1) {
                            SlotManager.setReversed(SlotManager.findSlot(1), false);
                            SlotManager.setReversed(SlotManager.findSlot(60), true);
                            SlotManager.setDone(SlotManager.findSlot(60), false);
                        } else {
                            SoundPlayer.stopSound();
                            requestState((short) 7, (short) 3);
                            Config.unwindAllOverlays = true;
                        }
                        Config.gameAResultsReturnState = -1;
                        return;
                    default:
                        return;
                }
            }
            if (Dispatcher.isPressed(12)) {
                // The cursor wraps: with 4 items, key 12 at cursor 0 gives (0 + 4 - 1) % 4 = 3;
                // the marker sprite 0 of slot 60 is then moved onto item sprite cursor + 1.
                Config.pauseMenuCursor = (byte) ((Config.pauseMenuCursor + Tables.menuItemTexts[Config.pauseMenu].length - 1) % Tables.menuItemTexts[Config.pauseMenu].length);
                GameScreen.getSpriteAt(60, 0).setPosition(GameScreen.getSpriteAt(60, Config.pauseMenuCursor + 1).bounds.left, GameScreen.getSpriteAt(60, Config.pauseMenuCursor + 1).bounds.top);
                return;
            }
            if (Dispatcher.isPressed(13)) {
                Config.pauseMenuCursor = (byte) ((Config.pauseMenuCursor + 1) % Tables.menuItemTexts[Config.pauseMenu].length);
                GameScreen.getSpriteAt(60, 0).setPosition(GameScreen.getSpriteAt(60, Config.pauseMenuCursor + 1).bounds.left, GameScreen.getSpriteAt(60, Config.pauseMenuCursor + 1).bounds.top);
                return;
            }
        } else {
            if (Dispatcher.isPressed(63)) {
                switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor]) {
                    case 44:
                        return;
                    case 45:
                        return;
                    case 46:
                        // Confirming the volume page applies and stores the pending volume and
                        // hides the confirm command, since it now matches.
                        SoundPlayer.volumeIndex = Config.pendingVolumeIndex;
                        Persistence.setVolumeStep(SoundPlayer.volumeIndex);
                        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
                        return;
                    case 47:
                        SoundPlayer.stopSound();
                        requestState((short) 7, (short) 3);
                        Config.unwindAllOverlays = true;
                        return;
                    default:
                        return;
                }
            }
            if (Dispatcher.isPressed(64)) {
                switch (Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor]) {
                    case 44:
                        return;
                    case 45:
                    case 47:
                        {
                            // Leaving a page replays slot 1 backwards from its last frame and
                            // gives focus back to the list at the first item.
                            SlotManager.removeLast(1);
                            SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                            Config.pauseMenuListFocused = true;
                            Config.pauseMenuCursor = 0;
                            displayable.updateHud(26, (byte) 63, -1, (byte) -1);
                            return;
                        }
                    case 46:
                        {
                            SlotManager.removeLast(1);
                            SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                            Config.pauseMenuListFocused = true;
                            Config.pauseMenuCursor = 0;
                            displayable.updateHud(26, (byte) 63, -1, (byte) -1);
                            return;
                        }
                    default:
                        return;
                }
            }
            // Volume editing stays within 0 to the frame count of slot 61 minus 1. The confirm
            // command 35 is shown when the pending value first moves one step off the current
            // volume and hidden when it comes back; for example with current 3, pressing 14 gives
            // 2 and shows it, and two presses of 15 bring it back to 3 and hide it.
            if (Dispatcher.isPressed(14) && Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor] == 46) {
                if (Config.pendingVolumeIndex > 0) {
                    Config.pendingVolumeIndex--;
                    SlotManager.setCurrentFrameAndRefresh(61, Config.pendingVolumeIndex);
                    if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex) {
                        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
                    } else if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex - 1) {
                        displayable.updateHud(35, (byte) 63, 25, (byte) 64);
                    }
                    return;
                }
            } else if (Dispatcher.isPressed(15) && Tables.menuItemTexts[Config.pauseMenu][Config.pauseMenuCursor] == 46) {
                if (Config.pendingVolumeIndex < ResourceLoader.getFrameCount(61) - 1) {
                    Config.pendingVolumeIndex++;
                    SlotManager.setCurrentFrameAndRefresh(61, Config.pendingVolumeIndex);
                    if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex) {
                        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
                        return;
                    }
                    if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex + 1) {
                        displayable.updateHud(35, (byte) 63, 25, (byte) 64);
                        return;
                    }
                }
            } else if (SlotManager.isActive((byte) 57)) {
                if (Dispatcher.isPressed(12) && SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] > 0) {
                    SlotManager.setCurrentFrameAndRefresh(57, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] - 1);
                    return;
                }
                if (Dispatcher.isPressed(13) && SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] < ResourceLoader.getFrameCount(57) - 1) {
                    SlotManager.setCurrentFrameAndRefresh(57, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] + 1);
                }
            }
        }
    }

    /**
     * Pops this menu's own level; when a quit or restart asked to unwind, every remaining level is
     * popped as well and the dialog stack is emptied.
     */
    public final void exitState9() {
        popSnapshot(true);
        while (Config.unwindAllOverlays && stackDepth > 0) {
            popSnapshot(true);
            this.stackTop = -1;
        }
        Config.unwindAllOverlays = false;
        // Looping music restarts unless the pause was taken over loading mode 3; the pause-menu
        // marker is then cleared.
        if (Config.pauseReturnState != 3 && SoundPlayer.currentId != -1 && SoundPlayer.loopCount == -1) {
            SoundPlayer.playSound(SoundPlayer.currentId, SoundPlayer.loopCount);
        }
        Config.pauseMenu = -1;
    }

    /**
     * Dialog mode: the record written at stackTop + 1 by pushActionFull becomes the top and is
     * unpacked into Config before anything else reads the dialog fields.
     */
    public final void enterState15() {
        this.stackTop++;
        restoreAction();
        // Only backdrop 4 uses the grey snapshot; backdrops 4 and 5 add no slot 0, and any other
        // value is used as slot 0's frame.
        pushSnapshot(Config.dialogBackdrop == 4);
        if (Config.dialogBackdrop != 5 && Config.dialogBackdrop != 4) {
            SlotManager.addSlotAt((byte) 0, Config.dialogBackdrop);
        }
        // An auto-closing dialog gets a 2000 ms one-shot timer raising event 66, which the update
        // handler turns into a return.
        if (Config.dialogAutoClose) {
            Config.dialogAutoCloseTimer = Timers.start(2000, 66, false);
            Timers.resumeTimer(Config.dialogAutoCloseTimer);
        }
        // Non-overlay dialogs show slot 2 with HUD commands chosen by type and text; types 9 to 11
        // use frame 2, texts 51 and 52 show no commands, and any other type has no slot or
        // commands. Overlay dialogs show slot 1 instead.
        if (!Config.dialogOverlay) {
            switch (Config.dialogType) {
                case 0:
                    {
                        SlotManager.addSlot((byte) 2, 0, false, true);
                        displayable.updateHud(30, (byte) 63, 31, (byte) 64);
                        return;
                    }
                case 1:
                    {
                        SlotManager.addSlot((byte) 2, 0, false, true);
                        displayable.updateHud(-1, (byte) -1, -1, (byte) -1);
                        return;
                    }
                case 2:
                case 3:
                case 6:
                    {
                        SlotManager.addSlot((byte) 2, 0, false, true);
                        displayable.updateHud(24, (byte) 63, 25, (byte) 64);
                        return;
                    }
                case 9:
                case 10:
                case 11:
                    {
                        SlotManager.addSlot((byte) 2, 2, false, true);
                        switch (Config.dialogTextId) {
                            case 51:
                            case 52:
                                displayable.updateHud(-1, (byte) -1, -1, (byte) -1);
                                return;
                            case 78:
                                displayable.updateHud(24, (byte) 63, 32, (byte) 64);
                                return;
                            case 94:
                            case 95:
                            case 99:
                                displayable.updateHud(30, (byte) 63, 31, (byte) 64);
                                return;
                            default:
                                displayable.updateHud(24, (byte) 63, 29, (byte) 64);
                                return;
                        }
                    }
                default:
                    return;
            }
        }
        SlotManager.addSlotDefault((byte) 1, false, true);
    }

    /**
     * Command 63 confirms and command 64 cancels, each acting on the dialog type and, for types 9
     * to 11, on its text id; events 66, 70 and 71 and self-closing types are handled after both.
     */
    public final void updateState15() {
        if (Dispatcher.isPressed(63)) {
            Config.dialogAnswerCommand = 63;
            switch (Config.dialogType) {
                // Type 0 switches the text to 50 and sends the text of the current progress page
                // to the number typed in the editor.
                case 0:
                    ((ScrollingText) GameScreen.getSpriteAt(2, 0)).setTextId(50);
                    displayable.updateHud(-1, (byte) -1, -1, (byte) -1);
                    Config.dialogTextId = 50;
                    if (Config.smsSender == null) {
                        Config.smsSender = new MessageSender();
                    }
                    MessageSender.send(Bytes.toText(ResourceLoader.getData(textIdForPage(Persistence.progress))), Bytes.toText(Config.phoneNumberEditor.getBytes()));
                    break;
                case 2:
                    requestState((short) 17, (short) 3);
                    Config.quitPromptTextId = 95;
                    Persistence.resumeAvailable = false;
                    Persistence.save();
                    break;
                case 3:
                    requestState((short) 18, (short) 3);
                    Config.quitPromptTextId = 95;
                    break;
                case 4:
                    captureSnapshot();
                    requestState((short) 20, (short) 3);
                    break;
                case 5:
                    captureSnapshot();
                    requestState((short) 22, (short) 3);
                    break;
                case 6:
                    Config.quitPromptTextId = 94;
                    requestState((short) 26, (short) 3);
                    break;
                // Type 7 (resume game A) restores both the quiz and block saves; saveStatus 0
                // continues the quiz in mode 20, any other value the block game in 13.
                case 7:
                    GameSave.stageCleared = true;
                    restoreProgress((short) 20);
                    restoreProgress((short) 13);
                    Config.quitPromptTextId = 94;
                    if (GameSave.saveStatus == 0) {
                        requestState((short) 20, (short) 3);
                        break;
                    }
                    requestState((short) 13, (short) 3);
                    break;
                // Type 8 (resume game B) restores both saves; frameState -1 means no sorting game
                // started, so mode 22 resumes, otherwise mode 23.
                case 8:
                    GameSave.endlessMode = true;
                    Config.quitPromptTextId = 94;
                    restoreProgress((short) 22);
                    restoreProgress((short) 23);
                    if (GameSave.frameState == -1) {
                        requestState((short) 22, (short) 3);
                        break;
                    }
                    requestState((short) 23, (short) 3);
                    break;
                case 9:
                case 10:
                case 11:
                    switch (Config.dialogTextId) {
                        case 4:
                            Persistence.save();
                            CMIDlet.state = 2;
                            break;
                        case 49:
                            ((ScrollingText) GameScreen.getSpriteAt(2, 0)).setTextId(50);
                            displayable.updateHud(-1, (byte) -1, -1, (byte) -1);
                            Config.dialogTextId = 50;
                            if (Config.smsSender == null) {
                                Config.smsSender = new MessageSender();
                            }
                            // Text 49 sends the page currently selected in the viewer, page =
                            // cursor + offset, rather than the progress page.
                            MessageSender.send(Bytes.toText(ResourceLoader.getData(textIdForPage(Config.pageStripCursor + Config.pageStripOffset))), Bytes.toText(Config.phoneNumberEditor.getBytes()));
                            break;
                        case 71:
                        case 72:
                        case 73:
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                        case 87:
                        case 88:
                        case 89:
                        case 91:
                        case 92:
                        case 93:
                            {
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        case 94:
                        case 95:
                            requestState((short) 7, (short) 3);
                            Config.unwindAllOverlays = true;
                            break;
                        // Restart after a cleared stage: resets slot 0 when the stage was cleared,
                        // otherwise slot 1, then saves, reopens the quiz and unwinds all overlays.
                        case 98:
                            GameSave.resetSlot(GameSave.stageCleared ? 0 : 1);
                            Persistence.save();
                            requestState((short) 20, (short) 3);
                            Config.unwindAllOverlays = true;
                            break;
                        case 99:
                            GameSave.resetState();
                            GameSave.saveFrame(0);
                            Persistence.save();
                            Config.quitPromptTextId = 94;
                            requestState((short) 22, (short) 3);
                            Config.unwindAllOverlays = true;
                            break;
                        case 100:
                            GameSave.resetSave();
                            Persistence.save();
                            ((ScrollingText) GameScreen.getSpriteAt(2, 0)).setTextId(101);
                            displayable.updateHud(-1, (byte) -1, 40, (byte) 64);
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    requestState((short) 23, (short) 3);
                    break;
                case 13:
                    requestState((short) 13, (short) 3);
                    break;
                // Opens the chosen link; any failure, including an unsupported request, is ignored
                // and the dialog just closes back to its return state.
                case 14:
                    try {
                        CMIDlet.app.platformRequest(appUrls[Config.currentLinkIndex]);
                        Thread.sleep(100L);
                    } catch (Throwable ignored) {
                        // the link simply stays unopened
                    }
                    SlotManager.removeSlot(2);
                    resumeState(Config.dialogReturnState);
                    break;
                // Types 16 and 17 read a number from the editor as the stage A or B score, capped
                // at 54 and 140; for example 60 becomes 54. A parse failure prints the trace and
                // leaves the dialog open.
                case 16:
                    try {
                        Persistence.stageAScore = (byte) Integer.parseInt(Bytes.toText(Config.phoneNumberEditor.getBytes()));
                        if (Persistence.stageAScore > 54) {
                            Persistence.stageAScore = 54;
                        }
                        requestState(Config.dialogReturnState, (short) 4);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 17:
                    try {
                        Persistence.stageBScore = (short) Integer.parseInt(Bytes.toText(Config.phoneNumberEditor.getBytes()));
                        if (Persistence.stageBScore > 140) {
                            Persistence.stageBScore = 140;
                        }
                        requestState(Config.dialogReturnState, (short) 4);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                default:
                    break;
            }
        } else if (Dispatcher.isPressed(64)) {
            Config.dialogAnswerCommand = 64;
            switch (Config.dialogType) {
                case 4:
                case 5:
                    {
                        SoundPlayer.playSound(0, -1);
                        SlotManager.removeSlot(2);
                        SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                        break;
                    }
                // Declining to resume game A clears its saves and shows the new-game dialog (type
                // 4, text 66) instead.
                case 7:
                    SlotManager.removeSlot(2);
                    GameSave.resetSlot(0);
                    GameSave.clearStage();
                    pushActionFull((byte) 4, 66, (short) 7, false, true, 2);
                    break;
                // Declining to resume game B resets and stores frame slot 0, clears the chosen
                // variant and shows the new-game dialog (type 5, text 96).
                case 8:
                    SlotManager.removeSlot(2);
                    GameSave.resetState();
                    GameSave.saveFrame(0);
                    GameSave.clearVariant();
                    pushActionFull((byte) 5, 96, (short) 7, false, true, 2);
                    break;
                case 9:
                case 10:
                case 11:
                    switch (Config.dialogTextId) {
                        case 4:
                        case 100:
                            {
                                SoundPlayer.playSound(0, -1);
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        // These texts open the quit prompt as a second dialog over this one; the
                        // exit handler is skipped so this dialog stays beneath.
                        case 71:
                        case 72:
                        case 73:
                            pushAction((byte) 9, Config.quitPromptTextId, false, 4);
                            SoundPlayer.stopSound();
                            this.runExitHandler = false;
                            break;
                        case 75:
                        case 76:
                        case 98:
                            {
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        case 78:
                            if (GameSave.endlessMode) {
                                pushAction((byte) 9, 99, false, 4);
                                SlotManager.removeSlot(2);
                                break;
                            }
                            requestState((short) 7, (short) 3);
                            break;
                        case 87:
                        case 88:
                        case 89:
                            pushAction((byte) 9, Config.quitPromptTextId, false, 4);
                            SoundPlayer.stopSound();
                            this.runExitHandler = false;
                            break;
                        case 91:
                        case 92:
                        case 93:
                            {
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        // With frameState 4 the round result dialog (text 78) opens again
                        // returning to 23; otherwise the message simply closes.
                        case 99:
                            {
                                if (GameSave.frameState == 4) {
                                    showAction((byte) 9, 78, (short) 23, false);
                                    displayable.updateHud(24, (byte) -1, 32, (byte) -1);
                                    break;
                                }
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        case 107:
                            {
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                            {
                                SoundPlayer.playSound(0, -1);
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                        // Unlisted texts close an overlay by replaying slot 1, or resume the
                        // return state for a full dialog.
                        default:
                            if (Config.dialogOverlay) {
                                SlotManager.removeSlot(2);
                                SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                                break;
                            }
                            resumeState(Config.dialogReturnState);
                            break;
                    }
                    break;
                case 12:
                    GameSave.resetState();
                    GameSave.saveFrame(1);
                    Persistence.save();
                    requestState((short) 23, (short) 3);
                    break;
                case 13:
                    GameSave.resetSlot(GameSave.stageCleared ? 0 : 1);
                    Persistence.save();
                    requestState((short) 13, (short) 3);
                    break;
                case 14:
                case 15:
                    {
                        SlotManager.removeSlot(2);
                        SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                        SoundPlayer.playSound(0, -1);
                        break;
                    }
                default:
                    if (Config.dialogOverlay) {
                        SlotManager.removeSlot(2);
                        SlotManager.addSlot((byte) 1, ResourceLoader.getFrameCount(1) - 1, true, true);
                        break;
                    }
                    resumeState(Config.dialogReturnState);
                    break;
            }
        }
        // Event 66 comes from the auto-close timer; the timer id is cleared before resuming so it
        // is not cancelled twice.
        if (Dispatcher.isPressed(66)) {
            if (Config.dialogAutoCloseTimer != -1) {
                Timers.cancel(Config.dialogAutoCloseTimer);
                Config.dialogAutoCloseTimer = -1;
            }
            resumeState(Config.dialogReturnState);
        }
        // Events 70 and 71 open auto-closing result messages 51 and 52 over the current state;
        // they use type 1 when returning to the games menu (7) and type 9 otherwise.
        if (Dispatcher.isPressed(70)) {
            if (Config.smsReturnState == 7) {
                showAction((byte) 1, 51, Config.smsReturnState, true);
                return;
            }
            showAction((byte) 9, 51, Config.smsReturnState, true);
            return;
        }
        if (Dispatcher.isPressed(71)) {
            if (Config.smsReturnState == 7) {
                showAction((byte) 1, 52, Config.smsReturnState, true);
                return;
            }
            showAction((byte) 9, 52, Config.smsReturnState, true);
            return;
        }
        // Type 1 dialogs, and type 9 dialogs showing text 51 or 52, do not wait for a key: each
        // update cancels the close timer and requests the return state through loading mode 3.
        switch (Config.dialogType) {
            case 1:
                if (Config.dialogAutoCloseTimer != -1) {
                    Timers.cancel(Config.dialogAutoCloseTimer);
                    Config.dialogAutoCloseTimer = -1;
                }
                requestState(Config.dialogReturnState, (short) 3);
                return;
            case 9:
                if (Config.dialogTextId != 51 && Config.dialogTextId != 52) {
                    break;
                }
                if (Config.dialogAutoCloseTimer != -1) {
                    Timers.cancel(Config.dialogAutoCloseTimer);
                    Config.dialogAutoCloseTimer = -1;
                }
                requestState(Config.dialogReturnState, (short) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes enterState15 in reverse: its slots are removed and the snapshot popped with the same
     * backdrop choice used when it was pushed.
     */
    public final void exitState15() {
        if (!Config.dialogOverlay) {
            SlotManager.removeSlot(2);
        }
        if (Config.dialogBackdrop != 5 && Config.dialogBackdrop != 4) {
            SlotManager.removeSlot(0);
        }
        popSnapshot(Config.dialogBackdrop == 4);
        if (Config.unwindAllOverlays) {
            this.stackTop = -1;
        } else {
            // Without unwinding, the dialog beneath, if any, becomes the top again and its stored
            // parameters are copied back into Config.
            this.stackTop--;
            if (this.stackTop >= 0) {
                restoreAction();
            }
            // Moves the record above the new top down one place; with two entries this only copies
            // entry 1 into entry 0, when the top has fallen to -1 and entry 1 has been allocated.
            for (int i = this.stackTop + 1; i < 1 && this.actionStack[i + 1] != null; i++) {
                this.actionStack[i][0] = this.actionStack[i + 1][0];
                this.actionStack[i][1] = this.actionStack[i + 1][1];
            }
        }
        // When all overlays unwind, any snapshot levels still pushed, for example by a pause menu
        // under the dialog, are popped too.
        while (Config.unwindAllOverlays && stackDepth > 0) {
            popSnapshot(true);
        }
        Config.unwindAllOverlays = false;
    }

    /**
     * Book menu: coming from 7 plays slot 22's intro, otherwise slot 23 shows the saved cursor;
     * the quit prompt is set to text 95.
     */
    public final void enterState17() {
        Config.activeMenu = 4;
        Config.activeMenuCursor = Config.savedMenuCursors[Config.activeMenu];
        displayable.updateHud(26, (byte) 63, 29, (byte) 64);
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 27, Config.menuPictureFrame, 0, false);
        if (this.previousMode == 7) {
            SlotManager.addSlotDefault((byte) 22, false, true);
        } else {
            SlotManager.addSlot((byte) 23, Config.activeMenuCursor, false, true);
        }
        displayable.updateHud(26, (byte) 63, 25, (byte) 64);
        Config.quitPromptTextId = 95;
        SoundPlayer.playSound(0, -1);
    }

    public final void updateState17() {
        if (Dispatcher.isPressed(63)) {
            Config.savedMenuCursors[Config.activeMenu] = Config.activeMenuCursor;
            // Chooses by cursor position: position 4 opens the page viewer (progress starts at 0
            // if never set), any other position opens a type 3 dialog whose text is that item's
            // text id plus 2.
            switch (Config.activeMenuCursor) {
                case 4:
                    if (Persistence.progress == -1) {
                        Persistence.progress = 0;
                    }
                    requestState((short) 19, (short) 3);
                    return;
                default:
                    pushActionFull((byte) 3, Tables.menuItemTexts[4][Config.activeMenuCursor] + 2, (short) 17, false, true, 2);
                    return;
            }
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 7, (short) 3);
            return;
        }
        scrollMenu((byte) 23);
    }

    public final void enterState18() {
        GameSave.initChoices();
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addSlot((byte) 46, 0, false, true);
        displayable.updateHud(26, (byte) 63, 29, (byte) 64);
        SoundPlayer.playSound(0, -1);
    }

    /**
     * Key 12 plays slot 46 backwards from its last frame and key 13 forwards from frame 1; command
     * 63 opens mode 34 directly and 64 returns to the book menu.
     */
    public final void updateState18() {
        if (Dispatcher.isPressed(12)) {
            int slot;
            SlotManager.setReversed(slot = SlotManager.findSlot(46), true);
            SlotManager.setCurrentFrameAndRefresh(46, ResourceLoader.getFrameCount(46) - 1);
            SlotManager.setDone(slot, false);
            return;
        }
        if (Dispatcher.isPressed(13)) {
            int slot;
            SlotManager.setReversed(slot = SlotManager.findSlot(46), false);
            SlotManager.setCurrentFrameAndRefresh(46, 1);
            SlotManager.setDone(slot, false);
            return;
        }
        if (Dispatcher.isPressed(63)) {
            requestState((short) 34, (short) 4);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 17, (short) 3);
        }
    }

    public final void enterState34() {
        SlotManager.addSlot((byte) 47, 0, false, true);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * Command 64 plays slot 47 backwards from where it is, to close the page.
     */
    public final void updateState34() {
        if (Dispatcher.isPressed(64)) {
            int slot;
            SlotManager.setReversed(slot = SlotManager.findSlot(47), true);
            SlotManager.setDone(slot, false);
        }
    }

    /**
     * Page viewer: clears and stores the new-page flag. The strip shows seven icons, so coming
     * from the book menu puts the progress page on screen: progress 4 gives cursor 4 and offset 0,
     * progress 10 gives cursor 6 and offset 4.
     */
    public final void enterState19() {
        if (Persistence.newPageUnlocked) {
            Persistence.newPageUnlocked = false;
            Persistence.save();
        }
        if (this.previousMode == 17) {
            Config.pageStripCursor = Persistence.progress < 7 ? Persistence.progress : 6;
            Config.pageStripOffset = Persistence.progress < 7 ? 0 : Persistence.progress - 6;
        }
        SlotManager.setDone(SlotManager.addSlotAt((byte) 44, 0), true);
        displayable.updateHud(53, (byte) 63, 25, (byte) 64);
        Config.smsReturnState = 19;
        Sprite prevArrow = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerPrevArrowIndex);
        Sprite nextArrow = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerNextArrowIndex);
        // Pages run from 0 to 30, so the arrows hide at those ends.
        prevArrow.setVisible(Config.pageStripCursor + Config.pageStripOffset != 0);
        nextArrow.setVisible(Config.pageStripCursor + Config.pageStripOffset != 30);
        SoundPlayer.playSound(0, -1);
    }

    public final void updateState19() {
        if (Dispatcher.isPressed(64)) {
            requestState((short) 17, (short) 3);
            return;
        }
        if (Dispatcher.isPressed(63)) {
            Config.numberEntryFromPageOfDay = false;
            // Opens the send-number entry (33) directly; the flag makes number entry return here
            // rather than to mode 14.
            requestState((short) 33, (short) 4);
            return;
        }
        scrollPages();
    }

    /**
     * Quiz A: a saved game shows its board (slot 37) and slot 38 at frame 2 * seqStep; otherwise
     * the first stage is initialised and its intro (slot 36) plays.
     */
    public final void enterState20() {
        SlotManager.addSlotAt((byte) 0, 2);
        if (GameSave.hasSavedGameA()) {
            SlotManager.addSlotSimple((byte) 37);
            SlotManager.addSlotAt((byte) 38, 2 * GameSave.seqStep, true);
            displayable.updateHud(26, (byte) 63, 29, (byte) 64);
        } else {
            GameSave.initStageOne();
            SlotManager.addSlotDefault((byte) 36, false, true);
        }
        SoundPlayer.playSound(1, -1);
    }

    /**
     * The first command 63 only marks the answer as confirmed and resets slot 37's frame; later
     * input is handled by moveStageCursor, which returns true when it used this frame.
     */
    public final void updateState20() {
        if (Dispatcher.isPressed(63) && !Config.answerConfirmed) {
            Config.answerConfirmed = true;
            SlotManager.setCurrentFrameAndRefresh(37, 0);
            return;
        }
        if (GameSave.moveStageCursor()) {
            return;
        }
        // Command 64 saves and asks before quitting when a quit prompt is set, else returns to the
        // menu; music stops but a looping track is kept for a later restart.
        if (Dispatcher.isPressed(64)) {
            if (Config.quitPromptTextId != -1) {
                saveProgress((short) 20);
                pushAction((byte) 9, Config.quitPromptTextId, true, 4);
            } else {
                requestState((short) 7, (short) 3);
            }
            if (SoundPlayer.currentId != -1) {
                int soundId = -1;
                int loops = 0;
                if (SoundPlayer.loopCount == -1) {
                    soundId = SoundPlayer.currentId;
                    loops = -1;
                }
                SoundPlayer.stopSound();
                SoundPlayer.currentId = soundId;
                SoundPlayer.loopCount = loops;
            }
        }
    }

    /**
     * Game A results. The return state is kept from the earlier visit when coming back from the
     * snapshot view 30; bonus lines are added unless the player came straight from the quiz (20),
     * and the total is capped at 54.
     */
    public final void enterState21() {
        Config.gameAScoreWithBonus = Persistence.stageAScore;
        if (this.previousMode != 30) {
            Config.gameAResultsReturnState = this.previousMode;
        }
        if (Persistence.bonusEnabled && Config.gameAResultsReturnState != 20) {
            Config.gameAScoreWithBonus += GameSave.countLines();
        }
        if (Config.gameAScoreWithBonus > 54) {
            Config.gameAScoreWithBonus = 54;
        }
        int rank;
        int frame = GameSave.gaugeFrameFor(rank = GameSave.scoreBracket(Config.gameAScoreWithBonus));
        Config.gameAGaugeText = Bytes.concat(ResourceLoader.getData(55), Bytes.toBytes(new StringBuffer().append(" ").append(Config.gameAScoreWithBonus).append("/").append(54).toString()));
        // Back from mode 30 the gauge and bars are shown at their final frames: gauge frames 9 to
        // 13 also show slot 42 and frames above 13 slot 43. On a first visit slot 40 animates and
        // the bonus bar 41 starts at the bonus gauge frame.
        if (this.previousMode == 30) {
            SlotManager.addSlotAt((byte) 40, frame);
            if (frame >= 9) {
                if (frame <= 13) {
                    SlotManager.addSlotAt((byte) 42, 1);
                } else {
                    SlotManager.addSlotAt((byte) 43, 1);
                }
            }
            SlotManager.setDone(SlotManager.addSlotAt((byte) 41, frame), true);
        } else {
            SlotManager.addSlotDefault((byte) 40, false, true);
            SlotManager.addSlotSimple((byte) 42);
            SlotManager.addSlotSimple((byte) 43);
            SlotManager.setDone(SlotManager.addSlotAt((byte) 41, GameSave.bonusGaugeFrame), true);
        }
        // A 3000 ms one-shot timer raises event 72, which swaps the score text for the rank text;
        // rank 0 and rank 5 get their own music, all other ranks share sound 2.
        Timers.resumeTimer(Timers.start(3000, 72, false));
        if (Config.gameAResultsReturnState == 20) {
            displayable.updateHud(24, (byte) 63, 29, (byte) 64);
        } else {
            displayable.updateHud(24, (byte) 63, 25, (byte) 64);
        }
        switch (rank) {
            case 0:
                SoundPlayer.playSound(3, -1);
                return;
            case 5:
                SoundPlayer.playSound(4, -1);
                return;
            default:
                SoundPlayer.playSound(2, -1);
                return;
        }
    }

    public final void updateState21() {
        if (Dispatcher.isPressed(72)) {
            // Rank text ids are 386 + 2 * rank, so rank 2 shows record 390 in upper case, and the
            // gauge jumps to that rank's frame.
            Config.gameAGaugeText = Bytes.toUpperCase(ResourceLoader.getData(386 + GameSave.scoreBracket(Config.gameAScoreWithBonus) * 2));
            SlotManager.setCurrentFrameAndRefresh(40, GameSave.gaugeFrameFor(GameSave.scoreBracket(Config.gameAScoreWithBonus)));
        }
        if (Dispatcher.isPressed(63)) {
            Config.quitPromptTextId = -1;
            captureSnapshot();
            requestState((short) 30, (short) 3);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            // Only results reached straight from the quiz ask before quitting and stop the music;
            // other sources go back to where they came from.
            if (Config.gameAResultsReturnState == 20) {
                if (Config.quitPromptTextId != -1) {
                    pushAction((byte) 9, Config.quitPromptTextId, true, 4);
                } else {
                    requestState((short) 7, (short) 3);
                    Config.gameAResultsReturnState = -1;
                }
                if (SoundPlayer.currentId != -1) {
                    int soundId = -1;
                    int loops = 0;
                    if (SoundPlayer.loopCount == -1) {
                        soundId = SoundPlayer.currentId;
                        loops = -1;
                    }
                    SoundPlayer.stopSound();
                    SoundPlayer.currentId = soundId;
                    SoundPlayer.loopCount = loops;
                    return;
                }
            } else {
                requestState(Config.gameAResultsReturnState, (short) 3);
                Config.gameAResultsReturnState = -1;
            }
        }
    }

    /**
     * Paints the whole canvas into a new 240 by 286 image; marking everything dirty first makes
     * paint draw every sprite rather than only the changed ones.
     */
    public static final void captureSnapshot() {
        snapshot = Image.createImage(240, 286);
        CMIDlet.gameCanvas.markAllDirty();
        CMIDlet.gameCanvas.paint(snapshot.getGraphics());
    }

    /**
     * The snapshot view offers command 63 only after the quiz when game B's score exists and the
     * overview was not unlocked before this game, i.e. when this result has just unlocked it.
     */
    public final void enterState30() {
        Config.quitPromptTextId = -1;
        SlotManager.addSlotSimple((byte) 64);
        if (Config.gameAResultsReturnState == 20) {
            if (Persistence.stageBScore >= 0 && !Config.overviewAlreadyUnlocked) {
                displayable.updateHud(24, (byte) 63, 29, (byte) 64);
                return;
            }
            displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
            return;
        }
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * Leaving to the overview or, after the quiz, to the menu drops the snapshot image; otherwise
     * command 64 plays slot 64 backwards to close the view.
     */
    public final void updateState30() {
        if (Dispatcher.isPressed(63)) {
            snapshot = null;
            requestState((short) 28, (short) 3);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            if (Config.gameAResultsReturnState == 20) {
                snapshot = null;
                requestState((short) 7, (short) 3);
                return;
            }
            SlotManager.setReversed(SlotManager.findSlot(64), true);
            SlotManager.setDone(SlotManager.findSlot(64), false);
        }
    }

    /**
     * Quiz B: a saved game shows its board (slot 51); otherwise a variant is picked and the intro
     * (slot 48) plays.
     */
    public final void enterState22() {
        SlotManager.addSlotAt((byte) 0, 3);
        if (GameSave.hasSavedGameB()) {
            SlotManager.addSlotSimple((byte) 51);
            displayable.updateHud(26, (byte) 63, 29, (byte) 64);
        } else {
            GameSave.pickVariant();
            SlotManager.addSlotDefault((byte) 48, false, true);
        }
        SoundPlayer.playSound(1, -1);
    }

    /**
     * Same handling as quiz A: the first command 63 confirms, moveVariantCursor takes other input,
     * and command 64 saves or leaves with the music kept.
     */
    public final void updateState22() {
        if (Dispatcher.isPressed(63) && !Config.answerConfirmed) {
            Config.answerConfirmed = true;
            SlotManager.setCurrentFrameAndRefresh(51, 0);
            return;
        }
        if (GameSave.moveVariantCursor()) {
            return;
        }
        if (Dispatcher.isPressed(64)) {
            if (Config.quitPromptTextId != -1) {
                saveProgress((short) 22);
                pushAction((byte) 9, Config.quitPromptTextId, true, 4);
            } else {
                requestState((short) 7, (short) 3);
            }
            if (SoundPlayer.currentId != -1) {
                int soundId = -1;
                int loops = 0;
                if (SoundPlayer.loopCount == -1) {
                    soundId = SoundPlayer.currentId;
                    loops = -1;
                }
                SoundPlayer.stopSound();
                SoundPlayer.currentId = soundId;
                SoundPlayer.loopCount = loops;
            }
        }
    }

    /**
     * Game B results. Straight from the quiz the score is stored, the correct-answer count is
     * moved to previousCorrectAnswers, the in-progress save is cleared with -1 and everything is
     * saved; command 63 and a quit prompt are offered only when game A's score exists and the
     * overview was not already unlocked.
     */
    public final void enterState24() {
        SlotManager.addSlotAt((byte) 0, 3);
        SoundPlayer.playSound(1, -1);
        Config.gameBResultsReturnState = this.previousMode;
        if (this.previousMode == 22) {
            Persistence.stageBScore = (short) GameSave.variantScore;
            Persistence.previousCorrectAnswers = Persistence.correctAnswers;
            Persistence.correctAnswers = 0;
            Persistence.savedVariantScore = -1;
            Persistence.save();
            SlotManager.setDone(SlotManager.addSlotSimple((byte) 51), true);
            SlotManager.addSlotSimple((byte) 52);
            if (Persistence.stageAScore >= 0 && !Config.overviewAlreadyUnlocked) {
                displayable.updateHud(24, (byte) 63, 29, (byte) 64);
                Config.quitPromptTextId = 95;
                return;
            }
            displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
            Config.quitPromptTextId = -1;
            return;
        }
        // From any other source the result slot 52 is shown at its last frame with no animation.
        SlotManager.addSlotAt((byte) 52, ResourceLoader.getFrameCount(52) - 1);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
        Config.quitPromptTextId = -1;
    }

    /**
     * Command 63 and 64 are tested separately, so a frame with both requests the overview and then
     * the return state.
     */
    public final void updateState24() {
        if (Dispatcher.isPressed(63)) {
            requestState((short) 28, (short) 3);
        }
        if (Dispatcher.isPressed(64)) {
            if (Config.gameBResultsReturnState == 22) {
                if (Config.quitPromptTextId == -1) {
                    requestState((short) 7, (short) 3);
                    return;
                }
                pushAction((byte) 9, Config.quitPromptTextId, true, 4);
                return;
            }
            requestState(Config.gameBResultsReturnState, (short) 3);
        }
    }

    /**
     * Sorting game. frameState -1, 0 or 4 starts fresh at state 0. States 1 and 3 resume a round
     * with slot 53 at the saved marker; if an answer was already picked the verdict loop (slot 55)
     * shows, and in state 3 slot 53 is frozen with slot 56 shown. State 2 resumes a finished round
     * and checks whether it ends.
     */
    public final void enterState23() {
        Config.quitPromptTextId = 94;
        SoundPlayer.stopSound();
        if (GameSave.frameState != -1 && GameSave.frameState != 0 && GameSave.frameState != 4) {
            if (GameSave.frameState != 1 && GameSave.frameState != 3) {
                if (GameSave.frameState == 2) {
                    SlotManager.addSlotAt((byte) 54, ResourceLoader.getFrameCount(54) - 1);
                    if (GameSave.endlessMode) {
                        displayable.updateHud(32, (byte) 63, 29, (byte) 64);
                    } else {
                        displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
                    }
                    ((ScrollingText) GameScreen.getSpriteAt(54, 0)).setText(Bytes.toUpperCase(ResourceLoader.getData(1092 + GameSave.currentItemId * 2)));
                    GameSave.checkRoundEnd();
                }
                return;
            }
            SlotManager.addSlotAt((byte) 54, ResourceLoader.getFrameCount(54) - 1);
            SlotManager.setCurrentFrameAndRefresh(53, GameSave.frameMarker);
            SlotManager.setDone(SlotManager.findSlot(53), false);
            SlotManager.setPaused(53, false);
            if (GameSave.chosenCategory != -1) {
                GameSave.rollSpeed = 5;
                Config.sortingVerdictFrame = 131202;
                SlotManager.addLoopingSlot((byte) 55, 0, 0, false);
                if (GameSave.frameState == 3) {
                    SlotManager.setPaused(53, true);
                    SlotManager.setDone(SlotManager.findSlot(53), true);
                    SlotManager.addSlotSimple((byte) 56);
                }
            } else if (GameSave.frameMarker <= 6) {
                GameSave.rollSpeed = GameSave.roundIndex;
            } else {
                GameSave.rollSpeed = 5;
            }
            if (GameSave.endlessMode) {
                displayable.updateHud(32, (byte) 63, 29, (byte) 64);
            } else {
                displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
            }
            ((ScrollingText) GameScreen.getSpriteAt(54, 0)).setText(Bytes.toUpperCase(ResourceLoader.getData(1092 + GameSave.currentItemId * 2)));
            return;
        }
        GameSave.frameState = 0;
        SlotManager.addSlotSimple((byte) 54);
        GameScreen.resetHud();
        GameSave.stopBlinking();
    }

    public final void updateState23() {
        if (Dispatcher.isPressed(88)) {
            SlotManager.setDone(SlotManager.addSlotSimple((byte) 57), true);
            displayable.updateHud(-1, (byte) -1, 40, (byte) 64);
        }
        if (Dispatcher.isPressed(87)) {
            GameScreen.getSpriteAt(54, GameSave.activeItemSlot).setVisible(!GameScreen.getSpriteAt(54, GameSave.activeItemSlot).visible);
            ((ColorBar) GameScreen.getSpriteAt(54, GameSave.activeItemSlot)).setSolidColor(267386880);
        }
        // While a pick is awaited, keys 1, 4, 5, 6 and 3 choose categories 0 to 4; a correct pick
        // adds the round's points from Tables.roundPoints, a wrong one counts a miss.
        if (GameSave.awaitingPick) {
            if (Dispatcher.isPressed(1)) {
                GameSave.chosenCategory = 0;
            } else if (Dispatcher.isPressed(4)) {
                GameSave.chosenCategory = 1;
            } else if (Dispatcher.isPressed(5)) {
                GameSave.chosenCategory = 2;
            } else if (Dispatcher.isPressed(6)) {
                GameSave.chosenCategory = 3;
            } else if (Dispatcher.isPressed(3)) {
                GameSave.chosenCategory = 4;
            }
            if (GameSave.chosenCategory != -1) {
                if (GameSave.chosenCategory == GameSave.correctCategory) {
                    GameSave.score += Tables.roundPoints[GameSave.roundIndex];
                } else {
                    GameSave.missCount++;
                }
                // After a pick the blinking stops, the verdict loop starts, slot 53 is frozen and
                // frameState becomes 3, the same setup enterState23 restores when resuming state
                // 3.
                GameSave.stopBlinking();
                GameSave.rollSpeed = 5;
                Config.sortingVerdictFrame = 131202;
                SlotManager.addLoopingSlot((byte) 55, 0, 0, false);
                SlotManager.setPaused(53, true);
                SlotManager.setDone(SlotManager.findSlot(53), true);
                SlotManager.addSlotSimple((byte) 56);
                GameSave.frameState = 3;
            }
        }
        if (Dispatcher.isPressed(63)) {
            pushAction((byte) 9, 99, true, 4);
        } else if (Dispatcher.isPressed(64)) {
            // Command 64 saves and asks before quitting while no result page is open; with the
            // result page (slot 57) open it closes the page and starts the next round.
            if (!SlotManager.isActive((byte) 57)) {
                saveProgress((short) 23);
                pushAction((byte) 9, Config.quitPromptTextId, true, 4);
                SoundPlayer.stopSound();
            } else {
                Config.quitPromptTextId = 94;
                SlotManager.removeSlot(57);
                GameSave.nextRound();
                if (GameSave.endlessMode) {
                    displayable.updateHud(32, (byte) 63, 29, (byte) 64);
                } else {
                    displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
                }
            }
        }
        if (SlotManager.isActive((byte) 57)) {
            if (Dispatcher.isPressed(12) && SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] > 0) {
                SlotManager.setCurrentFrameAndRefresh(57, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] - 1);
                return;
            }
            if (Dispatcher.isPressed(13) && SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] < ResourceLoader.getFrameCount(57) - 1) {
                SlotManager.setCurrentFrameAndRefresh(57, SlotManager.slotCurrentFrames[SlotManager.findSlot(57)] + 1);
            }
        }
    }

    /**
     * Bonus round: enables the bonus for later results and restores the 32 saved selections before
     * showing slot 59 at frame 10.
     */
    public final void enterState26() {
        Persistence.bonusEnabled = true;
        GameSave.initSelections();
        restoreProgress((short) 26);
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addSlot((byte) 59, 10, false, true);
        SoundPlayer.playSound(0, -1);
    }

    public final void updateState26() {
        if (Dispatcher.isPressed(12)) {
            int slot;
            SlotManager.setReversed(slot = SlotManager.findSlot(59), true);
            SlotManager.setCurrentFrameAndRefresh(59, ResourceLoader.getFrameCount(59) - 1);
            SlotManager.setDone(slot, false);
            return;
        }
        if (Dispatcher.isPressed(13)) {
            int slot;
            SlotManager.setReversed(slot = SlotManager.findSlot(59), false);
            SlotManager.setCurrentFrameAndRefresh(59, 2);
            SlotManager.setDone(slot, false);
            return;
        }
        // Command 63 toggles the current selection; when toggleSelection returns true slot 59
        // replays backwards to frame 1, otherwise it is shown at frame 0.
        if (Dispatcher.isPressed(63)) {
            Config.quitPromptTextId = 94;
            int slot = SlotManager.findSlot(59);
            if (GameSave.toggleSelection()) {
                SlotManager.setReversed(slot, true);
                SlotManager.setCurrentFrameAndRefresh(59, 1);
                SlotManager.setDone(slot, false);
            } else {
                SlotManager.setReversed(slot, false);
                SlotManager.setCurrentFrameAndRefresh(59, 0);
            }
            return;
        }
        // Saves the selections and precomputes the bonus bracket and gauge frame from the bonus
        // lines plus game A's score before showing the combined results.
        if (Dispatcher.isPressed(64)) {
            saveProgress((short) 26);
            GameSave.bonusBracket = GameSave.scoreBracket(GameSave.countLines() + Persistence.stageAScore);
            GameSave.bonusGaugeFrame = GameSave.gaugeFrameFor(GameSave.bonusBracket);
            requestState((short) 31, (short) 3);
        }
    }

    /**
     * Combined results: score = game A + bonus lines, capped at 54. Slot 40 runs backwards when
     * game A's own gauge frame is above the bonus frame, so the gauge animates from one to the
     * other; the selections are saved again.
     */
    public final void enterState31() {
        Config.gameAScoreWithBonus = Persistence.stageAScore;
        Config.gameAScoreWithBonus += GameSave.countLines();
        if (Config.gameAScoreWithBonus > 54) {
            Config.gameAScoreWithBonus = 54;
        }
        Config.gameAGaugeText = Bytes.concat(ResourceLoader.getData(55), Bytes.toBytes(new StringBuffer().append(" ").append(Config.gameAScoreWithBonus).append("/").append(54).toString()));
        int frame = GameSave.gaugeFrameFor(GameSave.scoreBracket(Persistence.stageAScore));
        SlotManager.addSlot((byte) 40, 0, frame > GameSave.bonusGaugeFrame, true);
        SlotManager.addSlotSimple((byte) 42);
        SlotManager.addSlotSimple((byte) 43);
        SlotManager.setDone(SlotManager.addSlotAt((byte) 41, GameSave.bonusGaugeFrame), true);
        SlotManager.setCurrentFrameAndRefresh(40, frame);
        displayable.updateHud(24, (byte) 63, 29, (byte) 64);
        for (int i = 0; i < 32; i++) {
            Persistence.answers[i] = GameSave.selectionToggled[i];
        }
        Persistence.save();
        Timers.resumeTimer(Timers.start(3000, 72, false));
        switch (GameSave.scoreBracket(Config.gameAScoreWithBonus)) {
            case 0:
                SoundPlayer.playSound(3, -1);
                return;
            case 5:
                SoundPlayer.playSound(4, -1);
                return;
            default:
                SoundPlayer.playSound(2, -1);
                return;
        }
    }

    /**
     * Same result handling as updateState21: event 72 shows the rank text, 63 captures the screen
     * for mode 32 and 64 leaves.
     */
    public final void updateState31() {
        if (Dispatcher.isPressed(72)) {
            Config.gameAGaugeText = Bytes.toUpperCase(ResourceLoader.getData(386 + GameSave.scoreBracket(Config.gameAScoreWithBonus) * 2));
            SlotManager.setCurrentFrameAndRefresh(40, GameSave.gaugeFrameFor(GameSave.scoreBracket(Config.gameAScoreWithBonus)));
        }
        if (Dispatcher.isPressed(63)) {
            captureSnapshot();
            requestState((short) 32, (short) 3);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            if (Config.quitPromptTextId == -1) {
                requestState((short) 7, (short) 3);
                return;
            }
            pushAction((byte) 9, Config.quitPromptTextId, true, 4);
        }
    }

    public final void enterState32() {
        SlotManager.addSlotSimple((byte) 64);
        displayable.updateHud(-1, (byte) -1, 29, (byte) 64);
    }

    /**
     * Command 64 drops the captured image and returns to the games menu.
     */
    public final void updateState32() {
        if (Dispatcher.isPressed(64)) {
            snapshot = null;
            requestState((short) 7, (short) 3);
        }
    }

    public final void enterState25() {
        Config.activeMenu = 6;
        Config.activeMenuCursor = Config.savedMenuCursors[Config.activeMenu];
        SlotManager.addSlotAt((byte) 0, 2);
        SlotManager.addLoopingSlot((byte) 27, Config.menuPictureFrame, 0, false);
        SlotManager.addSlotDefault((byte) 25, false, true);
    }

    /**
     * Text 20 replays the block game and needs bit 2 of the finished mask (value 2 or 3); text 21
     * replays the sorting game and needs bit 1 (value 1 or 3). Each offers to resume (text 103)
     * when a save exists.
     */
    public final void updateState25() {
        if (Dispatcher.isPressed(63)) {
            Config.savedMenuCursors[Config.activeMenu] = Config.activeMenuCursor;
            switch (Tables.menuItemTexts[Config.activeMenu][Config.activeMenuCursor]) {
                case 20:
                    if (GameSave.finishedGamesMask() != 2 && GameSave.finishedGamesMask() != 3) {
                        pushAction((byte) 9, 114, true, 4);
                        return;
                    }
                    GameSave.stageCleared = false;
                    restoreProgress((short) 13);
                    if (GameSave.hasSavedGame) {
                        pushAction((byte) 13, 103, true, 4);
                        return;
                    }
                    requestState((short) 13, (short) 3);
                    return;
                case 21:
                    if (GameSave.finishedGamesMask() != 1 && GameSave.finishedGamesMask() != 3) {
                        pushAction((byte) 9, 115, true, 4);
                        return;
                    }
                    GameSave.endlessMode = false;
                    restoreProgress((short) 23);
                    if (GameSave.frameState == 1) {
                        pushAction((byte) 12, 103, true, 4);
                        return;
                    }
                    // Without a round in progress the sorting game is reset before starting.
                    GameSave.resetState();
                    requestState((short) 23, (short) 3);
                    return;
                default:
                    return;
            }
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 7, (short) 3);
            return;
        }
        scrollMenu((byte) 26);
    }

    /**
     * Volume screen: music stops while editing and the pending value starts at the current volume;
     * slot 0 is added only when coming from the options menu 12.
     */
    public final void enterState27() {
        SoundPlayer.stopSound();
        Config.pendingVolumeIndex = SoundPlayer.volumeIndex;
        if (this.previousMode == 12) {
            SlotManager.addSlotAt((byte) 0, 2);
        }
        SlotManager.setDone(SlotManager.addSlotAt((byte) 61, SoundPlayer.volumeIndex), true);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * Same pending-volume rules as the pause menu's volume page: command 63 applies and stores,
     * keys 14 and 15 step within the range of slot 61's frames.
     */
    public final void updateState27() {
        if (Dispatcher.isPressed(63)) {
            SoundPlayer.volumeIndex = Config.pendingVolumeIndex;
            Persistence.setVolumeStep(SoundPlayer.volumeIndex);
            displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 12, (short) 3);
            return;
        }
        if (Dispatcher.isPressed(14)) {
            if (Config.pendingVolumeIndex > 0) {
                Config.pendingVolumeIndex--;
                SlotManager.setCurrentFrameAndRefresh(61, Config.pendingVolumeIndex);
                if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex) {
                    displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
                    return;
                }
                if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex - 1) {
                    displayable.updateHud(35, (byte) 63, 25, (byte) 64);
                    return;
                }
            }
        } else if (Dispatcher.isPressed(15) && Config.pendingVolumeIndex < ResourceLoader.getFrameCount(61) - 1) {
            Config.pendingVolumeIndex++;
            SlotManager.setCurrentFrameAndRefresh(61, Config.pendingVolumeIndex);
            if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex) {
                displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
                return;
            }
            if (Config.pendingVolumeIndex == SoundPlayer.volumeIndex + 1) {
                displayable.updateHud(35, (byte) 63, 25, (byte) 64);
            }
        }
    }

    public final void enterState29() {
        Config.quitPromptTextId = 95;
        SlotManager.addSlotDefault((byte) 62, false, true);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * Command 64 plays slot 62 backwards from where it is, to close the page.
     */
    public final void updateState29() {
        if (Dispatcher.isPressed(64)) {
            SlotManager.setReversed(SlotManager.findSlot(62), true);
            SlotManager.setDone(SlotManager.findSlot(62), false);
        }
    }

    /**
     * Overview: option 3 is the default; coming back from 21 or 24 with the hint already shown
     * selects option 4 or 5 at once, otherwise the intro plays from the start.
     */
    public final void enterState28() {
        SoundPlayer.stopSound();
        Config.overviewQuadrant = GameSave.penaltyPoints();
        if (this.previousMode == 29) {
            SlotManager.addSlotAt((byte) 63, 3);
            Config.overviewOption = 3;
            displayable.updateHud(26, (byte) 63, 29, (byte) 64);
            return;
        }
        if (this.previousMode == 21) {
            if (Config.overviewHintShown) {
                SlotManager.setDone(SlotManager.addSlotAt((byte) 63, 4), true);
                Config.overviewOption = 4;
                displayable.updateHud(26, (byte) 63, 29, (byte) 64);
                return;
            }
            SlotManager.addSlotDefault((byte) 63, false, true);
            Config.overviewOption = 3;
            displayable.updateHud(26, (byte) 63, 29, (byte) 64);
            return;
        }
        if (this.previousMode == 24) {
            if (Config.overviewHintShown) {
                SlotManager.setDone(SlotManager.addSlotAt((byte) 63, 5), true);
                Config.overviewOption = 5;
                displayable.updateHud(26, (byte) 63, 29, (byte) 64);
                return;
            }
            SlotManager.addSlotDefault((byte) 63, false, true);
            Config.overviewOption = 3;
            displayable.updateHud(26, (byte) 63, 29, (byte) 64);
            return;
        }
        SlotManager.addSlotDefault((byte) 63, false, true);
        Config.overviewOption = 3;
        displayable.updateHud(26, (byte) 63, 29, (byte) 64);
    }

    public final void updateState28() {
        // Event 89 comes from the 300 ms blink timer: each tick toggles the button's frame, and
        // the fourth tick opens results 21 or 24 for options 4 and 5 and resets the count.
        if (Dispatcher.isPressed(89)) {
            ((Sprite) GameScreen.getSpriteAt(63, Config.overviewBlinkButtonIndex)).setFrameIndex(177, ++Config.overviewBlinkCount % 2, true);
            if (Config.overviewBlinkCount == 4) {
                switch (Config.overviewOption) {
                    case 4:
                        requestState((short) 21, (short) 3);
                        break;
                    case 5:
                        requestState((short) 24, (short) 3);
                        break;
                    default:
                        break;
                }
                Config.overviewBlinkCount = 0;
            }
            return;
        }
        if (Dispatcher.isPressed(63)) {
            switch (Config.overviewOption) {
                case 3:
                    requestState((short) 29, (short) 4);
                    return;
                case 4:
                case 5:
                    // Options 4 and 5 start the repeating blink timer and lock input until the
                    // results open; option 3 opens mode 29 directly.
                    Timers.resumeTimer(Timers.start(300, 89, true));
                    GameScreen.setInputLocked(true);
                    return;
                default:
                    return;
            }
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 7, (short) 3);
            return;
        }
        // Options 3 and 4 sit side by side (key 14 moves to 4, key 15 back to 3) and 5 is reached
        // from either with key 13; key 12 from 5 returns to 3.
        if (Dispatcher.isPressed(12)) {
            if (Config.overviewOption == 5) {
                Config.overviewOption = 3;
                SlotManager.setCurrentFrameAndRefresh(63, Config.overviewOption);
                return;
            }
        } else if (Dispatcher.isPressed(13)) {
            if (Config.overviewOption == 4 || Config.overviewOption == 3) {
                Config.overviewOption = 5;
                SlotManager.setCurrentFrameAndRefresh(63, Config.overviewOption);
                return;
            }
        } else if (Dispatcher.isPressed(15)) {
            if (Config.overviewOption == 4) {
                Config.overviewOption = 3;
                SlotManager.setCurrentFrameAndRefresh(63, Config.overviewOption);
                return;
            }
        } else if (Dispatcher.isPressed(14) && (Config.overviewOption == 5 || Config.overviewOption == 3)) {
            Config.overviewOption = 4;
            SlotManager.setCurrentFrameAndRefresh(63, Config.overviewOption);
        }
    }

    /**
     * Number entry for a page: music stops and slot 44 is shown at frame 1, marked done.
     */
    public final void enterState33() {
        SoundPlayer.stopSound();
        SlotManager.setDone(SlotManager.addSlotAt((byte) 44, 1), true);
        displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
    }

    /**
     * Same command rule as updateState16; confirm opens an overlay dialog with text 49, whose
     * confirm sends the selected page, and 64 returns straight to the viewer.
     */
    public final void updateState33() {
        if (GameScreen.hud.leftCommand == -1 && Config.phoneNumberEditor.getBytes().length > 0) {
            displayable.updateHud(33, (byte) 63, 25, (byte) 64);
        }
        if (GameScreen.hud.leftCommand != -1 && Config.phoneNumberEditor.getBytes().length == 0) {
            displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
        }
        if (Dispatcher.isPressed(63)) {
            showAction((byte) 9, 49, true);
            return;
        }
        if (Dispatcher.isPressed(64)) {
            requestState((short) 19, (short) 4);
        }
    }

    /**
     * Freezes the current screen for an overlay: the HUD is pushed, input suspended and cleared,
     * every running slot is marked done and all timers paused, each remembered for this depth so
     * popSnapshot can undo exactly this level.
     */
    public static final void pushSnapshot(boolean withBackdrop) {
        if (savedDoneMasks == null) {
            savedDoneMasks = new int[2];
            savedPausedTimers = new int[2];
            stackDepth = 0;
        }
        GameScreen.hud.push();
        Dispatcher.suspend();
        Dispatcher.resetPending();
        Dispatcher.endFrame();
        Dispatcher.clearKeys();
        savedDoneMasks[stackDepth] = SlotManager.doneMask;
        // Only one grey backdrop exists at a time: the canvas is captured as two 143-row halves at
        // rows 0 and 143, added as sprites, and their depth recorded for popSnapshot.
        if (withBackdrop && Config.greyBackdropDepth == -1) {
            Sprite upperHalf = captureGrayscale((short) 0);
            Sprite lowerHalf = captureGrayscale((short) 143);
            GameScreen.addSprite(upperHalf);
            GameScreen.addSprite(lowerHalf);
            GameScreen.focusLayer = SlotManager.slotCount - 1;
            Config.greyBackdropDepth = stackDepth;
        }
        // Only slots not already done are frozen; their bits stay 0 in the saved mask so
        // popSnapshot knows which to restart.
        for (int i = 0; i < SlotManager.slotCount; i++) {
            if ((savedDoneMasks[stackDepth] & 1 << i) == 0) {
                SlotManager.setDone(i, true);
            }
        }
        savedPausedTimers[stackDepth] = Timers.getPausedMask();
        Timers.pauseTimer(-1000);
        stackDepth++;
    }

    /**
     * Does nothing when no level is pushed; the backdrop sprites are removed only by the level
     * that added them and only when the caller asks for it.
     */
    public static final void popSnapshot(boolean withBackdrop) {
        if (stackDepth - 1 < 0) {
            return;
        }
        if (withBackdrop && stackDepth - 1 == Config.greyBackdropDepth) {
            GameScreen.removeLastSprite();
            GameScreen.removeLastSprite();
            Config.greyBackdropDepth = -1;
        }
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stackDepth--;
        // Restarts the slots that were running at push time; slots already done then stay done.
        for (int i = 0; i < SlotManager.slotCount; i++) {
            if ((savedDoneMasks[stackDepth] & 1 << i) == 0) {
                SlotManager.setDone(i, false);
            }
        }
        GameScreen.hud.pop();
        Dispatcher.resetPending();
        Dispatcher.endFrame();
        Dispatcher.clearKeys();
        Dispatcher.resume();
        // Resumes timers 0 to 19 that were not paused at push time; for a saved mask of binary
        // 101, timers 0 and 2 stay paused and the others resume.
        for (int i = 0; i < 20; i++) {
            if ((savedPausedTimers[stackDepth] & 1 << i) == 0) {
                Timers.resumeTimer(i);
            }
        }
    }

    /**
     * Dialog returning to the current mode, not auto-closing, not an overlay, with backdrop 5,
     * which adds no slot 0 and no grey snapshot.
     */
    public final void showAction(byte type, int messageId) {
        pushActionFull(type, messageId, this.mode, false, false, 5);
    }

    /**
     * As above but with an explicit return state and auto-close choice.
     */
    public final void showAction(byte type, int messageId, short returnState, boolean autoClose) {
        pushActionFull(type, messageId, returnState, autoClose, false, 5);
    }

    /**
     * As above but choosing whether the dialog is an overlay.
     */
    public final void showAction(byte type, int messageId, boolean overlay) {
        pushActionFull(type, messageId, this.mode, false, overlay, 5);
    }

    /**
     * Dialog returning to the current mode with a chosen backdrop, never auto-closing.
     */
    public final void pushAction(byte type, int messageId, boolean overlay, int layer) {
        pushActionFull(type, messageId, this.mode, false, overlay, layer);
    }

    /**
     * The currently shown dialog's fields are stored into its own record first, so they can be
     * restored when the new dialog closes; the new record goes one above the top, and enterState15
     * makes it the top.
     */
    public final void pushActionFull(byte type, int messageId, short returnState, boolean autoClose, boolean overlay, int backdrop) {
        storeAction();
        this.actionStack[this.stackTop + 1] = new int[2];
        this.actionStack[this.stackTop + 1][0] = messageId;
        // type, return state, both flags and the backdrop share one int
        int packed = (~0xffffff & type << 24) | 0xffff00 & returnState << 8 | 0xff & (autoClose ? 1 : 0) << 7
                | 0xff & (overlay ? 1 : 0) << 6 | 0x3f & backdrop;
        this.actionStack[this.stackTop + 1][1] = packed;
        // The dialog is entered directly (via 4). When opened over a normal mode that mode's exit
        // handler is skipped so its slots stay beneath; over another dialog the flag is left as it
        // is.
        requestState((short) 15, (short) 4);
        if (this.mode != 15) {
            this.runExitHandler = false;
        }
    }

    /**
     * Unpacks the top record into Config using the layout written by pushActionFull and
     * storeAction.
     */
    public final void restoreAction() {
        Config.dialogTextId = this.actionStack[this.stackTop][0];
        int packed;
        Config.dialogType = (byte) (((packed = this.actionStack[this.stackTop][1]) & ~0xffffff) >> 24 & 0xff);
        Config.dialogReturnState = (short) ((packed & 0xffff00) >> 8 & 0xffff);
        Config.dialogAutoClose = (packed >> 7 & 1) == 1;
        Config.dialogOverlay = (packed >> 6 & 1) == 1;
        Config.dialogBackdrop = packed & 0x3f;
    }

    /**
     * Packs the Config dialog fields back into the top record; nothing is stored when no dialog is
     * open.
     */
    public final void storeAction() {
        if (this.stackTop < 0) {
            return;
        }
        this.actionStack[this.stackTop] = new int[2];
        this.actionStack[this.stackTop][0] = Config.dialogTextId;
        int packed = (~0xffffff & Config.dialogType << 24) | 0xffff00 & Config.dialogReturnState << 8
                | 0xff & (Config.dialogAutoClose ? 1 : 0) << 7 | 0xff & (Config.dialogOverlay ? 1 : 0) << 6 | 0x3f & Config.dialogBackdrop;
        this.actionStack[this.stackTop][1] = packed;
    }

    /**
     * False in the pause menu or interruption screen, when a transition to either is pending, and
     * in modes 1 and 37; during loading mode 3 the state being loaded decides.
     */
    public final boolean isInterruptible() {
        if (this.mode != 9 && this.mode != 36 && (!Dispatcher.isPressed(42) || this.nextState != 36 && this.nextState != 9)) {
            short state;
            if ((state = this.mode) == 3) {
                state = this.stateAfterLoading;
            }
            switch (state) {
                case 1:
                case 37:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Interruptions are deferred while loading, showing the size notice or with a transition
     * pending; the run loop retries them after the frame.
     */
    public final void openInterruptionScreen() {
        if (this.mode != 3 && this.mode != 37 && !Dispatcher.isPressed(42)) {
            Config.interruptionReturnState = this.mode;
            requestState((short) 36, (short) 4);
            this.runExitHandler = false;
            return;
        }
        Config.interruptionScreenPending = true;
    }

    /**
     * Pause requests are deferred under the same conditions; otherwise the menu for the current
     * mode is chosen and the current mode remembered for exitState9.
     */
    public final void openPauseMenu() {
        if (this.mode != 3 && this.mode != 37 && !Dispatcher.isPressed(42)) {
            Config.pauseMenu = selectPauseMenu();
            Config.pauseMenuCursor = 0;
            Config.pauseReturnState = this.mode;
            requestState((short) 9, (short) 4);
            this.runExitHandler = false;
            return;
        }
        Config.pauseMenuPending = true;
    }

    /**
     * Saves the running game's progress before opening the pause menu; over a dialog of type 9 to
     * 11 the result texts save the sorting game (23) or, for text 98, the block game (13).
     */
    public final void pauseGame() {
        switch (CMIDlet.gameLoop.mode) {
            case 13:
                saveProgress((short) 13);
                break;
            case 15:
                switch (Config.dialogType) {
                    case 9:
                    case 10:
                    case 11:
                        switch (Config.dialogTextId) {
                            case 78:
                            case 87:
                            case 88:
                            case 89:
                            case 91:
                            case 92:
                            case 93:
                            case 99:
                                saveProgress((short) 23);
                                openPauseMenu();
                                return;
                            case 98:
                                saveProgress((short) 13);
                                openPauseMenu();
                                return;
                            default:
                                openPauseMenu();
                                return;
                        }
                    default:
                        openPauseMenu();
                        return;
                }
            case 20:
                saveProgress((short) 20);
                break;
            case 22:
                saveProgress((short) 22);
                break;
            case 23:
                saveProgress((short) 23);
                break;
            default:
                break;
        }
        openPauseMenu();
    }

    /**
     * Pausing is refused in the overlay modes, when a pause menu exists or one is pending, and in
     * the listed menu-like states. In a dialog, types 2 to 6 may pause, type 9 may except for the
     * listed texts, and other types use their return state.
     */
    public final boolean canPause() {
        if (this.mode != 9 && this.mode != 36 && this.mode != 37 && Config.pauseMenu == -1 && (!Dispatcher.isPressed(42) || this.nextState != 36 && this.nextState != 9)) {
            short state;
            if ((state = this.mode) == 3) {
                state = this.stateAfterLoading;
            }
            if (this.mode == 15) {
                switch (Config.dialogType) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return true;
                    case 9:
                        switch (Config.dialogTextId) {
                            case 4:
                            case 94:
                            case 95:
                            case 100:
                            case 113:
                            case 114:
                            case 115:
                            case 116:
                                return false;
                            default:
                                return true;
                        }
                    default:
                        state = Config.dialogReturnState;
                        break;
                }
            }
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                case 25:
                case 27:
                case 33:
                case 35:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Pause menu 8 is used only for the block and sorting games while neither the intro (33) nor
     * the result page (57) is active and the dialog is not round result 78; everything else gets
     * menu 7.
     */
    public final byte selectPauseMenu() {
        short state = this.mode;
        if (this.mode == 15) {
            state = Config.dialogReturnState;
        }
        switch (state) {
            case 13:
            case 23:
                if (this.mode == 15 && Config.dialogTextId == 78) {
                    return 7;
                }
                if (!SlotManager.isActive((byte) 33) && !SlotManager.isActive((byte) 57)) {
                    return 8;
                }
                return 7;
            default:
                return 7;
        }
    }

    /**
     * Keeps the stored step and the player's index in step, within 0 to volumeSteps.length - 1;
     * lowering plays slot 6 from the new index's start frame, raising plays slot 5 from frame 0.
     */
    public final void adjustVolume() {
        if (Dispatcher.isPressed(14)) {
            if (Persistence.volumeStep > 0) {
                Persistence.volumeStep--;
                SoundPlayer.volumeIndex--;
                SlotManager.addSlot((byte) 6, Tables.volumeStartFrames[SoundPlayer.volumeIndex], false, true);
                return;
            }
        } else if (Dispatcher.isPressed(15) && Persistence.volumeStep < SoundPlayer.volumeSteps.length - 1) {
            Persistence.volumeStep++;
            SoundPlayer.volumeIndex++;
            SlotManager.addSlot((byte) 5, 0, false, true);
        }
    }

    /**
     * Page p = cursor + offset runs from 0 to 30, and the strip shows seven icons for pages offset
     * to offset + 6; the highlighted icon uses frame 1, other icons frame 0 when their page is at
     * most the progress and frame 2 when it is beyond it.
     */
    public final void scrollPages() {
        if (!Dispatcher.isPressed(14) && !Dispatcher.isPressed(15)) {
            return;
        }
        if (Dispatcher.isPressed(14)) {
            if (Config.pageStripCursor + Config.pageStripOffset == 0) {
                return;
            }
            // Inside the strip only the highlight moves: the new icon is highlighted and the icon
            // to its right gets the frame of page p + 1.
            if (Config.pageStripCursor != 0) {
                Config.pageStripCursor--;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + Config.pageStripCursor)).setFrameIndex(88, 1, false);
                int frame = Config.pageStripCursor + Config.pageStripOffset + 1 <= Persistence.progress ? 0 : 2;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + Config.pageStripCursor + 1)).setFrameIndex(88, frame, false);
            } else {
                // At the left edge the strip scrolls: icons 1 to 5 move one place right into 2 to
                // 6, icon 0 stays highlighted, and icon 1 gets the frame of page p + 1.
                Config.pageStripOffset--;
                int i = 7;
                // shift the visible page icons one place to the right
                while (--i > 1) {
                    ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + i)).setFrameIndex(88, ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + i - 1)).frameId, false);
                }
                int frame = Config.pageStripCursor + Config.pageStripOffset + 1 <= Persistence.progress ? 0 : 2;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + 1)).setFrameIndex(88, frame, false);
            }
        }
        if (Dispatcher.isPressed(15)) {
            if (Config.pageStripCursor + Config.pageStripOffset == 30) {
                return;
            }
            // Inside the strip the highlight moves right and the icon it left gets the frame of
            // page p - 1.
            if (Config.pageStripCursor < 6) {
                Config.pageStripCursor++;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + Config.pageStripCursor)).setFrameIndex(88, 1, false);
                int frame = Config.pageStripCursor + Config.pageStripOffset - 1 <= Persistence.progress ? 0 : 2;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + Config.pageStripCursor - 1)).setFrameIndex(88, frame, false);
            } else {
                // At the right edge icons 1 to 5 move one place left into 0 to 4, icon 6 stays
                // highlighted and icon 5 gets the frame of page p - 1.
                Config.pageStripOffset++;
                // shift the visible page icons one place to the left
                for (int i = 0; i < 5; i++) {
                    ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + i)).setFrameIndex(88, ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + i + 1)).frameId, false);
                }
                int frame = Config.pageStripCursor + Config.pageStripOffset - 1 <= Persistence.progress ? 0 : 2;
                ((Sprite) GameScreen.getSpriteAt(45, Config.pageViewerFirstIconIndex + Config.pageStripCursor - 1)).setFrameIndex(88, frame, false);
            }
        }
        Sprite prevArrow = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerPrevArrowIndex);
        Sprite nextArrow = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerNextArrowIndex);
        prevArrow.setVisible(Config.pageStripCursor + Config.pageStripOffset != 0);
        nextArrow.setVisible(Config.pageStripCursor + Config.pageStripOffset != 30);
        int textId;
        // Pages beyond the progress show text 69 and offer only command 64; unlocked pages show
        // text 399 + 2p and command 63.
        if (Config.pageStripCursor + Config.pageStripOffset > Persistence.progress) {
            textId = 69;
            displayable.updateHud(-1, (byte) -1, 25, (byte) 64);
        } else {
            textId = 399 + 2 * (Config.pageStripCursor + Config.pageStripOffset);
            displayable.updateHud(53, (byte) 63, 25, (byte) 64);
        }
        ((ScrollingText) GameScreen.getSpriteAt(44, 0)).setTextId(textId);
        ColorBar bar = (ColorBar) GameScreen.getSpriteAt(45, Config.pageViewerFillIndex);
        ColorBar track = (ColorBar) GameScreen.getSpriteAt(45, Config.pageViewerTrackIndex);
        Sprite knob = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerKnobIndex);
        Sprite barEnd = (Sprite) GameScreen.getSpriteAt(45, Config.pageViewerBarEndIndex);
        // Fill width = track width * p / 30; for a 150 px track at page 12 the fill is 150 * 12 /
        // 30 = 60 px, and the knob is centred on the fill's right edge.
        bar.setSize(track.bounds.width() * (Config.pageStripCursor + Config.pageStripOffset) / 30, bar.bounds.height());
        if (Config.pageStripCursor + Config.pageStripOffset == 30) {
            barEnd.setCell(131252, false);
        } else if (Config.pageStripCursor + Config.pageStripOffset == 29 && Dispatcher.isPressed(14)) {
            barEnd.setCell(196788, false);
        }
        knob.setPosition(bar.bounds.right - knob.bounds.width() / 2, knob.bounds.top);
    }

    /**
     * Cursor range is the slot's frame count; wrapping past either end jumps to the other end and
     * replays the slot's animation instead of stepping a frame. For the main menu's slot, the item
     * picture is swapped: the old picture's slot is removed before the move and the new one added
     * after it.
     */
    public final void scrollMenu(byte slot) {
        boolean itemChanged = false;
        if (Dispatcher.isPressed(12)) {
            if (slot == 12 + Config.mainMenuVariant) {
                itemChanged = true;
                SlotManager.removeSlot(Tables.menuItemPictures[Config.activeMenu][Config.activeMenuCursor]);
            }
            if (Config.activeMenuCursor > 0) {
                SlotManager.setCurrentFrameAndRefresh(slot, --Config.activeMenuCursor);
            } else {
                Config.activeMenuCursor = (byte) (ResourceLoader.getFrameCount(slot) - 1);
                this.wrapped = true;
                SlotManager.setReversed(SlotManager.findSlot(slot), false);
                SlotManager.setDone(SlotManager.findSlot(slot), false);
            }
        } else if (Dispatcher.isPressed(13)) {
            if (slot == 12 + Config.mainMenuVariant) {
                itemChanged = true;
                SlotManager.removeSlot(Tables.menuItemPictures[Config.activeMenu][Config.activeMenuCursor]);
            }
            if (Config.activeMenuCursor < ResourceLoader.getFrameCount(slot) - 1) {
                SlotManager.setCurrentFrameAndRefresh(slot, ++Config.activeMenuCursor);
            } else {
                Config.activeMenuCursor = 0;
                this.wrapped = true;
                SlotManager.setReversed(SlotManager.findSlot(slot), true);
                SlotManager.setDone(SlotManager.findSlot(slot), false);
            }
        }
        if (itemChanged) {
            SlotManager.addLoopingSlot(Tables.menuItemPictures[Config.activeMenu][Config.activeMenuCursor], 0, 0, false);
        }
    }

    /**
     * Reread on each call: each of the three addresses comes from the application property whose
     * name is data record 58 + i.
     */
    public final void loadAppUrls() {
        int count = 0;
        for (int i = 0; i < appUrls.length; i++) {
            appUrls[i] = CMIDlet.app.getAppProperty(Bytes.toText(ResourceLoader.getData(58 + i)));
            if (appUrls[i] != null) {
                count++;
            }
        }
        if (count == 0) {
            Config.linksConfigured = false;
            return;
        }
        Config.linksConfigured = true;
        // With one link there is nothing to browse, so both arrows are hidden and keys are
        // ignored.
        if (count == 1) {
            Config.showPrevLinkArrow = false;
            Config.showNextLinkArrow = false;
            return;
        }
        if (!Dispatcher.isPressed(14) && !Dispatcher.isPressed(15)) {
            return;
        }
        // Browsing wraps and skips missing links; with [a, null, c], key 15 from index 0 reaches
        // 1, which is null, and stops at 2. At least two links exist here, so the skipping loop
        // always finds one.
        if (Dispatcher.isPressed(14)) {
            if (Config.currentLinkIndex > 0) {
                Config.currentLinkIndex--;
            } else {
                Config.currentLinkIndex = appUrls.length - 1;
            }
            while (appUrls[Config.currentLinkIndex] == null) {
                if (Config.currentLinkIndex > 0) {
                    Config.currentLinkIndex--;
                    continue;
                }
                Config.currentLinkIndex = appUrls.length - 1;
            }
        } else if (Dispatcher.isPressed(15)) {
            if (Config.currentLinkIndex < appUrls.length - 1) {
                Config.currentLinkIndex++;
            } else {
                Config.currentLinkIndex = 0;
            }
            while (appUrls[Config.currentLinkIndex] == null) {
                if (Config.currentLinkIndex < appUrls.length - 1) {
                    Config.currentLinkIndex++;
                    continue;
                }
                Config.currentLinkIndex = 0;
            }
        }
        // After a move slot 20 jumps to its last frame and platform support is checked again.
        SlotManager.setCurrentFrameAndRefresh(20, ResourceLoader.getFrameCount(20) - 1);
        Config.linksSupported = isPlatformSupported();
    }

    /**
     * Links are refused when the microedition.platform property starts with any prefix in
     * Tables.blockedPlatforms; a missing property counts as supported.
     */
    private final boolean isPlatformSupported() {
        String platform = System.getProperty("microedition.platform");
        for (int i = 0; i < Tables.blockedPlatforms.length; i++) {
            if (platform != null && platform.startsWith(Tables.blockedPlatforms[i])) {
                Config.linksSupported = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Block-game round: event 83 comes from the 2000 ms timer set when a game ends, and finishes
     * that game; until then a finished game ignores input.
     */
    private final void updateRound() {
        if (Dispatcher.isPressed(83)) {
            SlotManager.setDone(SlotManager.findSlot(34), false);
            ((ScrollingText) GameScreen.getSpriteAt(34, 1)).setText(Bytes.toBytes(new StringBuffer().append("").append(GameSave.level).toString()));
            GameSave.progressSum += GameSave.computeProgress();
            GameSave.endGame();
            // The run ends after 3 games on a cleared stage or 10 otherwise, averaging the
            // progress total; for example 240 over 3 games gives 80. Only the 10-game run updates
            // the stored best average when it improves.
            if (GameSave.stageCleared && GameSave.level == 3) {
                GameSave.progressSum /= GameSave.level;
                showAction((byte) 11, 71, true);
                return;
            }
            if (!GameSave.stageCleared && GameSave.level == 10) {
                Config.quitPromptTextId = -1;
                GameSave.progressSum /= GameSave.level;
                if (Persistence.bestAverage < GameSave.progressSum) {
                    Persistence.bestAverage = (byte) GameSave.progressSum;
                    Persistence.save();
                }
                showAction((byte) 11, 75, true);
            }
            return;
        }
        if (GameSave.gameOver) {
            return;
        }
        // Fall time per step is 1000 - (level - 1) * 100 ms, so 1000 at level 1 and 100 at level
        // 10; key 13 sets 100 ms and it stays until another handled key or a landing restores the
        // level's time.
        if (Dispatcher.isPressed(14)) {
            Timers.setDuration(GameSave.timerId, 1000 - (GameSave.level - 1) * 100);
            GameSave.currentPiece.moveHorizontal(GameSave.board, false);
        } else if (Dispatcher.isPressed(15)) {
            Timers.setDuration(GameSave.timerId, 1000 - (GameSave.level - 1) * 100);
            GameSave.currentPiece.moveHorizontal(GameSave.board, true);
        } else if (Dispatcher.isPressed(12)) {
            Timers.setDuration(GameSave.timerId, 1000 - (GameSave.level - 1) * 100);
        } else if (!Dispatcher.isPressed(63) && !Dispatcher.isPressed(18)) {
            if (Dispatcher.isPressed(13)) {
                Timers.setDuration(GameSave.timerId, 100);
            }
        } else {
            Timers.setDuration(GameSave.timerId, 1000 - (GameSave.level - 1) * 100);
            GameSave.currentPiece.rotate(GameSave.board);
        }
        // When stepDown returns false the fall time is restored and the progress percentage shown
        // in slot 34 is refreshed.
        if (!GameSave.stepDown()) {
            Timers.setDuration(GameSave.timerId, 1000 - (GameSave.level - 1) * 100);
            ((ScrollingText) GameScreen.getSpriteAt(34, 0)).setText(Bytes.toBytes(new StringBuffer().append(GameSave.computeProgress()).append("%").toString()));
        }
        // A game that just ended reuses its fall timer as a 2000 ms delay raising event 83.
        if (GameSave.gameOver) {
            Timers.configure(GameSave.timerId, 2000, 83, 0);
            Timers.resumeTimer(GameSave.timerId);
        }
    }

    /**
     * Page texts sit at every other record from 399, so page 30 maps to 459.
     */
    public final int textIdForPage(int page) {
        return 399 + 2 * page;
    }

    /**
     * Reads the first byte of the record after the page's text record and subtracts one.
     */
    public final byte pageRank(int page) {
        return (byte) (ResourceLoader.getData(399 + 2 * page + 1)[0] - 1);
    }

    /**
     * Renders the whole canvas, keeps the 143 rows from top (240 * 143 = 34320 pixels) and
     * releases the full image before converting, to keep peak memory low.
     */
    public static final Sprite captureGrayscale(short top) {
        scratchImage = Image.createImage(240, 286);
        CMIDlet.gameCanvas.markAllDirty();
        CMIDlet.gameCanvas.paint(scratchImage.getGraphics());
        int[] pixels = new int[34320];
        scratchImage.getRGB(pixels, 0, 240, 0, top, 240, 143);
        scratchImage = null;
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // luminance-weighted grayscale
        for (int i = 0; i < pixels.length; i++) {
            int gray = ((pixels[i] >> 16 & 0xff) * 3 / 10 + (pixels[i] >> 8 & 0xff) * 59 / 100 + (pixels[i] & 0xff) * 11 / 100)
                    % 256;
            pixels[i] = 0xff000000 | gray << 16 | gray << 8 | gray;
        }
        Image image = Image.createRGBImage(pixels, 240, 143, false);
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new Sprite((short) 0, top, image, (byte) -1, (byte) 0);
    }

    /**
     * Stores only the state's own progress, then always saves; modes 20 and 22 write nothing when
     * no step has been taken yet.
     */
    public final void saveProgress(short state) {
        switch (state) {
            case 13:
                GameSave.saveSlot(GameSave.stageCleared ? 0 : 1);
                break;
            case 20:
                if (GameSave.seqStep > 0) {
                    // The row is stored as row - 127, and restoreProgress adds 127 back; row 200
                    // is stored as 73.
                    Persistence.savedQuestion = (short) (GameSave.seqRow - 127);
                    Persistence.savedSeqStep = (byte) GameSave.seqStep;
                    Persistence.savedSeqScore = (byte) GameSave.seqScore;
                    Persistence.savedFlags = GameSave.flagBits;
                }
                break;
            case 22:
                if (GameSave.variantStep > 0) {
                    Persistence.savedVariantStep = (byte) GameSave.variantStep;
                    Persistence.savedVariantScore = (short) GameSave.variantScore;
                }
                break;
            case 23:
                GameSave.saveFrame(GameSave.endlessMode ? 0 : 1);
                break;
            case 26:
                for (int i = 0; i < 32; i++) {
                    Persistence.answers[i] = GameSave.selectionToggled[i];
                }
                break;
            default:
                break;
        }
        Persistence.save();
    }

    /**
     * Rebuilds the game fields from the stored values; modes 20 and 22 also recompute their
     * cursors and bases from the data records.
     */
    public final void restoreProgress(short state) {
        switch (state) {
            case 13:
                GameSave.loadSlot(GameSave.stageCleared ? 0 : 1);
                break;
            case 20:
                GameSave.seqRow = Persistence.savedQuestion + 127;
                GameSave.seqStep = Persistence.savedSeqStep;
                GameSave.seqScore = Persistence.savedSeqScore;
                GameSave.cursorIndex = 0;
                GameSave.cursorMax = DataUtil.parseInt(ResourceLoader.getData(GameSave.seqRow + 1)) - 1;
                GameSave.cursorCount = DataUtil.parseInt(ResourceLoader.getData(GameSave.seqRow + 2));
                GameSave.flagBits = Persistence.savedFlags;
                return;
            case 22:
                {
                    GameSave.variantStep = Persistence.savedVariantStep;
                    // The newer recent variant is used when it is set (not negative); otherwise
                    // the older one. Its data starts at record 565, 761 or 917.
                    GameSave.variantChoice = Persistence.recentVariants[1] < 0 ? Persistence.recentVariants[0] : Persistence.recentVariants[1];
                    GameSave.variantScore = Persistence.savedVariantScore;
                    switch (GameSave.variantChoice) {
                        case 0:
                            GameSave.variantBase = 565;
                            break;
                        case 1:
                            GameSave.variantBase = 761;
                            break;
                        case 2:
                            GameSave.variantBase = 917;
                            break;
                        default:
                            GameSave.variantBase = 565;
                            break;
                    }
                    // Each finished step is skipped as a block of 3 + 2 * count records, count
                    // being read at base + 2; a count of 4 moves the base on by 11.
                    for (int i = 0; i < GameSave.variantStep; i++) {
                        GameSave.variantBase += 3 + 2 * DataUtil.parseInt(ResourceLoader.getData(GameSave.variantBase + 2));
                    }
                    GameSave.variantSubStep = 0;
                    ResourceLoader.getData(GameSave.variantBase + 1);
                    GameSave.variantCount = DataUtil.parseInt(ResourceLoader.getData(GameSave.variantBase + 2));
                    return;
                }
            case 23:
                GameSave.resetState();
                GameSave.loadFrame(GameSave.endlessMode ? 0 : 1);
                return;
            case 26:
                for (int i = 0; i < 32; i++) {
                    GameSave.selectionToggled[i] = Persistence.answers[i];
                }
                return;
            default:
                break;
        }
    }

    /**
     * Returns false where digits are typed or picked, in number entry 16 and 33, and in the
     * sorting game unless its result page (slot 57) is open.
     */
    public final boolean digitKeysNavigate() {
        switch (this.mode) {
            case 16:
            case 33:
                return false;
            case 23:
                if (SlotManager.isActive((byte) 57)) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
}
