import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The MIDlet started as the phone starts it, with its own display thread. */
public class StartExitTest {
    Gamelet gamelet;
    GameView view;

    boolean waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && view.state != state; i++)
            Thread.sleep(50);
        return view.state == state;
    }

    boolean destroyed() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(gamelet); i++)
            Thread.sleep(50);
        return destroyed.getBoolean(gamelet);
    }

    void start() throws Exception {
        Phone.emulator("--appclassloader", "system", "Gamelet").initMIDlet(true);
        gamelet = Gamelet.instance;
        view = Phone.viewOf(gamelet.gameCanvas);
        assertTrue(waitFor(0));
    }

    @After
    public void stop() throws Exception {
        gamelet.gameCanvas.stop();
        assertTrue(destroyed());
    }

    @Test
    public void startLoadsTheResourcesAndShowsTheTitle() throws Exception {
        start();
        assertSame(gamelet.gameCanvas, Display.getDisplay(gamelet).getCurrent());
        assertNotNull(view.music);
        assertNotNull(view.mapScreen.explosionImage);
        assertEquals(57, TileMap.tileFlags.length);
        assertEquals(2, gamelet.gameCanvas.pageCount);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        start();
        gamelet.gameCanvas.keyPressed(Phone.KEY_5);
        assertTrue(waitFor(1));
        gamelet.gameCanvas.keyPressed(Phone.LEFT);
        Thread.sleep(300);
        gamelet.gameCanvas.keyPressed(Phone.SELECT);
        assertTrue(destroyed());
    }
}
