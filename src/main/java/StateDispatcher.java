public abstract class StateDispatcher {
    public short mode;
    public short previousMode;
    public short posX;
    public short targetX;
    public short stepSize;
    public boolean dirty = false;
    public boolean forward;
    public boolean changed;

    public final void snapToTarget() {
        this.posX = this.targetX;
        this.stepSize = (short) 4;
        this.forward = true;
        this.changed = true;
        Dispatcher.post(42);
        this.dirty = false;
    }

    public final void setPosition(short x, short step) {
        this.posX = x;
        this.forward = true;
        this.changed = true;
        this.stepSize = step;
        Dispatcher.post(42);
    }

    public final void setPositionX(short x) {
        this.posX = x;
        this.forward = false;
        this.changed = true;
        Dispatcher.post(42);
    }

    public StateDispatcher() {
        this.mode = (short) 0;
    }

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

    public final void dispatchExit() {
        switch (this.mode) {
            case 1:
                exitState1();
                return;
            case 2:
                exitState2();
                return;
            case 3:
                exitState3();
                return;
            case 5:
                exitState5();
                return;
            case 6:
                exitState6();
                return;
            case 7:
                exitState7();
                return;
            case 8:
                exitState8();
                return;
            case 9:
                exitState9();
                return;
            case 10:
                exitState10();
                return;
            case 11:
                exitState11();
                return;
            case 12:
                exitState12();
                return;
            case 13:
                exitState13();
                return;
            case 14:
                exitState14();
                return;
            case 15:
                exitState15();
                return;
            case 16:
                exitState16();
                return;
            case 17:
                exitState17();
                return;
            case 18:
                exitState18();
                return;
            case 19:
                exitState19();
                return;
            case 20:
                exitState20();
                return;
            case 21:
                exitState21();
                return;
            case 22:
                exitState22();
                return;
            case 23:
                exitState23();
                return;
            case 24:
                exitState24();
                return;
            case 25:
                exitState25();
                return;
            case 26:
                exitState26();
                return;
            case 27:
                exitState27();
                return;
            case 28:
                exitState28();
                return;
            case 29:
                exitState29();
                return;
            case 30:
                exitState30();
                return;
            case 31:
                exitState31();
                return;
            case 32:
                exitState32();
                return;
            case 33:
                exitState33();
                return;
            case 34:
                exitState34();
                return;
            case 35:
                return;
            case 36:
                exitState36();
                return;
            default:
                return;
        }
    }

    public final void dispatchUpdate() {
        switch (this.mode) {
            case 9:
                updateState9();
                return;
            case 15:
                updateState15();
                return;
            case 36:
                updateState36();
                return;
            default:
                return;
        }
    }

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

    public abstract void exitState1();

    public abstract void exitState2();

    public abstract void exitState3();

    public abstract void exitState5();

    public abstract void exitState6();

    public abstract void exitState7();

    public abstract void exitState8();

    public abstract void exitState9();

    public abstract void exitState10();

    public abstract void exitState11();

    public abstract void exitState12();

    public abstract void exitState13();

    public abstract void exitState14();

    public abstract void exitState15();

    public abstract void exitState16();

    public abstract void exitState17();

    public abstract void exitState18();

    public abstract void exitState19();

    public abstract void exitState20();

    public abstract void exitState21();

    public abstract void exitState22();

    public abstract void exitState23();

    public abstract void exitState24();

    public abstract void exitState25();

    public abstract void exitState26();

    public abstract void exitState27();

    public abstract void exitState28();

    public abstract void exitState29();

    public abstract void exitState30();

    public abstract void exitState31();

    public abstract void exitState32();

    public abstract void exitState33();

    public abstract void exitState34();

    public abstract void exitState36();

    public abstract void updateState9();

    public abstract void updateState15();

    public abstract void updateState36();
}
