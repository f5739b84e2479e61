/*
 * Runs the game's non-map screens (title, main menu, task select, task briefing, task result,
 * options and info panel) as a state machine on a 176×204 screen, and hands the map state (16) to
 * MapScreen. initResources must run first: it reads every asset from the 'r' FrameSet in a fixed
 * order and prepares the save record. Handlers never switch screens directly. They call
 * setPendingState, and changeState later applies the change and resets the shared counters
 * animTick and subFrame. render dispatches on state each frame, and every screen handler first
 * reacts to keyCode and then draws. menuIndex is reused by every menu, and changeState
 * re-initialises it per state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView {

    /**
     * A value of -1 means no change is pending; changeState only acts when this is zero or more.
     */
    public int nextState = -1;
    /**
     * Holds the state that was active before the most recent changeState.
     */
    public int previousState = -1;
    /**
     * Starts at -1 from the constructor, so render draws nothing until changeState applies a first
     * state.
     */
    public int state;
    /**
     * A per-screen counter that changeState resets to 0. It is the blink phase on the title
     * screen, the scroll y on the task list, the delay timer on the result screen and the chevron
     * offset on task select.
     */
    public int animTick;
    /**
     * Each screen handler in render compares this against key codes to decide its action for the
     * frame.
     */
    public int keyCode;
    public GameCanvas canvas;
    public MapScreen mapScreen;
    public FrameSet resources;
    public SaveData saveStore;
    // line counts of the task pages, 4 bits per page
    public long pageLineCounts;
    public SoundPlayer music;
    public ConfigData config;
    private static Random random;
    /**
     * Shared cursor for three menus: 0–4 in the main menu, 0–2 in the options menu, and 1 up to
     * the unlocked task count in task select.
     */
    private int menuIndex;
    private StringBuffer optionsMenuText = new StringBuffer("\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f");
    private StringBuffer mainMenuText = new StringBuffer("  \u5f00\u59cb\u6e38\u620f    \u9009\u62e9\u4efb\u52a1    \u6e38\u620f\u8bf4\u660e  \u97f3\u6548     \u5f00  \u9000\u51fa\u6e38\u620f  ");
    /**
     * Centre of the pulsing red square that renderTaskList draws.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Number of briefing pages. Confirming on the last page starts the map instead of scrolling to
     * another page.
     */
    public int taskPageCount;
    /**
     * Current briefing page; only startPageScroll sets it.
     */
    private int pageIndex;
    private Image background;
    private Image overlayImage;
    private String title;
    private String rightLabel;
    private String leftLabel;
    /**
     * Reset to 0 by changeState. On the result screen it is the stage (0 timer, 1 next task, 2
     * ending); on the task list it is the pulse size of the red square.
     */
    public int subFrame;
    /**
     * Chooses what confirm and back do in the info panel (see handleInfoConfirm and
     * handleInfoBack).
     */
    private int menuType;

    /**
     * Leaves state at -1 and seeds the shared Random from the current time.
     */
    public GameView(GameCanvas canvas) {
        this.canvas = canvas;
        this.state = -1;
        GameView.random = new Random(System.currentTimeMillis());
        GameView.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Reads the 'r' archive one frame after another: background, overlay, two palette byte frames,
     * four images, sprite tables, then the item list. Each readImage or advance consumes the next
     * frame, so reordering these calls shifts every later asset. An exception while reading the
     * palettes is swallowed and loading carries on.
     */
    public void initResources() {
        this.saveStore = new SaveData();
        // record holding the highest unlocked task
        if (this.saveStore.getByte(0x10010000) == 0) {
            this.saveStore.setByte((byte)1, 0x10010000);
            this.saveStore.save();
        }
        this.mapScreen = new MapScreen(this);
        this.resources = new FrameSet('r', 0, 0);
        this.background = this.resources.readImage();
        this.overlayImage = this.resources.readImage();
        try {
            this.mapScreen.buildingPalettes = new byte[this.resources.frameSize()];
            this.resources.advance().readFully(this.mapScreen.buildingPalettes);
            this.mapScreen.unitPalettes = new byte[this.resources.frameSize()];
            this.resources.advance().readFully(this.mapScreen.unitPalettes);
        }
        catch (Exception ex) {}
        this.mapScreen.explosionImage = this.resources.readImage();
        this.mapScreen.impactImage = this.resources.readImage();
        this.mapScreen.buildMenu.panelImage = this.resources.readImage();
        this.mapScreen.buildMenu.iconSheet = this.resources.readImage();
        Sprite.loadTables(this.resources.advance());
        this.canvas.itemList = new ConfigData(this.resources.advance());
        this.canvas.itemCount = this.canvas.itemList.count;
        // Ceiling division into pages of 9 items. For example, 20 items gives 20/9 = 2, and the
        // remainder 2 adds a page, for 3.
        this.canvas.pageCount = this.canvas.itemList.count / 9;
        if (this.canvas.itemCount % 9 != 0) {
            ++this.canvas.pageCount;
        }
        this.resources.close();
        // Tile data is set up once the resource archive is closed; the map view is 11 by 10 tiles.
        TileMap.loadTileData();
        TileMap.setViewSize(11, 10);
    }

    /**
     * Creates the stage and sprite archives and closes each right after construction. It then
     * makes the music player for resource "/a0", which SoundPlayer opens as MIDI because 0 < 100.
     */
    public void initArchivesAndMusic() {
        this.mapScreen.stageArchive = new FrameSet('m', 0, 0);
        this.mapScreen.stageArchive.close();
        this.mapScreen.spriteArchive = new FrameSet('c', 37, 37);
        this.mapScreen.spriteArchive.close();
        this.music = new SoundPlayer(0);
    }

    /**
     * Draws the width×height window of img that starts at (srcX, srcY) onto (destX, destY). It
     * clips to the destination rectangle and offsets the whole image: with srcX 16 and destX 40
     * the image is drawn at x 24, so its column 16 lands at 40. Anchor 20 is TOP|LEFT, and the
     * clip is reset to the full screen afterwards.
     */
    public static void drawClippedImage(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int width, int height) {
        g.setClip(destX, destY, width, height);
        g.drawImage(img, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Steps i up by one and handles the bound: with i 4, bound 5 and wrap it returns 0; without
     * wrap it returns 4.
     */
    public static int wrapIncrement(int i, int bound, boolean wrap) {
        i++;
        if (i >= bound) {
            i = (wrap ? 0 : (bound - 1));
        }
        return i;
    }

    /**
     * Steps i down by one and handles zero: with i 0, bound 3 and wrap it returns 2; without wrap
     * it returns 0.
     */
    public static int wrapDecrement(int i, int bound, boolean wrap) {
        i--;
        if (i < 0) {
            i = (wrap ? (bound - 1) : 0);
        }
        return i;
    }

    /**
     * Applies the state requested by setPendingState. The request is deferred so the handler that
     * asked for it finishes drawing under the old state. It records previousState, clears the
     * request, resets subFrame and animTick, and stops any playing sound before the per-state
     * setup below.
     */
    public void changeState() {
        if (this.nextState < 0) {
            return;
        }
        this.canvas.onIdle();
        this.previousState = this.state;
        this.state = this.nextState;
        this.nextState = -1;
        this.subFrame = 0;
        this.animTick = 0;
        SoundPlayer.stopCurrent();
        switch (this.state) {
            case 0: {
                // The sound was stopped just above, so the title and map states restart the music
                // here.
                this.music.play();
                this.menuIndex = 0;
                this.canvas.scrollOffset = 1;
                break;
            }

            case 1: {
                this.menuIndex = 0;
                this.canvas.scrollOffset = 0;
                break;
            }

            case 2: {
                // Task select counts tasks from 1, so it opens on task 1.
                this.menuIndex = 1;
                break;
            }

            case 4: {
                this.canvas.page = 0;
                break;
            }

            case 20: {
                this.menuIndex = 0;
                break;
            }

            case 17: {
                // The briefing always opens on page 0, starting the scroll from the bottom.
                this.startPageScroll(0);
                break;
            }

            case 16: {
                this.music.play();
                break;
            }
        }
    }

    /**
     * Only records the request, and a later call before the next changeState overwrites it.
     */
    public void setPendingState(int nextState) {
        this.nextState = nextState;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * In state 16, handleKey runs for the held key when idleFrames is exactly 1 and again on every
     * frame where it exceeds 3, so frames 2 and 3 are skipped. Every other state draws its own
     * screen after reacting to keyCode.
     */
    public void render(Graphics g) {
        g.setFont(GameCanvas.font);
        switch (this.state) {
            case 16: {
                this.mapScreen.keyPressed(this.keyCode);
                if (this.canvas.idleFrames == 1) {
                    this.mapScreen.tileMap.handleKey(this.canvas.heldKey);
                }
                if (this.canvas.idleFrames > 3) {
                    this.mapScreen.tileMap.handleKey(this.canvas.heldKey);
                }
                this.mapScreen.updateState();
                this.mapScreen.paint(g);
                break;
            }

            case 0: {
                // Any keyCode other than 0xfffffff leaves the title for the main menu.
                if (this.keyCode != 0xfffffff) {
                    this.setPendingState(1);
                }
                this.fillScreen(g, 0);
                g.drawImage(this.background, 0, 6, 20);
                // animTick cycles 0–7 and the prompt is drawn only on ticks 0–3, giving four
                // frames shown and four hidden.
                ++this.animTick;
                this.animTick &= 0x7;
                if (this.animTick < 4) {
                    // The prompt is drawn four times in black, shifted one pixel in each
                    // direction, and then in white on top, giving outlined text. Anchor 17 is
                    // TOP|HCENTER.
                    g.setColor(0);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (176 >> 1) - 1, 100, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (176 >> 1) + 1, 100, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 >> 1, 100 + 1, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 >> 1, 100 - 1, 17);
                    g.setColor(0xffffff);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 >> 1, 100, 17);
                }
                g.setColor(0xffffff);
                // Anchor 33 is BOTTOM|HCENTER, so these lines sit on the lower edge.
                g.drawString("\u6e38\u620f\u5de5\u574a", 176 >> 1, 185, 33);
                g.drawString("mobile.example", 176 >> 1, 203, 33);
                break;
            }

            case 1: {
                this.renderMainMenu(g);
                break;
            }

            case 4: {
                this.canvas.paintList(g);
                break;
            }

            case 17: {
                this.renderTaskList(g);
                break;
            }

            case 2: {
                this.renderTaskSelect(g);
                break;
            }

            case 18: {
                this.renderTaskResult(g);
                break;
            }

            case 20: {
                this.renderOptionsMenu(g);
                break;
            }

            case 6: {
                this.renderInfoPanel(g);
                break;
            }
        }
    }

    public void drawRightSoftKey(Graphics g, String label, int color) {
        this.canvas.drawRightSoftKey(g, label, color);
    }

    public void drawLeftSoftKey(Graphics g, String label, int color) {
        this.canvas.drawLeftSoftKey(g, label, color);
    }

    /**
     * Index 0 or key 21 returns to the map (16), index 1 toggles sound, and index 2 goes to the
     * main menu. Only the bottom strip is repainted here, so the rest of the screen keeps whatever
     * was drawn before.
     */
    private void renderOptionsMenu(Graphics g) {
        switch (this.keyCode) {
            case 22:
            case Canvas.KEY_NUM5:
            case 20: {
                switch (this.menuIndex) {
                    case 0: {
                        this.setPendingState(16);
                        break;
                    }

                    case 1: {
                        // Flips volume between 0 and 255 and rewrites the label character in both
                        // menu strings, so the main menu and the options menu agree.
                        SoundPlayer.volume = ((SoundPlayer.volume != 0) ? 0 : 255);
                        // Index 31 is the last character of the fourth 8-character slot of
                        // mainMenuText.
                        this.mainMenuText.setCharAt(31, (SoundPlayer.volume != 0) ? '\u5f00' : '\u5173');
                        // Index 7 is the last character of the second 4-character slot of
                        // optionsMenuText.
                        this.optionsMenuText.setCharAt(7, (SoundPlayer.volume != 0) ? '\u5f00' : '\u5173');
                        break;
                    }

                    case 2: {
                        this.setPendingState(1);
                        break;
                    }
                }
                break;
            }

            case 21: {
                this.setPendingState(16);
                break;
            }

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                this.menuIndex = wrapIncrement(this.menuIndex, 3, true);
                break;
            }

            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                this.menuIndex = wrapDecrement(this.menuIndex, 3, true);
                break;
            }
        }
        g.setColor(0);
        // Repaints only y 183 to 204, the strip that holds the entry text and arrows.
        g.fillRect(0, 183, 176, 22);
        g.setColor(0xffffff);
        // optionsMenuText holds three 4-character entries, and menuIndex picks one.
        g.drawSubstring(this.optionsMenuText.toString(), this.menuIndex * 4, 4, 88, 205, 33);
        g.setColor(0xffffff);
        // Each arrow is drawn twice, two pixels apart, to thicken it. Anchor 24 is TOP|RIGHT,
        // which right-aligns the ">" arrows.
        g.drawString("<", 2, 204 - 17, 20);
        g.drawString("<", 4, 204 - 17, 20);
        g.drawString(">", 176 - 3, 204 - 17, 24);
        g.drawString(">", 176 - 5, 204 - 17, 24);
    }

    /**
     * Index 0 loads stage 1 and opens the briefing (17). Index 1 opens task select, index 2 opens
     * the list in state 4, index 3 toggles sound and index 4 stops the canvas.
     */
    private void renderMainMenu(Graphics g) {
        switch (this.keyCode) {
            case 22:
            case Canvas.KEY_NUM5:
            case 20: {
                switch (this.menuIndex) {
                    case 0: {
                        this.mapScreen.loadStage(1);
                        this.setPendingState(17);
                        break;
                    }

                    case 1: {
                        this.setPendingState(2);
                        break;
                    }

                    case 2: {
                        this.setPendingState(4);
                        break;
                    }

                    case 3: {
                        SoundPlayer.volume = ((SoundPlayer.volume != 0) ? 0 : 255);
                        this.mainMenuText.setCharAt(31, (SoundPlayer.volume != 0) ? '\u5f00' : '\u5173');
                        this.optionsMenuText.setCharAt(7, (SoundPlayer.volume != 0) ? '\u5f00' : '\u5173');
                        break;
                    }

                    case 4: {
                        this.canvas.stop();
                        break;
                    }
                }
                break;
            }

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                this.menuIndex = wrapIncrement(this.menuIndex, 5, true);
                break;
            }

            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                this.menuIndex = wrapDecrement(this.menuIndex, 5, true);
                break;
            }
        }
        this.fillScreen(g, 0);
        g.drawImage(this.background, 0, 6, 20);
        g.setColor(0);
        g.fillRect(0, 204 - 19, 176, 19);
        g.setColor(0xffffff);
        // mainMenuText is 40 characters: five 8-character entries, one per menuIndex.
        g.drawSubstring(this.mainMenuText.toString(), this.menuIndex * 8, 8, 88, 204, 33);
        g.setColor(0xffffff);
        g.drawString("<", 2, 204 - 17, 20);
        g.drawString("<", 4, 204 - 17, 20);
        g.drawString(">", 176 - 3, 204 - 17, 24);
        g.drawString(">", 176 - 5, 204 - 17, 24);
    }

    /**
     * Confirm and back are resolved through menuType, which setInfo set. Only the strip from y 173
     * down is drawn, over the existing frame.
     */
    private void renderInfoPanel(Graphics g) {
        switch (this.keyCode) {
            case 22: {
                this.handleInfoConfirm();
                break;
            }

            case 21: {
                this.handleInfoBack();
                break;
            }
        }
        g.setColor(0x220000);
        g.fillRect(0, 174, 176, 30);
        g.setColor(0xff2233);
        g.drawRect(0, 173, 175, 30);
        g.setColor(0xffffff);
        g.drawString(this.title, 88, 176, 17);
        this.drawRightSoftKey(g, this.rightLabel, 0xffffff);
        this.drawLeftSoftKey(g, this.leftLabel, 0xffffff);
    }

    /**
     * Scrolls one briefing page into view. The page's line count is the pageIndex-th nibble of
     * pageLineCounts, and its first item is 1 plus the line counts of all earlier pages. For
     * example, pageLineCounts 0x32 gives page 0 two lines (items 1–2) and page 1 three lines
     * starting at item 3.
     */
    private void renderTaskList(Graphics g) {
        switch (this.keyCode) {
            case 21: {
                this.setPendingState(16);
                break;
            }

            case 22:
            case Canvas.KEY_NUM5:
            case 20: {
                if (this.pageIndex < this.taskPageCount - 1) {
                    this.startPageScroll(this.pageIndex + 1);
                    break;
                }
                this.setPendingState(16);
                break;
            }
        }
        this.fillScreen(g, 0);
        g.drawImage(this.overlayImage, 0, 0, 20);
        int lineCount = (int)(this.pageLineCounts >> (this.pageIndex << 2) & 0xFL);
        int line = 1;
        for (int i = 0; i < this.pageIndex; ++i) {
            line += (int)(this.pageLineCounts >> (i << 2) & 0xFL);
        }
        // The panel is drawn at the current animTick, which then moves up 20 per frame until it is
        // clamped at 204 - lines×20 - 23. With 3 lines the floor is 121, so from 188 the steps are
        // 168, 148, 128, then 121.
        int y = this.animTick;
        this.animTick -= 20;
        if (this.animTick < 204 - lineCount * 20 - 19 - 4) {
            this.animTick = 204 - lineCount * 20 - 19 - 4;
        }
        g.setColor(0x000022);
        // The panel runs from y - 2 to the bottom edge, so it grows upward while scrolling.
        g.fillRect(0, y - 2, 176, 204 - y);
        g.setColor(0x2233ff);
        g.drawRect(0, y - 3, 175, 204 - y);
        g.setColor(0xffffff);
        for (int i = 0; i < lineCount; ++i) {
            g.drawString(this.config.getItemText(line + i), 4, y, 20);
            y += 20;
        }
        // Clears the soft-key strip again so lines that spill below y 188 do not cover the labels.
        g.setColor(0x000022);
        g.fillRect(0, 188, 176, 16);
        if (this.pageIndex < this.taskPageCount - 1) {
            this.drawRightSoftKey(g, "\u7ee7\u7eed", 0xffffff);
            this.drawLeftSoftKey(g, "\u8df3\u8fc7", 0xffffff);
        }
        else {
            this.drawRightSoftKey(g, "\u5f00\u59cb", 0xffffff);
        }
        // Counts down through 7..0 and wraps, since -1 & 7 is 7. The square's side is 2×subFrame +
        // 15, which is 29 px at 7 and 15 px at 0, and it stays centred near the cursor.
        --this.subFrame;
        this.subFrame &= 0x7;
        g.setColor(0xff0000);
        g.drawRect(this.cursorX - this.subFrame - 8, this.cursorY - this.subFrame - 8, (this.subFrame << 1) + 15, (this.subFrame << 1) + 15);
    }

    /**
     * Sets the page and places the scroll start at y 188, just above the soft-key strip.
     */
    private void startPageScroll(int pageIndex) {
        this.pageIndex = pageIndex;
        this.animTick = 204 - 16;
    }

    /**
     * Keys are read against the stage from the previous frame before stage 0 can advance it. In
     * stage 0, keys do nothing. After 21 frames, stage 3 leads to the ending (stage 2). Any other
     * stage saves progress, loads the next task and shows stage 1, where key 22 opens its briefing
     * and key 21 goes to the main menu.
     */
    private void renderTaskResult(Graphics g) {
        switch (this.subFrame) {
            case 1: {
                switch (this.keyCode) {
                    case 22: {
                        this.setPendingState(17);
                        break;
                    }

                    case 21: {
                        this.setPendingState(1);
                        break;
                    }
                }
                break;
            }

            case 2: {
                switch (this.keyCode) {
                    case 21: {
                        this.setPendingState(1);
                        break;
                    }
                }
                break;
            }
        }
        g.setColor(0x000022);
        g.fillRect(0, 0, 176, 204);
        g.setColor(0x2233ff);
        g.drawRect(1, 1, 176 - 3, 204 - 3);
        g.setColor(0xffffff);
        ++this.animTick;
        switch (this.subFrame) {
            case 0: {
                g.drawString("\u4efb  \u52a1  \u5b8c  \u6210", 88, 82, 17);
                if (this.animTick > 20) {
                    this.animTick = 0;
                    if (this.mapScreen.stageNumber == 3) {
                        this.subFrame = 2;
                        break;
                    }
                    this.subFrame = 1;
                    // The unlocked record only rises. With record 3, finishing stage 1 gives 2,
                    // which is not above 3, so nothing is written.
                    if (this.saveStore.getByte(0x10010000) < this.mapScreen.stageNumber + 1) {
                        this.saveStore.setByte((byte)(this.mapScreen.stageNumber + 1), 0x10010000);
                        this.saveStore.save();
                    }
                    // Loading here makes stage 1 show the new task number and makes key 22 brief
                    // that task.
                    this.mapScreen.loadStage(this.mapScreen.stageNumber + 1);
                    break;
                }
                break;
            }

            case 1: {
                g.drawString("\u4efb\u52a1 \uff08 " + this.mapScreen.stageNumber + " \uff09", 88, 30, 17);
                g.drawString("\u4ee5\u540e\u4f60\u5c06\u53ef\u4ee5", 88, 60, 17);
                g.drawString("\u76f4\u63a5\u9009\u62e9\u8be5\u5173", 88, 79, 17);
                this.drawRightSoftKey(g, "\u5f00\u59cb", 0xffffff);
                this.drawLeftSoftKey(g, "\u4e3b\u83dc\u5355", 0xffffff);
                break;
            }

            case 2: {
                g.setColor(0x2233ff);
                // A rule is drawn along the overlay image's lower edge, at its height.
                g.drawLine(0, this.overlayImage.getHeight(), 176, this.overlayImage.getHeight());
                g.drawImage(this.overlayImage, 0, 0, 20);
                g.setColor(0xffffff);
                g.drawString("\u2014\u2014\u7ec8\u2014\u2014", 176 >> 1, 174, 17);
                this.drawLeftSoftKey(g, "\u7ed3\u675f", 0xffffff);
                break;
            }
        }
    }

    /**
     * Stores the panel text and menuType, then requests state 6; the panel shows them on the next
     * frames.
     */
    public void setInfo(String title, String rightLabel, String leftLabel, int menuType) {
        this.title = null;
        this.title = title;
        this.rightLabel = null;
        this.rightLabel = rightLabel;
        this.leftLabel = null;
        this.leftLabel = leftLabel;
        this.menuType = menuType;
        this.setPendingState(6);
    }

    /**
     * menuType 1 runs buildMenu.confirm before returning to the map, and menuType 2 only returns.
     * Any other type does nothing, so the panel stays up.
     */
    private void handleInfoConfirm() {
        switch (this.menuType) {
            case 2: {
                this.setPendingState(16);
                break;
            }

            case 1: {
                this.mapScreen.buildMenu.confirm();
                this.setPendingState(16);
                break;
            }
        }
    }

    /**
     * Both known menu types return to the map without confirming anything.
     */
    private void handleInfoBack() {
        switch (this.menuType) {
            case 2: {
                this.setPendingState(16);
                break;
            }

            case 1: {
                this.setPendingState(16);
                break;
            }
        }
    }

    /**
     * menuIndex is 1-based, running from 1 to the unlocked count, so it is shifted to 0-based for
     * wrapping and back again. With 3 tasks unlocked, right from 3 gives wrapIncrement(2, 3) = 0,
     * shown as 1, and left from 1 gives wrapDecrement(0, 3) = 2, shown as 3.
     */
    private void renderTaskSelect(Graphics g) {
        switch (this.keyCode) {
            case 22:
            case Canvas.KEY_NUM5:
            case 20: {
                this.mapScreen.loadStage(this.menuIndex);
                this.setPendingState(17);
                break;
            }

            case 21: {
                this.setPendingState(1);
                break;
            }

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                this.menuIndex = wrapIncrement(this.menuIndex - 1, this.saveStore.getByte(0x10010000), true) + 1;
                break;
            }

            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                this.menuIndex = wrapDecrement(this.menuIndex - 1, this.saveStore.getByte(0x10010000), true) + 1;
                break;
            }
        }
        this.fillScreen(g, 0);
        g.drawImage(this.background, 0, 6, 20);
        g.setColor(0xffffff);
        g.drawString("\u9009  \u62e9  \u4efb  \u52a1", 88, 100, 17);
        g.drawString("\u4efb    \u52a1", 88, 204 - 19, 33);
        g.drawString(this.menuIndex + "", 88, 204, 33);
        // animTick cycles 0–7 and slides the two chevrons: the left one moves right and the
        // mirrored right one moves left.
        ++this.animTick;
        this.animTick &= 0x7;
        g.drawLine(41 + this.animTick, 204 - 17, 41 + this.animTick, 204 - 17 - 6);
        g.drawLine(40 + this.animTick, 204 - 17, 37 + this.animTick, 204 - 17 - 3);
        g.drawLine(37 + this.animTick, 204 - 17 - 3, 40 + this.animTick, 204 - 17 - 6);
        g.drawLine(176 - 1 - 41 - this.animTick, 204 - 17, 176 - 1 - 41 - this.animTick, 204 - 17 - 6);
        g.drawLine(176 - 1 - 40 - this.animTick, 204 - 17, 176 - 1 - 37 - this.animTick, 204 - 17 - 3);
        g.drawLine(176 - 1 - 37 - this.animTick, 204 - 17 - 3, 176 - 1 - 40 - this.animTick, 204 - 17 - 6);
        this.drawRightSoftKey(g, "\u5f00\u59cb", 0xffffff);
        this.drawLeftSoftKey(g, "\u8fd4\u56de", 0xffffff);
    }
}
