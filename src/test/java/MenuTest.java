/*
 * Drives the title, main menu, task select, help, sound, in-game options and result screens
 * through Phone, which paints one frame per call and holds each key for three frames. After each
 * key path the tests check the view's state number, the loaded stage, the sound volume and the
 * unlock byte in the save store. The states the key paths lead to are 0 on the title, 1 in the
 * main menu, 17 while task pages show, 16 in play, 18 on a result and 20 in the in-game options.
 * Most tests share one emulator and its memory record store, while firstRun builds a new emulator
 * first so the store starts empty.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of the title, the menus, the task pages and the result screens. */
public class MenuTest {
    /** A fresh record store: the first run of the game. */
    static Phone firstRun() throws Exception {
        // A new emulator gets a new memory record store, so save data written by earlier tests is
        // gone for the Phone built next.
        Phone.emulator();
        return new Phone();
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() throws Exception {
        Phone p = new Phone();
        p.frames(5);
        assertEquals(0, p.view.state);
        // Key code 49 is none of the navigation codes, yet it still leaves the title.
        p.press(49);
        assertEquals(1, p.view.state);
    }

    @Test
    public void mainMenuWrapsBothWaysAndConfirmsTheEntry() throws Exception {
        // SELECT leaves the title. On the first entry LEFT wraps to the last entry and RIGHT wraps
        // back, and the second RIGHT reaches the second entry, whose page is state 2.
        Phone p = new Phone().press(Phone.SELECT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals(2, p.view.state);
    }

    @Test
    public void startGameLoadsStageOneAndSlidesItsTaskPagesUpBeforePlay() throws Exception {
        Phone p = new Phone().press(Phone.SELECT, Phone.SELECT);
        assertEquals(17, p.view.state);
        assertEquals(1, p.map().stageNumber);
        assertEquals(2, p.view.taskPageCount);
        p.frames(10);
        // After ten frames the tick is 204 - 60 - 23 = 121. The first SOFT_RIGHT keeps state 17
        // and raises the tick by 20, to 141. Only the second SOFT_RIGHT, past the last of the two
        // pages, starts play.
        assertEquals(204 - 3 * 20 - 23, p.view.animTick);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(17, p.view.state);
        assertEquals(204 - 2 * 20 - 23, p.view.animTick);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(16, p.view.state);
    }

    @Test
    public void taskSelectOffersTheUnlockedTasksWithWrapAndBack() throws Exception {
        Phone.emulator();
        SaveData save = new SaveData();
        // Byte 0 of the save store is set to 2 before the first Phone is built, so task select
        // offers the second stage as well.
        save.setByte((byte) 2, 0);
        save.save();
        Phone p = new Phone().press(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SOFT_LEFT);
        assertEquals(1, p.view.state);
        // This path goes back through the main menu into the task list, then RIGHT, RIGHT, LEFT.
        // Ending on stage 2 shows the list wraps in both directions.
        p.press(Phone.RIGHT, Phone.SELECT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.SELECT);
        assertEquals(17, p.view.state);
        assertEquals(2, p.map().stageNumber);
    }

    @Test
    public void helpShowsNineLinesAPageAndPagesWithoutWrap() throws Exception {
        Phone p = new Phone().press(Phone.SELECT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals(4, p.view.state);
        // The packed help text has 13 lines, so at nine a page there are two pages. The extra
        // RIGHT and LEFT at either end leave the page where it is.
        assertEquals(2, p.canvas.pageCount);
        p.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, p.canvas.page);
        p.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, p.canvas.page);
        p.press(Phone.SOFT_LEFT);
        assertEquals(1, p.view.state);
    }

    @Test
    public void soundEntryOfTheMainMenuSwitchesSoundOffAndOn() throws Exception {
        Phone p = new Phone().press(Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        // LEFT twice from the first entry reaches the sound entry. Each SELECT flips the volume
        // between 0 and 255 without leaving the main menu.
        assertEquals(0, SoundPlayer.volume);
        p.press(Phone.SELECT);
        assertEquals(255, SoundPlayer.volume);
        assertEquals(1, p.view.state);
    }

    @Test
    public void inGameOptionsContinueSwitchSoundAndLeaveToTheMainMenu() throws Exception {
        Phone p = new Phone().play().press(Phone.SOFT_RIGHT);
        assertEquals(20, p.view.state);
        p.press(Phone.SELECT);
        assertEquals(16, p.view.state);
        // In the options list RIGHT moves to the sound entry. The next SELECT switches sound back
        // on, and SOFT_LEFT closes the list back to play.
        p.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals(0, SoundPlayer.volume);
        p.press(Phone.SELECT, Phone.SOFT_LEFT);
        assertEquals(255, SoundPlayer.volume);
        assertEquals(16, p.view.state);
        // LEFT from the first option wraps to the last one, which returns to the main menu.
        p.press(Phone.SOFT_RIGHT, Phone.LEFT, Phone.SELECT);
        assertEquals(1, p.view.state);
    }

    @Test
    public void stageEndUnlocksAndOffersTheNextTaskAndEndsAfterStageThree() throws Exception {
        Phone p = firstRun().play();
        // Emptying the enemy's units and buildings wins within 25 frames. The result is state 18
        // with subFrame 1, stage 2 already loaded, and 2 written as the unlock in save byte 0.
        p.map().enemy.units.removeAllElements();
        p.map().enemy.buildings.removeAllElements();
        p.frames(25);
        assertEquals(18, p.view.state);
        assertEquals(1, p.view.subFrame);
        assertEquals(2, p.map().stageNumber);
        assertEquals(2, p.view.saveStore.getByte(0));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(17, p.view.state);

        // Stage 3 is loaded directly while the task pages show. Losing our own side then gives
        // subFrame 2 and leaves the unlock byte at 2.
        p.map().loadStage(3);
        p.press(Phone.SOFT_LEFT);
        p.map().player.units.removeAllElements();
        p.map().player.buildings.removeAllElements();
        p.frames(25);
        assertEquals(2, p.view.subFrame);
        assertEquals(2, p.view.saveStore.getByte(0));
        p.press(Phone.SOFT_LEFT);
        assertEquals(1, p.view.state);
    }

    @Test
    public void theUnlockedTaskSurvivesARestart() throws Exception {
        Phone p = firstRun().press(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(1, p.map().stageNumber);
        p.press(Phone.SOFT_LEFT);
        p.map().enemy.units.removeAllElements();
        p.map().enemy.buildings.removeAllElements();
        p.frames(25);

        // A second Phone without a new emulator reads the same memory store, so RIGHT in the task
        // list now lands on stage 2. On the first run, with one task, it stayed on stage 1.
        Phone restarted = new Phone().press(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(2, restarted.map().stageNumber);
    }
}
