/*
 * Plays the story side of the game through Host: a new game with and without a save, load game,
 * the chapter text typed out page by page, the in-story menu, the team name prompt and form, and
 * pause and resume. Each test takes its canvas from Host.start. It then mixes Host helpers
 * (newGame, readStory, menuItem) with raw key presses. It reads canvas, canvas.profile (the save
 * in memory) and canvas.mazeScene (the story view) directly. Screen 3 is the story, 2 the main
 * menu, and 6 and 8 the screens reached after chapters one and two. messageVisible with message is
 * the prompt box, where the left soft key answers yes and the right one no.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 2, 3 (the story side), 8, 9 and 15 (the story side): new game, load game, the story and its
 * menu, the team name, and pause.
 */
public class StoryTest {
    GameCanvas canvas;

    @Before
    public void start() {
        canvas = Host.start();
    }

    @Test
    public void newGameWithoutSaveStartsChapterOne() {
        // No game is started, so new game goes straight into chapter 1, row 1, with no prompt. The
        // text shown must be the dialog line at index ChapterData.scenes[1][3].
        assertFalse(canvas.profile.gameStarted);
        Host.newGame();
        assertEquals(1, canvas.profile.chapter);
        assertEquals(1, canvas.profile.sceneIndex);
        assertTrue("the fresh save is written", new SaveData(canvas).gameStarted);
        assertEquals(canvas.mazeScene.dialogLines.elementAt(ChapterData.scenes[1][3]), canvas.mazeScene.currentText);
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        // The flags are set only in memory, with no save(), yet the prompt appears, so the prompt
        // is decided from canvas.profile. Chapter 2 shows that no leaves the profile alone and yes
        // resets it to 1.
        canvas.profile.gameStarted = true;
        canvas.profile.chapter = 2;
        canvas.profile.teamName = "old";
        Host.fire();
        Host.menuItem(0);
        assertTrue("the overwrite prompt", canvas.messageVisible);
        Host.press(Host.RIGHT_SOFT);
        assertFalse(canvas.messageVisible);
        assertEquals("no keeps the menu", 2, canvas.screen);
        assertEquals(2, canvas.profile.chapter);
        // Fire on the new game item, still selected, asks again, and this time the answer is yes.
        Host.press(Host.code(Canvas.FIRE));
        assertTrue(canvas.messageVisible);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("story", () -> canvas.screen == 3);
        assertEquals("yes resets the save", 1, canvas.profile.chapter);
        // A new SaveData is read back to show that the reset was written to the store, not only
        // applied in memory.
        assertEquals("", new SaveData(canvas).teamName);
    }

    @Test
    public void loadGameResumesTheStoryAtItsChapterAndRow() {
        // Chapter 2, row 2 is saved, and then memory is set back to chapter 1, row 1. Finding 2
        // and 2 after load game shows that the record is read. The expected text holds the saved
        // name TEAM after a prefix.
        canvas.profile.gameStarted = true;
        canvas.profile.teamName = "TEAM";
        canvas.profile.chapter = 2;
        canvas.profile.sceneIndex = 2;
        canvas.profile.save();
        canvas.profile.chapter = 1;
        canvas.profile.sceneIndex = 1;
        Host.fire();
        Host.menuItem(1);
        Host.waitFor("story", () -> canvas.screen == 3 && canvas.mazeScene.wrappedLines != null);
        assertEquals(2, canvas.profile.chapter);
        assertEquals(2, canvas.profile.sceneIndex);
        assertTrue(canvas.mazeScene.currentText.startsWith("\u51ef\u6069\uff1aTEAM"));
    }

    @Test
    public void chapterOneTypesOutPageByPageWithSceneAndPortrait() {
        Host.newGame();
        MazeScene story = canvas.mazeScene;
        assertNotNull(story.sceneImage);
        assertFalse(story.textDone);
        // Typing is under way after newGame, and charIndex grows with each frame until textDone.
        int typed = story.charIndex;
        Host.frames(3);
        assertTrue("one more character each frame", story.charIndex > typed);
        assertTrue("the first row is long enough for two pages", story.wrappedLines.size() > 2);
        // The first fire shows the whole page at once and the second turns to the next page.
        // lineIndex 1 and then pageStart 2 mean that a page here holds two wrapped lines.
        Host.press(Host.code(Canvas.FIRE));
        assertTrue("a confirm shows the whole page", story.textDone);
        assertEquals(1, story.lineIndex);
        Host.press(Host.code(Canvas.FIRE));
        assertEquals("the next page", 2, story.pageStart);
        assertFalse(story.textDone);
        // Fire is pressed until the row changes, with no page count, so the test holds for any row
        // length. On row 2 the page starts again at 0 and a portrait is loaded.
        while (canvas.profile.sceneIndex == 1) {
            Host.press(Host.code(Canvas.FIRE));
        }
        assertEquals(2, canvas.profile.sceneIndex);
        assertNotNull("row 2 names a character", story.charImage);
        assertEquals(0, story.pageStart);
    }

    @Test
    public void storyMenuContinuesTogglesSoundSavesAndExits() {
        Host.newGame();
        MazeScene story = canvas.mazeScene;
        // The left soft key opens the menu, and the test waits for slideOffset 0 before sending
        // keys. Fire on the first item, continue, closes it.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("menu at rest", () -> story.menuOpen && story.slideOffset == 0);
        Host.press(Host.code(Canvas.FIRE));
        Host.waitFor("continue closes the menu", () -> !story.menuOpen);

        Host.press(Host.LEFT_SOFT);
        Host.waitFor("menu at rest", () -> story.menuOpen && story.slideOffset == 0);
        // Down and fire open the second item, settings. Track 1 is checked two frames after sound
        // is turned on, but left must stop it at once.
        Host.press(Host.code(Canvas.DOWN));
        Host.press(Host.code(Canvas.FIRE));
        assertTrue(story.settingsOpen);
        Host.press(Host.code(Canvas.RIGHT));
        assertTrue(canvas.profile.soundOn);
        Host.frames(2);
        assertTrue(canvas.sound.isPlaying((byte) 1));
        Host.press(Host.code(Canvas.LEFT));
        assertFalse(canvas.profile.soundOn);
        assertFalse(canvas.sound.isPlaying((byte) 1));
        Host.press(Host.code(Canvas.FIRE));
        assertFalse(story.settingsOpen);

        Host.press(Host.code(Canvas.DOWN));
        // sceneIndex is changed in memory just before the save item fires. Reading 1 back from a
        // new SaveData shows that the current profile was written, and fire closes the
        // confirmation.
        canvas.profile.sceneIndex = 1;
        Host.press(Host.code(Canvas.FIRE));
        assertTrue(canvas.messageVisible);
        assertEquals("\u6570\u503c\u4fdd\u5b58\u5b8c\u6bd5", canvas.message);
        assertEquals(1, new SaveData(canvas).sceneIndex);
        Host.press(Host.code(Canvas.FIRE));
        assertFalse(canvas.messageVisible);

        // The fourth item asks whether to exit. No closes both the prompt and the menu. The menu
        // is then opened again, and up reaches the exit item, where yes on the left soft key
        // returns to the main menu list.
        Host.press(Host.code(Canvas.DOWN));
        Host.press(Host.code(Canvas.FIRE));
        assertTrue("the exit prompt", canvas.messageVisible);
        Host.press(Host.RIGHT_SOFT);
        assertFalse("no closes it", canvas.messageVisible);
        Host.waitFor("menu closed", () -> !story.menuOpen);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("menu at rest", () -> story.menuOpen && story.slideOffset == 0);
        Host.press(Host.code(Canvas.UP));
        Host.press(Host.code(Canvas.FIRE));
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("back to the menu list", () -> canvas.screen == 2 && canvas.menuScene.state == 5);
    }

    @Test
    public void teamNameIsAskedForSavedAndShownInChapterTwoThenTheMaze() {
        Host.newGame();
        // readStory reads chapter one to its end, on screen 6. The left soft key there shows a
        // prompt that begins by asking for a team name, and fire closes it.
        Host.readStory();
        assertEquals(6, canvas.screen);
        Host.press(Host.LEFT_SOFT);
        assertTrue(canvas.messageVisible);
        assertTrue(canvas.message.startsWith("\u8bf7\u8f93\u5165\u961f\u540d"));
        Host.press(Host.code(Canvas.FIRE));
        assertFalse(canvas.messageVisible);

        // The next fire swaps the canvas for a NameInputForm on the Display. The test types the
        // name, sends OK and waits for the canvas to come back holding the name.
        Host.press(Host.code(Canvas.FIRE));
        Display display = Display.getDisplay(Host.midlet);
        Host.waitFor("the name form", () -> display.getCurrent() instanceof NameInputForm);
        NameInputForm form = (NameInputForm) display.getCurrent();
        form.setString("\u52c7\u8005\u961f");
        Host.command(Command.OK);
        Host.waitFor("the canvas again", () -> display.getCurrent() == canvas);
        assertEquals("\u52c7\u8005\u961f", canvas.profile.teamName);

        // The left soft key starts chapter 2. By then the name must be in the record and inside
        // the line shown.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("chapter 2", () -> canvas.screen == 3 && canvas.mazeScene.wrappedLines != null);
        assertEquals(2, canvas.profile.chapter);
        assertEquals("\u52c7\u8005\u961f", new SaveData(canvas).teamName);
        assertEquals("\u4ece\u4eca\u5929\u8d77\uff0c\u6211\u4eec\u5c31\u662f\u52c7\u8005\u961f\uff01", canvas.mazeScene.currentText);

        // After chapter 2 the game reaches screen 8 at stage 0, with progress and returnMode both
        // 0.
        Host.readStory();
        assertEquals(8, canvas.screen);
        assertEquals(0, canvas.profile.progress);
        assertEquals("stage 1", 0, canvas.profile.stage);
        assertEquals(0, canvas.returnMode);
    }

    /**
     * Goes into chapter 2 directly, skipping chapter one, by setting entryMode 5 and entryParam 2
     * before changeState(3). The wait requires indexOf(name) > 0, so the name must appear after
     * the first character of the text.
     */
    private MazeScene chapterTwoWith(String name) {
        canvas.profile.teamName = name;
        canvas.entryMode = 5;
        canvas.entryParam = 2;
        canvas.changeState(3);
        Host.waitFor("chapter 2 with " + name, () -> canvas.mazeScene.wrappedLines != null && canvas.mazeScene.currentText.indexOf(name) > 0);
        return canvas.mazeScene;
    }

    @Test
    public void teamNameIsShownWrappedWithinThePanelWhateverItHolds() {
        Host.newGame();
        String wide = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341";
        // wider than the panel; narrow letters first, leaving fewer but wider characters for the
        // next line
        String[] names = {wide, "iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii" + wide};
        // The wrapped lines must fit within this width: the screen width plus 27, less both text
        // margins, 9 and 50. For example, a 240 screen with margins of 10 and 10 gives 188.
        int width = GameConfig.screenWidth + 27 - GameConfig.textMargin[2] - GameConfig.textMargin[3] - 9 - 50;
        // Every line must fit that width, and joining the lines must give back currentText
        // exactly, so wrapping neither drops nor adds characters. More than one line shows that
        // the name forced a wrap.
        for (int n = 0; n < names.length; n++) {
            MazeScene story = chapterTwoWith(names[n]);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < story.wrappedLines.size(); i++) {
                String line = (String) story.wrappedLines.elementAt(i);
                assertTrue(line, GameConfig.font.stringWidth(line) <= width);
                joined.append(line);
            }
            assertEquals(story.currentText, joined.toString());
            assertTrue(story.wrappedLines.size() > 1);
        }
        // A name that reads %char% must come out unchanged, which shows the inserted name is not
        // itself replaced again as the placeholder.
        assertTrue("the placeholder itself as a name", chapterTwoWith("%char%").currentText.endsWith("%char%\uff01"));
    }

    @Test
    public void pausedStoryResumesWithItsMenuOpen() throws Exception {
        // Pausing sets paused on the story. After resume and three frames, paused is cleared and
        // the story menu is open and fully slid in.
        Host.newGame();
        Host.pause();
        assertTrue(canvas.mazeScene.paused);
        Host.resume();
        Host.frames(3);
        assertFalse(canvas.mazeScene.paused);
        assertTrue(canvas.mazeScene.menuOpen);
        assertEquals(0, canvas.mazeScene.slideOffset);
    }
}
