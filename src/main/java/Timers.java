public final class Timers
{
    /**
     * a positive value is added to the previous time stamp on the next tick,
     * a negative value makes the next tick ignore the time since the last update;
     * it is reset to 0 on every tick.
     * */
    public static long pendingOffset = -1;

    // [time elapsed][time expected][tag][initial duration][repeat period]
    private static int[][] slots = new int[20][5];
    private static boolean[] paused = new boolean[20];
    private static int count;
    private static long lastTime, now;
    private static int elapsed, step;

    public static final void tick()
    {
        lastTime = now;
        now = System.currentTimeMillis();
        // The offset is taken away from the measured gap: a 1200 ms gap with an offset of 200
        // counts as 1000 ms. A negative offset makes the gap 0.
        if (pendingOffset > 0) lastTime += pendingOffset;
        else if (pendingOffset < 0) lastTime = now;
        pendingOffset = 0;

        // The absolute difference is used, so a clock that steps backwards still moves timers
        // forward.
        elapsed = (int)((now - lastTime >= 0) ? (now - lastTime) : (lastTime - now));
        for (int i = 0; i < count; i++)
        {
            // a repeating timer advances by at most one period per tick
            if (slots[i][4] == 0 || elapsed <= slots[i][4]) step = elapsed;
            else step = slots[i][4];
            // Free slots are marked by a negative elapsed time. Paused slots keep their time.
            if (slots[i][0] < 0 || paused[i]) continue;// free or disabled
            slots[i][0] += step;// advance the clock
            if (slots[i][0] >= slots[i][1])
            {
                // time's up, issue a tag
                if (0 != slots[i][4]) slots[i][1] += slots[i][4];// repeating timer
                else slots[i][0] = -1;// non-repeated timer expires
                Dispatcher.post((byte)slots[i][2]);
            }
        }
    }

    public static final void cancelAll()
    {
        // sweep away all active alarms
        for (int i = 0; i < 20; i++) slots[i][0] = -1;
    }

    /** set up a timer; it stays paused until it is resumed
     * @param duration a number of milliseconds after which the tag is issued
     * @param tag a tag to issue by timer
     * @param repeat true, if we need a repetitive timer
     * @return id of a timer (cached at caller side for subsequent faster lookup) */
    public static final int start(int duration, int tag, boolean repeat)
    {
        int i = 0;
        for (i = 0; i < count; i++)
        {
            // find an idle timer
            if (slots[i][0] < 0)
            {
                break;
            }
        }
        // The first free slot is reused; otherwise a new slot is taken at the end. The new timer
        // is paused until resumed or activated.
        if (i == count) i = count++;// allocate a new timer

        if (repeat) configure(i, duration, tag, duration);
        else configure(i, duration, tag, 0);

        return i;// return timer's id to caller for later operations with it
    }

    public static final int getTag(int timerId)
    {
        if (timerId < 0) return -1;
        return slots[timerId][2];
    }

    /** modify an existing timer; it is left paused
     * @param timerId timer's id (cached at caller side for subsequent faster lookup)
     * @param duration a number of milliseconds after which the tag is issued
     * @param tag a tag to issue by timer
     * @param repeating period of timer's repeating
     * */
    public static final void configure(int timerId, int duration, int tag, int period)
    {
        if (timerId < 0) return;
        slots[timerId][0] = 0;// time elapsed
        slots[timerId][1] = duration;// time expected
        slots[timerId][2] = tag;// timer's tag is stored here
        // Reset and setActive restore the expected time from this copy.
        slots[timerId][3] = duration;// kept for restarting the timer
        slots[timerId][4] = period;
        paused[timerId] = true;
    }

    /** restart the timer from zero **/
    public static final void reset(int timerId)
    {
        if (timerId < 0) return;
        // The paused flag is left unchanged.
        slots[timerId][1] = slots[timerId][3];
        slots[timerId][0] = 0;
    }

    /** restart and resume the timer if aActive is true, otherwise do nothing **/
    public static final void setActive(int timerId, boolean active)
    {
        if (timerId < 0) return;
        // Passing false leaves the timer as it is; it does not pause it.
        if (active)
        {
            slots[timerId][1] = slots[timerId][3];// time expected
            slots[timerId][0] = 0;
            paused[timerId] = false;
        }
    }

    /** cancel a timer immediately */
    public static final void cancel(int timerId)
    {
        if (timerId < 0) return;
        // A cancelled slot becomes free, so start can reuse it.
        slots[timerId][0] = -1;
        paused[timerId] = true;
    }

    /** cancel all timers **/
    public static final void clearAll()
    {
        // Like cancelAll, this frees every slot but leaves the paused flags and the slot count as
        // they are.
        for (int i = 0; i < 20; ++i) slots[i][0] = -1;
    }

    /** enables the timer, previously disabled; -1000 applies to all timers **/
    public static final void resumeTimer(int timerId)
    {
        if (timerId == -1000)
        {
            for (int i = 0; i < 20; i++) paused[i] = false;
            return;
        }
        if (timerId < 0) return;
        paused[timerId] = false;
    }

    /** disables the timer; -1000 applies to all timers **/
    public static final void pauseTimer(int timerId)
    {
        if (timerId == -1000)
        {
            for (int i = 0; i < 20; i++) paused[i] = true;
            return;
        }
        if (timerId < 0) return;
        paused[timerId] = true;
    }

    /** enables the timer, previously disabled; -1000 applies to all timers
     * @param timerId timer's id (cached at caller side for subsequent faster lookup)
     * */
    public static final void enableTimer(int timerId)
    {
        if (timerId == -1000)
        {
            for (int i = 0; i < 20; i++) paused[i] = false;
            return;
        }
        if (timerId < 0) return;
        paused[timerId] = false;
    }

    /** @return a bit per timer: 1 - disabled, 0 - enabled **/
    public final static int getPausedMask()
    {
        int mask = 0;
        // Bit i is set when timer i is paused: timers 0 and 2 paused give 5.
        for (int i = 0; i < 20; i++) mask |= (paused[i] ? 1 : 0) << i;
        return mask;
    }

    public static final void setTag(int timerId, byte customTag) { slots[timerId][2] = customTag; }

    public final static void setDuration(int timerId, int duration)
    {
        if (timerId >= 0 && slots[timerId][3] != duration)
        {// slots[timerId][3] != duration makes sure hit counter is zeroized only when needed
            slots[timerId][0] = 0;
            slots[timerId][1] = duration;
            slots[timerId][3] = duration;
            // A repeating timer's period follows the new duration.
            if (slots[timerId][4] != 0) slots[timerId][4] = duration;// a one-shot timer stays one-shot
        }
    }
}
