/*
 * Drives the running game through Host, the test harness these tests share, and checks the splash,
 * the main menu list, its about, help and settings pages, and the exit item. Before each test,
 * start() takes the canvas from Host.start. Each test then steps frames or sends key presses and
 * reads the fields of canvas and canvas.menuScene directly. The state numbers compared are the
 * game's own codes: screen 2 is the menu, state 7 the splash, 5 the item list, 6 about, 8 help and
 * 9 settings.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 4, 5, 6 and 7: the splash, the main menu and its pages, and exit.
 */
public class MenuTest {
    GameCanvas canvas;

    @Before
    public void start() {
        canvas = Host.start();
    }

    @Test
    public void splashThenMenuItemsAppearOneByOne() {
        // The splash is state 7 on screen 2. The 40 extra frames give it time to draw before the
        // pixel at (120, 100) is checked to be white.
        Host.waitFor("splash", () -> canvas.screen == 2 && canvas.menuScene.state == 7);
        Host.frames(40);
        assertEquals(0xffffff, Host.pixel(120, 100));
        // Fire leaves the splash for the list. Its items appear one by one while countdown runs
        // down to 0, so countdown is read right after the switch, while it must still be above 10.
        Host.fire();
        Host.waitFor("list", () -> canvas.menuScene.state == 5);
        int first = canvas.menuScene.countdown;
        assertTrue("the items are revealed over the countdown", first > 10);
        Host.waitFor("all items", () -> canvas.menuScene.countdown == 0);
        // Keys are checked only once every item is shown. Down from item 0 gives 1, and two ups go
        // from 1 to 0 and then to 5, the last of the six items.
        assertEquals(0, canvas.menuScene.selected);
        Host.press(Host.code(Canvas.DOWN));
        assertEquals(1, canvas.menuScene.selected);
        Host.press(Host.code(Canvas.UP));
        Host.press(Host.code(Canvas.UP));
        assertEquals("up from the first item wraps to the last", 5, canvas.menuScene.selected);
    }

    @Test
    public void aboutPageScrollsOnlyWhileLinesRemainAndReturnsToItem2() {
        Host.fire();
        // Item 2 opens the about page. Waiting for lines as well makes sure the text is wrapped
        // before scrolling is tested.
        Host.menuItem(2);
        Host.waitFor("about", () -> canvas.menuScene.state == 6 && canvas.menuScene.lines != null);
        checkScrolling();
        Host.fire();
        Host.waitFor("list", () -> canvas.menuScene.state == 5);
        assertEquals(2, canvas.menuScene.selected);
    }

    @Test
    public void helpPageScrollsOnlyWhileLinesRemainAndReturnsToItem3() {
        Host.fire();
        Host.menuItem(3);
        Host.waitFor("help", () -> canvas.menuScene.state == 8 && canvas.menuScene.lines != null);
        assertTrue("the help text is wrapped", canvas.menuScene.lines.size() > 4);
        checkScrolling();
        Host.fire();
        Host.waitFor("list", () -> canvas.menuScene.state == 5);
        assertEquals(3, canvas.menuScene.selected);
    }

    /**
     * last is the largest scrollIndex: with 12 lines and 5 visible it is 7, and with fewer lines
     * than fit it is 0. Pressing down last + 2 times tries to go past the end, which must stop at
     * last. One up then gives last - 1, or 0 when last is 0, so up stops at the top too.
     */
    private void checkScrolling() {
        MenuScene menu = canvas.menuScene;
        int last = Math.max(0, menu.lines.size() - menu.visibleLines);
        for (int i = 0; i <= last + 1; i++) {
            Host.press(Host.code(Canvas.DOWN));
        }
        assertEquals(last, menu.scrollIndex);
        Host.press(Host.code(Canvas.UP));
        assertEquals(Math.max(0, last - 1), menu.scrollIndex);
    }

    @Test
    public void settingsToggleMusicAndSaveIt() {
        Host.fire();
        Host.menuItem(4);
        Host.waitFor("settings", () -> canvas.menuScene.state == 9);
        // Music is on by default and track 0 plays on the settings page. Right turns music off and
        // stops the track at once, and two lefts still leave it off.
        assertTrue(canvas.profile.musicOn);
        assertTrue(canvas.sound.isPlaying((byte) 0));
        Host.press(Host.code(Canvas.RIGHT));
        assertFalse(canvas.profile.musicOn);
        assertFalse(canvas.sound.isPlaying((byte) 0));
        Host.press(Host.code(Canvas.LEFT));
        Host.press(Host.code(Canvas.LEFT));
        assertFalse(canvas.profile.musicOn);
        Host.fire();
        Host.waitFor("list", () -> canvas.menuScene.state == 5);
        assertEquals(4, canvas.menuScene.selected);
        // A new SaveData reads the stored record, so false here shows that leaving the page wrote
        // the setting.
        assertFalse("kept for the next start", new SaveData(canvas).musicOn);
        Host.frames(3);
        assertFalse("the menu does not restart it", canvas.sound.isPlaying((byte) 0));
    }

    @Test
    public void exitRunsTheHandlerReleasesTheCanvasAndDestroysTheMIDlet() {
        // The midlet is kept first because exit replaces the current MIDlet. A frameCount that
        // stays the same over 300 ms shows the game loop stopped, not only the display.
        nurturanceMID midlet = Host.midlet;
        Host.fire();
        Host.menuItem(5, false);
        Host.waitFor("destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(canvas.sound.isPlaying((byte) 0));
        long frame = canvas.frameCount;
        Host.sleep(300);
        assertEquals("the loop has stopped", frame, canvas.frameCount);
    }
}
