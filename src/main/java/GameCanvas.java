import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game from its own thread: run repaints about every 70 ms and spins until the next
 * frame time, while paint acts on state. Non-negative states play a start-up sequence of splash
 * drawing, resource loading and archive setup. After that, state goes negative, and each frame
 * passes the latest key to GameView and lets it render. keyPressed and keyReleased record keys
 * that paint consumes once per frame, using 0xfffffff to mean no key, and paintList draws a paged
 * list from itemList, nine items to a page.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static final Font font = Font.getFont(0, 0, 8);
    private final long frameDelayMs = 70L;
    private int pressedKey;
    public int heldKey;
    public int releasedKey;
    public int idleFrames;
    private GameView menu;
    private boolean stopped;
    private int state;
    private Image pageImage;
    public ConfigData itemList;
    public int page;
    public int pageCount;
    public int itemCount;
    public int scrollOffset;
    public static boolean running = true;

    public GameCanvas() {
        state = 0;
        scrollOffset = 0;
        setFullScreenMode(true);
        menu = new GameView(this);
        pressedKey = 0xfffffff;
        heldKey = 0xfffffff;
        releasedKey = 0xfffffff;
        idleFrames = 0;
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        try {
            while (!stopped) {
                long startTime = System.currentTimeMillis();
                long nextFrameTime = startTime + frameDelayMs;
                repaint();
                serviceRepaints();
                // The loop busy-waits with yields rather than sleeping, so a frame that took
                // longer than 70 ms starts the next one at once.
                while (nextFrameTime > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception exception) {
        }
        // This point is reached when stop was called or a frame threw, and it ends the application
        // through the running Gamelet.
        Gamelet.instance.notifyDestroyed();
    }

    public void paint(Graphics graphics) {
        if (state < 0) {
            menu.changeState();
            // A press is handed over exactly once and then cleared, while heldKey stays set until
            // a release is seen on a later frame.
            menu.keyCode = pressedKey;
            pressedKey = 0xfffffff;
            menu.render(graphics);
            idleFrames++;
            pressedKey = 0xfffffff;
            if (releasedKey != 0xfffffff) {
                releasedKey = 0xfffffff;
                heldKey = 0xfffffff;
            }
            System.gc();
        } else
            switch (state) {
                case 0:
                    // A limit and cache size of 0 leave nothing in memory, so the two readImage
                    // calls take frame 0 and then frame 1 straight from the stream.
                    FrameSet splashFrames = new FrameSet('l', 0, 0);
                    pageImage = splashFrames.readImage();
                    menu.fillScreen(graphics, 0xffffff);
                    splashFrames.showFrame(0);
                    GameView.drawClippedImage(graphics, pageImage, 30, 21, 0, 0, 116, 77);
                    GameView.drawClippedImage(graphics, pageImage, 5, 119, 116, 0, 61, 77);
                    pageImage = null;
                    pageImage = splashFrames.readImage();
                    splashFrames.close();
                    splashFrames = null;
                    state = 10;
                    break;

                case 1:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(75, 117, 101, 87);
                    // animTick runs from 5 down to 0, sliding the image in 16 pixels a frame from
                    // x 155 to 75, and then state moves on to 20.
                    graphics.drawImage(pageImage, 75 + menu.animTick * 16, 117, 20);
                    menu.animTick--;
                    if (menu.animTick < 0)
                        state = 20;
                    break;

                case 2:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(75, 117, 101, 87);
                    graphics.drawImage(pageImage, 75, 117, 20);
                    menu.subFrame++;
                    // After the archives load, the image stays up until subFrame reaches 10, and
                    // then control passes to GameView with pending state 0.
                    if (menu.subFrame == 10) {
                        pageImage = null;
                        System.gc();
                        menu.setPendingState(0);
                        pressedKey = 0xfffffff;
                        state = -100;
                    }
                    break;

                case 10:
                    menu.animTick = 5;
                    menu.initResources();
                    state = 1;
                    break;

                case 20:
                    menu.initArchivesAndMusic();
                    state = 2;
                    break;
            }
    }

    public void paintList(Graphics graphics) {
        switch (menu.keyCode) {
            case LEFT:
            case KEY_NUM4:
                // The arrow keys wrap the page within pageCount, and key code 21 returns to the
                // state that GameView records as previous.
                page = GameView.wrapDecrement(page, pageCount, false);
                break;

            case RIGHT:
            case KEY_NUM6:
                page = GameView.wrapIncrement(page, pageCount, false);
                break;

            case 21:
                menu.setPendingState(menu.previousState);
                break;
        }
        graphics.setColor(0x002b5a);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0x59b2ff);
        graphics.drawRect(1, 1, 173, 201);
        graphics.setColor(0xffffff);
        if (page > 0) {
            graphics.drawLine(6, 102, 6, 96);
            graphics.drawLine(5, 102, 2, 99);
            graphics.drawLine(2, 99, 5, 96);
        }
        if (page < pageCount - 1) {
            graphics.drawLine(169, 102, 169, 96);
            graphics.drawLine(170, 102, 173, 99);
            graphics.drawLine(173, 99, 170, 96);
        }
        int y = 7;
        // Rows are drawn 19 pixels apart starting at y 7. With 20 items, page 2 starts at index 18
        // and draws two rows before the loop stops at itemCount.
        int index = page * 9;
        for (int i = 0; i < 9 && index < itemCount; i++) {
            graphics.drawString(itemList.getItemText(index), 10, y, 20);
            y += 19;
            index++;
        }

        // Anchor 33 is bottom plus horizontal centre, which centres the page counter on the bottom
        // edge.
        graphics.drawString((new StringBuffer()).append("- ").append(page + 1).append("/").append(pageCount).append(" -").toString(), 88, 201, 33);
        drawLeftSoftKey(graphics, "\u8FD4\u56DE", 0xffffff);
    }

    public void drawLeftSoftKey(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        // Anchor 36 is bottom-left, and drawRightSoftKey uses 40, bottom-right, at the opposite
        // corner.
        graphics.drawString(text, 2, 202, 36);
    }

    public void drawRightSoftKey(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 173, 202, 40);
    }

    public void onIdle() {
    }

    public void keyPressed(int keyCode) {
        // Only the absolute value is kept, so negative key codes compare against positive case
        // labels. A press also resets the idle count.
        int code = Math.abs(keyCode);
        pressedKey = code;
        heldKey = code;
        idleFrames = 0;
    }

    public void keyReleased(int keyCode) {
        releasedKey = Math.abs(keyCode);
    }
}
