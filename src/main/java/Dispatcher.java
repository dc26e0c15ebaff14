/**
 * The event queue and the listener fan-out the game runs on.
 * Events are ids 0..89: key actions, timer tags, 42 (state change) and the 63/64 commands.
 * A post from the game loop's own thread (timers, state changes) is seen at once, for the rest of that frame;
 * a post from another thread (keys, SMS) goes to the pending set and is seen for the whole next frame.
 */
public final class Dispatcher {
    /**
     * Ids 0..89. post and isPressed drop any id outside this range; consume does not check it.
     */
    private static final int SIZE = 90;

    private static boolean[] events = new boolean[SIZE];
    private static boolean[] pending = new boolean[SIZE];
    private static int cursor;
    private static Thread gameThread;

    // key action -> command id given by the hud (-1 = none), filled by GameScreen.sendHudState
    private static int[] keyCommands = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    private static Widget[][] listeners = new Widget[SIZE][];
    public static int[] listenerCounts = new int[SIZE];

    // listeners saved by suspend, 2 deep like GameController.pushSnapshot
    private static Widget[][][] savedListeners = new Widget[2][][];
    private static int[][] savedCounts = new int[2][];
    private static int depth;

    /**
     * Until endFrame has run once, gameThread is null, so every post goes to pending and waits a
     * frame.
     */
    public static final synchronized void post(int id) {
        if (id >= 0 && id < SIZE) {
            (Thread.currentThread() == gameThread ? events : pending)[id] = true;
        }
    }

    public static final synchronized boolean isPressed(int id) {
        return id >= 0 && id < SIZE && events[id];
    }

    /**
     * Clears both sets so a key posted from another thread during this frame is not seen again
     * next frame.
     */
    public static final synchronized void consume(int id) {
        events[id] = false;
        pending[id] = false;
    }

    /**
     * The calling thread becomes the game thread. Pending turns into this frame's set, and the old
     * set is cleared and reused as pending, so no array is allocated per frame.
     */
    public static final synchronized void endFrame() {
        gameThread = Thread.currentThread();
        boolean[] seen = events;
        events = pending;
        pending = seen;
        for (int i = 0; i < SIZE; i++) {
            pending[i] = false;
        }
        cursor = 0;
    }

    public static final synchronized void resetPending() {
        for (int i = 0; i < SIZE; i++) {
            pending[i] = false;
        }
    }

    public static final synchronized boolean hasInput() {
        for (int i = 0; i < SIZE; i++) {
            if (events[i] || pending[i]) {
                return true;
            }
        }
        return false;
    }

    // true while this frame has events not yet handed to the listeners
    public static final synchronized boolean hasUndeliveredEvents() {
        for (int i = cursor; i < SIZE; i++) {
            if (events[i]) {
                return true;
            }
        }
        return false;
    }

    // hands out this frame's events in id order; a key bound to a hud command also raises the command
    public static final synchronized int nextEvent() {
        for (int i = cursor; i < SIZE; i++) {
            if (events[i]) {
                cursor = i + 1;
                if (i < keyCommands.length && keyCommands[i] >= 0) {
                    // Only a command id above i is handed out later in this pass. A lower one is
                    // behind the cursor and is cleared by endFrame without being seen.
                    events[keyCommands[i]] = true;
                }
                return i;
            }
        }
        // Marks the frame as fully delivered until endFrame resets the cursor.
        cursor = SIZE;
        return -1;
    }

    public static final synchronized void setKeyCommand(int key, int command) {
        keyCommands[key] = command;
    }

    public static final synchronized void clearKeys() {
        for (int i = 0; i < keyCommands.length; i++) {
            keyCommands[i] = -1;
        }
    }

    /**
     * Ignores a widget that is already listed. When a list is full it grows by 4, so a fifth
     * listener makes it 8 long.
     */
    public static final void addListener(Widget w, int id) {
        int n = listenerCounts[id];
        Widget[] list = listeners[id];
        for (int i = 0; i < n; i++) {
            if (list[i] == w) {
                return;
            }
        }
        if (list == null || n == list.length) {
            Widget[] grown = new Widget[n + 4];
            if (list != null) {
                System.arraycopy(list, 0, grown, 0, n);
            }
            listeners[id] = list = grown;
        }
        list[n] = w;
        listenerCounts[id] = n + 1;
    }

    public static final void removeListener(Widget w, int id) {
        int n = listenerCounts[id];
        Widget[] list = listeners[id];
        for (int i = 0; i < n; i++) {
            if (list[i] == w) {
                // Keeps the order of the remaining listeners and nulls the freed last slot.
                System.arraycopy(list, i + 1, list, i, n - i - 1);
                list[n - 1] = null;
                listenerCounts[id] = n - 1;
                return;
            }
        }
    }

    public static final Widget getListener(int id, int i) {
        return listeners[id][i];
    }

    public static final void clear() {
        listeners = new Widget[SIZE][];
        listenerCounts = new int[SIZE];
    }

    // a dialog covers the screen: save its listeners and start with none
    public static final void suspend() {
        // At most two suspends can be open at once; a third indexes savedListeners[2] and throws.
        savedListeners[depth] = listeners;
        savedCounts[depth] = listenerCounts;
        depth++;
        clear();
    }

    public static final void resume() {
        depth--;
        listeners = savedListeners[depth];
        listenerCounts = savedCounts[depth];
        savedListeners[depth] = null;
        savedCounts[depth] = null;
    }
}
