/**
 * Routes enter, per-frame update and exit calls to per-state hooks chosen by the numeric mode
 * field, and records requested state changes. requestState, resumeState and finishLoading only
 * store the target in nextState, set flags saying whether the enter and exit hooks should run, and
 * post dispatcher event 42. They never change mode or call any hook themselves. The three dispatch
 * methods select a hook by mode alone, and subclasses must supply every hook.
 */
public abstract class StateDispatcher {
    /**
     * Current state number that all three dispatch methods switch on.
     */
    public short mode;
    public short previousMode;
    /**
     * Each request overwrites this, so only the latest target is kept.
     */
    public short nextState;
    /**
     * The target that finishLoading copies into nextState; no code in this class assigns it.
     */
    public short stateAfterLoading;
    /**
     * Intermediate state number stored by requestState; finishLoading sets it to 4, and
     * resumeState leaves the previous value.
     */
    public short viaState;
    /**
     * Cleared by finishLoading; no code in this class sets it.
     */
    public boolean loadPending = false;
    /**
     * Whether the new state's enter hook should run; resumeState clears it, and the other two
     * request methods set it.
     */
    public boolean runEnterHandler;
    public boolean runExitHandler;

    /**
     * Completes a load by requesting stateAfterLoading via state 4 with both hooks flagged,
     * posting event 42 before loadPending is cleared.
     */
    public final void finishLoading() {
        this.nextState = this.stateAfterLoading;
        this.viaState = 4;
        this.runEnterHandler = true;
        this.runExitHandler = true;
        Dispatcher.post(42);
        this.loadPending = false;
    }

    /**
     * Requests a full change with both hooks flagged; it matches finishLoading except that the
     * caller picks the target and intermediate state and loadPending is left alone.
     */
    public final void requestState(short state, short via) {
        this.nextState = state;
        this.runEnterHandler = true;
        this.runExitHandler = true;
        this.viaState = via;
        Dispatcher.post(42);
    }

    /**
     * Returns to a state without flagging its enter hook; the exit hook is still flagged and
     * viaState is not touched.
     */
    public final void resumeState(short state) {
        this.nextState = state;
        this.runEnterHandler = false;
        this.runExitHandler = true;
        Dispatcher.post(42);
    }

    /**
     * Starts at mode 0, which no dispatch method handles, so no hook runs until mode is changed.
     */
    public StateDispatcher() {
        this.mode = 0;
    }

    /**
     * Calls the enter hook for mode; 0, 4, 35 and any number outside 1 to 37 do nothing.
     */
    public final void dispatchEnter() {
        switch (this.mode) {
            case 1:
                enterState1();
                return;
            case 2:
                enterState2();
                return;
            case 3:
                enterState3();
                return;
            case 5:
                enterState5();
                return;
            case 6:
                enterState6();
                return;
            case 7:
                enterState7();
                return;
            case 8:
                enterState8();
                return;
            case 9:
                enterState9();
                return;
            case 10:
                enterState10();
                return;
            case 11:
                enterState11();
                return;
            case 12:
                enterState12();
                return;
            case 13:
                enterState13();
                return;
            case 14:
                enterState14();
                return;
            case 15:
                enterState15();
                return;
            case 16:
                enterState16();
                return;
            case 17:
                enterState17();
                return;
            case 18:
                enterState18();
                return;
            case 19:
                enterState19();
                return;
            case 20:
                enterState20();
                return;
            case 21:
                enterState21();
                return;
            case 22:
                enterState22();
                return;
            case 23:
                enterState23();
                return;
            case 24:
                enterState24();
                return;
            case 25:
                enterState25();
                return;
            case 26:
                enterState26();
                return;
            case 27:
                enterState27();
                return;
            case 28:
                enterState28();
                return;
            case 29:
                enterState29();
                return;
            case 30:
                enterState30();
                return;
            case 31:
                enterState31();
                return;
            case 32:
                enterState32();
                return;
            case 33:
                enterState33();
                return;
            case 34:
                enterState34();
                return;
            // State 35 has neither an enter nor an update hook.
            case 35:
                return;
            case 36:
                enterState36();
                return;
            case 37:
                enterState37();
                return;
            default:
                return;
        }
    }

    /**
     * Update has hooks for the same states as enter except 37, whose update does nothing.
     */
    public final void dispatchUpdate() {
        switch (this.mode) {
            case 1:
                updateState1();
                return;
            case 2:
                updateState2();
                return;
            case 3:
                updateState3();
                return;
            case 5:
                updateState5();
                return;
            case 6:
                updateState6();
                return;
            case 7:
                updateState7();
                return;
            case 8:
                updateState8();
                return;
            case 9:
                updateState9();
                return;
            case 10:
                updateState10();
                return;
            case 11:
                updateState11();
                return;
            case 12:
                updateState12();
                return;
            case 13:
                updateState13();
                return;
            case 14:
                updateState14();
                return;
            case 15:
                updateState15();
                return;
            case 16:
                updateState16();
                return;
            case 17:
                updateState17();
                return;
            case 18:
                updateState18();
                return;
            case 19:
                updateState19();
                return;
            case 20:
                updateState20();
                return;
            case 21:
                updateState21();
                return;
            case 22:
                updateState22();
                return;
            case 23:
                updateState23();
                return;
            case 24:
                updateState24();
                return;
            case 25:
                updateState25();
                return;
            case 26:
                updateState26();
                return;
            case 27:
                updateState27();
                return;
            case 28:
                updateState28();
                return;
            case 29:
                updateState29();
                return;
            case 30:
                updateState30();
                return;
            case 31:
                updateState31();
                return;
            case 32:
                updateState32();
                return;
            case 33:
                updateState33();
                return;
            case 34:
                updateState34();
                return;
            case 35:
                return;
            case 36:
                updateState36();
                return;
            default:
                return;
        }
    }

    /**
     * Only states 9, 15 and 36 have exit hooks; leaving any other state calls nothing here.
     */
    public final void dispatchExit() {
        switch (this.mode) {
            case 9:
                exitState9();
                return;
            case 15:
                exitState15();
                return;
            case 36:
                exitState36();
                return;
            default:
                return;
        }
    }

    /**
     * Enter hooks, one per state number; a subclass must implement all of them, even where a body
     * stays empty.
     */
    public abstract void enterState1();

    public abstract void enterState2();

    public abstract void enterState3();

    public abstract void enterState5();

    public abstract void enterState6();

    public abstract void enterState7();

    public abstract void enterState8();

    public abstract void enterState9();

    public abstract void enterState10();

    public abstract void enterState11();

    public abstract void enterState12();

    public abstract void enterState13();

    public abstract void enterState14();

    public abstract void enterState15();

    public abstract void enterState16();

    public abstract void enterState17();

    public abstract void enterState18();

    public abstract void enterState19();

    public abstract void enterState20();

    public abstract void enterState21();

    public abstract void enterState22();

    public abstract void enterState23();

    public abstract void enterState24();

    public abstract void enterState25();

    public abstract void enterState26();

    public abstract void enterState27();

    public abstract void enterState28();

    public abstract void enterState29();

    public abstract void enterState30();

    public abstract void enterState31();

    public abstract void enterState32();

    public abstract void enterState33();

    public abstract void enterState34();

    public abstract void enterState36();

    public abstract void enterState37();

    /**
     * Update hooks; dispatchUpdate calls the one for the current mode each time it runs.
     */
    public abstract void updateState1();

    public abstract void updateState2();

    public abstract void updateState3();

    public abstract void updateState5();

    public abstract void updateState6();

    public abstract void updateState7();

    public abstract void updateState8();

    public abstract void updateState9();

    public abstract void updateState10();

    public abstract void updateState11();

    public abstract void updateState12();

    public abstract void updateState13();

    public abstract void updateState14();

    public abstract void updateState15();

    public abstract void updateState16();

    public abstract void updateState17();

    public abstract void updateState18();

    public abstract void updateState19();

    public abstract void updateState20();

    public abstract void updateState21();

    public abstract void updateState22();

    public abstract void updateState23();

    public abstract void updateState24();

    public abstract void updateState25();

    public abstract void updateState26();

    public abstract void updateState27();

    public abstract void updateState28();

    public abstract void updateState29();

    public abstract void updateState30();

    public abstract void updateState31();

    public abstract void updateState32();

    public abstract void updateState33();

    public abstract void updateState34();

    public abstract void updateState36();

    /**
     * Exit hooks; dispatchExit reaches only these three.
     */
    public abstract void exitState9();

    public abstract void exitState15();

    public abstract void exitState36();
}
