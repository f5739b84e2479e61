/*
 * Starts Gamelet through MicroEmulator's own MIDlet start, with the display thread painting, and
 * drives it with keys queued on the display. After each test, stop ends the game and waits until
 * MIDlet reports it destroyed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The MIDlet started as the phone starts it, with its own display thread. */
public class StartExitTest {
    Gamelet gamelet;
    GameView view;

    /**
     * Polls every 50 ms, giving up after 200 tries, about ten seconds.
     */
    boolean waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && view.state != state; i++)
            Thread.sleep(50);
        return view.state == state;
    }

    /**
     * Reads MIDlet's private destroyed flag by reflection, polling every 50 ms for up to about
     * five seconds.
     */
    boolean destroyed() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(gamelet); i++)
            Thread.sleep(50);
        return destroyed.getBoolean(gamelet);
    }

    /** A key as the keypad gives it: queued for the display's event thread, which also paints. */
    void press(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(gamelet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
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
        // 57 flags from the tile pack and two help pages show that the packs were read at start.
        assertEquals(2, gamelet.gameCanvas.pageCount);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        start();
        press(Phone.KEY_5);
        assertTrue(waitFor(1));
        // LEFT from the first entry wraps to the last one, which ends the MIDlet on SELECT. The
        // pause lets the display thread handle LEFT before SELECT arrives.
        press(Phone.LEFT);
        Thread.sleep(300);
        press(Phone.SELECT);
        assertTrue(destroyed());
    }
}
