import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that publishes itself in instance, shows one GameCanvas and starts the thread
 * that runs it.
 */
public class Gamelet extends MIDlet {
    public static Gamelet instance;

    public GameCanvas gameCanvas;

    public void startApp() {
        // startApp can run again after a pause, and this guard keeps a second canvas and thread
        // from being made.
        if (gameCanvas != null)
            return;

        instance = this;
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
    }
}
