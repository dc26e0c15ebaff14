/*
 * Runs the MIDlet lifecycle. The constructor creates the screen and controller singletons and runs
 * the controller on its own thread. startApp shows the screen full-screen. destroyApp stops sound,
 * saves progress and closes the record store before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class CMIDlet extends MIDlet
{
    /** 0 - running
     * 1 - paused
     * 2 - destroyed
     * -1 - fresh
     * */
    public static int state;

    public static GameController gameLoop;
    public static GameScreen gameCanvas;

    public static CMIDlet app;

    public CMIDlet()
    {
        state = -1;
        app = this;
        gameCanvas = GameScreen.getInstance();
        gameLoop = GameController.getInstance();
        // The loop thread starts before startApp runs, so it can first see state -1.
        new Thread(gameLoop).start();
    }

    public final void startApp()
    {
        state = 0;
        // Switches the display only when the canvas isn't already current.
        if (Display.getDisplay(this).getCurrent() != gameCanvas) Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.setFullScreenMode(true);
    }

    public final void pauseApp() { state = 1; }

    public final void destroyApp(boolean unconditional)
    {
        state = 2;
        SoundPlayer.stopSound();
        gameLoop.saveProgress(gameLoop.mode);
        try { Persistence.recordStore.closeRecordStore(); }
        catch (RecordStoreException ignored) {}
        notifyDestroyed();
    }
}
