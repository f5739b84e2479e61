import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device without a window, and one GameCanvas driven frame by frame with
 * the Motorola key codes, as the phone's display thread would.
 */
public class Phone {
    static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int KEY_0 = 48, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private static boolean ready;

    final GameCanvas canvas;
    final GameView view;
    final Image screen;
    final Graphics g;

    /** A new Common with memory RMS; args may name a MIDlet for initMIDlet. */
    static Common emulator(String... args) {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        ArrayList params = new ArrayList(Arrays.asList(new String[] { "--rms", "memory" }));
        params.addAll(Arrays.asList(args));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
        return common;
    }

    static GameView viewOf(GameCanvas canvas) throws Exception {
        Field menu = GameCanvas.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (GameView) menu.get(canvas);
    }

    /** A new game run through the splash to the title screen. */
    Phone() throws Exception {
        if (!ready)
            emulator();
        screen = Image.createImage(176, 204);
        g = screen.getGraphics();
        canvas = new GameCanvas();
        view = viewOf(canvas);
        for (int i = 0; i < 100 && view.state != 0; i++)
            frames(1);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            canvas.paint(g);
    }

    /** Each key: the frame that takes it, one frame held, then the release. */
    Phone press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            frames(2);
            canvas.keyReleased(codes[i]);
            frames(1);
        }
        return this;
    }

    /** Title, main menu, start: stage 1's task pages are skipped into play. */
    Phone play() {
        return press(SELECT, SELECT, SOFT_LEFT);
    }

    MapScreen map() {
        return view.mapScreen;
    }

    /** Puts the cursor on a tile, as the number keys would. */
    void cursor(int x, int y) {
        map().tileMap.cursorTileX = x;
        map().tileMap.cursorTileY = y;
        map().tileMap.centerOnCursor();
    }

    static Creature unit(Level side, int type) {
        for (int i = 0; i < side.units.size(); i++)
            if (((Sprite) side.units.elementAt(i)).type == type)
                return (Creature) side.units.elementAt(i);
        return null;
    }

    /** Game ticks without drawing. */
    void ticks(int n) {
        for (int i = 0; i < n; i++)
            map().updateState();
    }
}
