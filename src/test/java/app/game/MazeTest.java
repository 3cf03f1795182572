/*
 * JUnit tests of the maze screen, run against the live game through Host. Each enters a saved
 * stage at a chosen tile, picks actions from the map menus, and checks unit positions, the reach
 * table, the path, health, story chapters, rewards and the stage change. Actions are chosen by the
 * numbers the map menu stores: here 0 move, 1 attack, 2 wait, 3 cancel, 4 end turn, 5 main menu, 6
 * sound, 7 save, 8 undo, 9 switch leader and 10 explore. Random outcomes are pinned by replacing
 * canvas.random with fixed.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 10, 11, 12, and the maze sides of 3 and 15. Stage 1's map has a tree (cost 6) at column 3,
 * row 3, and its first monsters at (5, 1) and (1, 2).
 */
public class MazeTest {
    GameCanvas canvas;

    @Before
    public void start() {
        canvas = Host.start();
    }

    /**
     * Only the no-argument nextInt is overridden; other Random methods keep their normal results,
     * so the value reaches only game code that calls nextInt().
     */
    static Random fixed(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void moveShowsTheReachWalksThePathAndUndoes() {
        MazeScreen maze = Host.enterMaze(0, 3, 2);
        Unit leader = maze.allies[0];
        Host.fire();
        // Confirming on the leader opens its unit menu, whose first entry is move when no enemy is
        // in range.
        assertEquals("no enemy in range: move comes first", 0, ((byte[]) maze.menuItems.elementAt(0))[1]);
        Host.choose(0);
        assertEquals(11, maze.phase);
        // reachable is indexed [row][column] and holds the move points left on arrival: the start
        // (3, 2) keeps 4, (4, 2) one step away keeps 3, and (2, 3) two steps away keeps 2. (8, 2)
        // is five steps away, beyond the 4 available.
        assertEquals(4, maze.reachable[2][3]);
        assertEquals(3, maze.reachable[2][4]);
        assertEquals(2, maze.reachable[3][2]);
        assertEquals("a tree costs 6", 0, maze.reachable[3][3]);
        assertEquals("out of reach", 0, maze.reachable[2][8]);

        // Two steps, right then down, put the cursor on (4, 3), and confirming walks the leader
        // there.
        Host.step(Canvas.RIGHT);
        Host.step(Canvas.DOWN);
        Host.fire();
        Vector path = maze.path;
        // Path entries are {row, column}, running from the start {2, 3} to {3, 4}, each step one
        // tile.
        assertArrayEquals(new short[]{2, 3}, (short[]) path.firstElement());
        assertArrayEquals(new short[]{3, 4}, (short[]) path.lastElement());
        for (int i = 1; i < path.size(); i++) {
            short[] a = (short[]) path.elementAt(i - 1);
            short[] b = (short[]) path.elementAt(i);
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
        }
        Host.waitFor("the post-move menu", () -> maze.menuOpen);
        assertEquals(4, leader.tileX);
        assertEquals(3, leader.tileY);
        // The new tile is also written to the profile.
        assertEquals(4, canvas.profile.leaderX);
        assertEquals(3, canvas.profile.leaderY);
        assertEquals("the monster at (4, 4) is now in range", 1, ((byte[]) maze.menuItems.elementAt(0))[1]);

        // Undo puts the leader back on its start tile and leaves its action unused.
        Host.choose(8);
        assertEquals(10, maze.phase);
        assertEquals(3, leader.tileX);
        assertEquals(2, leader.tileY);
        assertTrue("the unit may still act", leader.animated);
    }

    @Test
    public void backKeyWhileChoosingACellReopensTheUnitMenu() {
        MazeScreen maze = Host.enterMaze(0, 3, 2);
        Host.fire();
        Host.choose(0);
        Host.step(Canvas.RIGHT);
        // The right soft key cancels the cell choice, reopening the unit menu and returning the
        // cursor to the leader's column 3.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(10, maze.phase);
        assertTrue(maze.menuOpen);
        assertEquals(3, maze.camera.tileX);

        Host.choose(0);
        Host.step(Canvas.RIGHT);
        Host.step(Canvas.DOWN);
        Host.fire();
        Host.choose(1);
        // Back from choosing a target reopens the post-move menu, and its undo still works.
        Host.press(Host.RIGHT_SOFT);
        assertTrue("back from the attack reopens the post-move menu", maze.menuOpen);
        Host.choose(8);
        assertEquals(10, maze.phase);
        assertEquals("its undo still puts the unit back", 3, maze.allies[0].tileX);
        assertEquals(2, maze.allies[0].tileY);
    }

    @Test
    public void attackOnAnEnemyInRangeStartsABattle() {
        MazeScreen maze = Host.enterMaze(0, 4, 1);
        Host.fire();
        Host.choose(1);
        // Phase 13 is target choice, and the cursor moves on its own to the slime at column 5.
        assertEquals(13, maze.phase);
        Host.waitFor("the cursor on the enemy", () -> maze.camera.targetX == -1);
        assertEquals(5, maze.camera.tileX);
        Host.fire();
        Host.waitFor("the battle", () -> canvas.screen == 10);
        assertEquals(3, canvas.enemyKind);
        // Starting the battle hides the attacked enemy, spends the leader's action and frees the
        // maze images.
        assertFalse(maze.enemies[0].visible);
        assertFalse(maze.allies[0].animated);
        assertNull("the maze's images are released", maze.mapBackground);
    }

    @Test
    public void exploreHasFourOutcomes() {
        MazeScreen maze = Host.enterMaze(0, 1, 0);
        int[] health = canvas.profile.health;
        health[0] = 41;
        health[1] = 31;
        health[2] = 21;
        String[] found = {"\u6d46\u679c", "\u8611\u83c7", "\u7bb1\u5b50", "\u4ec0\u4e48\u90fd\u6ca1\u6709"};
        // Health carries over from one round to the next, so each row follows from the row before;
        // the draws 3, -10, 20 and 99 give the four finds in order.
        int[][] after = {{60, 31, 21}, {30, 31, 21}, {15, 16, 11}, {15, 16, 11}};
        int[] draws = {3, -10, 20, 99};
        for (int i = 0; i < 4; i++) {
            // Giving the action back each round lets the same leader explore four times.
            maze.allies[0].animated = true;
            canvas.random = fixed(draws[i]);
            Host.fire();
            Host.choose(10);
            assertTrue(canvas.messageVisible);
            assertTrue(canvas.message, canvas.message.indexOf(found[i]) >= 0);
            assertArrayEquals(after[i], health);
            assertFalse("exploring uses the unit's action", maze.allies[0].animated);
            // A confirm dismisses the find message.
            Host.fire();
            assertFalse(canvas.messageVisible);
        }
        assertEquals(4, canvas.profile.explores);
    }

    @Test
    public void switchLeaderCancelAndWait() {
        MazeScreen maze = Host.enterMaze(0, 1, 0);
        Host.fire();
        // Switching makes member 2 the leader: the map unit becomes kind 1 with that member's
        // name, on the same tile.
        Host.choose(9);
        assertEquals(2, canvas.profile.leader);
        assertEquals(1, maze.allies[0].kind);
        assertEquals(GameConfig.memberNames[2], maze.allies[0].label);
        assertEquals(1, maze.allies[0].tileX);
        Host.fire();
        Host.choose(3);
        assertFalse(maze.menuOpen);
        // Wait uses up the action, so the next confirm opens the field menu, led by end turn.
        Host.fire();
        Host.choose(2);
        assertFalse(maze.allies[0].animated);
        Host.fire();
        assertEquals("a unit that has acted opens the field menu", 4, ((byte[]) maze.menuItems.elementAt(0))[1]);
    }

    @Test
    public void fieldMenuSoundSaveCancelAndBackToTheMenu() {
        MazeScreen maze = Host.enterMaze(0, 1, 0);
        // Stepping off the leader and confirming opens the field menu.
        Host.step(Canvas.DOWN);
        Host.fire();
        Host.choose(6);
        assertTrue(maze.soundSettingOpen);
        // RIGHT turns music off in the open sound setting.
        Host.press(Host.code(Canvas.RIGHT));
        assertFalse(canvas.profile.musicOn);
        Host.fire();
        assertFalse(maze.soundSettingOpen);
        Host.choose(7);
        assertEquals("\u5b58\u6863\u5b8c\u6bd5", canvas.message);
        // A fresh SaveData reads the stored profile, which shows that the save wrote musicOn.
        assertFalse(new SaveData(canvas).musicOn);
        Host.fire();
        assertFalse(canvas.messageVisible);
        Host.choose(3);
        assertFalse(maze.menuOpen);
        Host.fire();
        Host.choose(5);
        assertTrue("the prompt", canvas.messageVisible);
        // The right soft key refuses the return prompt and closes the menu; further down, the left
        // soft key accepts it.
        Host.press(Host.RIGHT_SOFT);
        assertFalse(canvas.messageVisible);
        assertFalse(maze.menuOpen);
        Host.fire();
        Host.choose(5);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the main menu", () -> canvas.screen == 2 && canvas.menuScene.state == 5);
    }

    /**
     * Confirms page by page until the story ends.
     */
    static void readStory(MazeScreen maze) {
        while (maze.storyActive) {
            Host.fire();
        }
    }

    @Test
    public void firstEndOfTurnPlaysTheStoryThenMonstersWalkTowardsThePartyAndAttack() {
        MazeScreen maze = Host.enterMaze(0, 1, 0);
        Host.step(Canvas.RIGHT);
        Host.fire();
        // The first end of turn on stage index 0 plays chapter 3 before the monster turn.
        Host.choose(4);
        assertTrue(maze.storyActive);
        assertEquals(3, maze.chapterId);
        readStory(maze);
        assertTrue(maze.monsterTurn);
        // The monsters move and attack without input until one starts a battle.
        Host.waitFor("a battle", () -> canvas.screen == 10);
        // With move speed 2 a monster reaches one tile; (5, 0) is the first cell found at distance 4.
        assertEquals("the first monster stops on its reachable cell nearest the leader", 5, maze.enemies[0].tileX);
        assertEquals(0, maze.enemies[0].tileY);
        assertFalse("the second reaches the leader and attacks", maze.enemies[1].visible);
        assertEquals(1, maze.enemies[1].tileX);
        assertEquals(1, maze.enemies[1].tileY);
        // The attacked unit, the leader, is stored as defender.
        assertSame(maze.allies[0], maze.defender);
    }

    @Test
    public void monsterTurnWithoutAttackGivesTheTurnBackThenNoStory() {
        // On stage index 1, starting from (8, 0), the first end of turn plays chapter 5.
        MazeScreen maze = Host.enterMaze(1, 8, 0);
        Host.step(Canvas.LEFT);
        Host.fire();
        Host.choose(4);
        assertEquals(5, maze.chapterId);
        readStory(maze);
        // With no attack, the monster turn ends by itself: the round rises to 2, the round message
        // shows and the leader gets its action back.
        Host.waitFor("the party's turn", () -> !maze.monsterTurn);
        assertEquals(2, canvas.profile.round);
        assertEquals("\u7b2c2\u56de\u5408\uff0c\u6211\u65b9\u884c\u52a8", canvas.message);
        assertTrue(maze.allies[0].animated);
        Host.waitFor("the message to go", () -> maze.messageTimer == 0);
        // A second end of turn goes straight to the monsters without a story.
        Host.step(Canvas.LEFT);
        Host.fire();
        Host.choose(4);
        assertFalse(maze.storyActive);
        assertTrue(maze.monsterTurn);
    }

    /**
     * Moves the leader one tile in the given direction onto the stage's exit, reads the exit
     * chapter and returns in result phase 9. The chapter is 2 × stage + 4: 4 for stage index 0, 6
     * for 1 and 10 for 3.
     */
    static MazeScreen reachExit(int stage, int x, int y, int direction) {
        MazeScreen maze = Host.enterMaze(stage, x, y);
        Host.fire();
        Host.choose(0);
        Host.step(direction);
        Host.fire();
        Host.waitFor("the exit story", () -> maze.storyActive);
        assertEquals(2 * stage + 4, maze.chapterId);
        readStory(maze);
        assertEquals(9, maze.phase);
        return maze;
    }

    @Test
    public void exitCellPlaysTheStoryThenTheResultAndTheNextStage() {
        // Three explores before the exit earn reward index 1 on the first stage, which refills the
        // whole party.
        canvas.profile.explores = 3;
        MazeScreen maze = reachExit(0, 9, 11, Canvas.RIGHT);
        assertEquals("the first stage's reward", 1, maze.rewardIndex);
        assertArrayEquals(canvas.profile.maxHealth, canvas.profile.health);
        // Confirming the result loads stage index 1: explores reset and the leader starts on (8,
        // 0).
        Host.fire();
        assertEquals(1, canvas.profile.stage);
        assertEquals(10, maze.phase);
        assertEquals(0, canvas.profile.explores);
        assertEquals(LevelData.tileMaps[1], maze.tileMap);
        assertEquals(8, maze.allies[0].tileX);
        assertEquals(0, maze.allies[0].tileY);
    }

    @Test
    public void laterStageRewardsOnlyALeaderAtFullHealth() {
        // resetDefaults gives a known party before the health changes.
        canvas.profile.resetDefaults();
        canvas.profile.health[0] = 59;
        canvas.profile.health[1] = 20;
        // A leader one point short of full earns reward 0, which leaves member 1 at 20.
        MazeScreen maze = reachExit(1, 11, 6, Canvas.DOWN);
        assertEquals(0, maze.rewardIndex);
        assertEquals(20, canvas.profile.health[1]);
    }

    @Test
    public void lastExitRewardsAFullLeaderThenReturnsToTheMenu() {
        canvas.profile.resetDefaults();
        canvas.profile.health[1] = 45;
        canvas.profile.health[2] = 10;
        // On the last stage, index 3, a full leader earns reward 2, which adds 10 up to the
        // maximum: 45 becomes 50, 10 becomes 20 and the leader stays at 60.
        MazeScreen maze = reachExit(3, 11, 10, Canvas.DOWN);
        assertTrue(maze.exitReached);
        assertEquals(2, maze.rewardIndex);
        assertArrayEquals("10 more, up to the maximum", new int[]{60, 50, 20}, canvas.profile.health);
        // After the last exit a confirm returns to the main menu instead of starting a next stage.
        Host.fire();
        Host.waitFor("the main menu", () -> canvas.screen == 2 && canvas.menuScene.state == 5);
    }

    @Test
    public void loadGameResumesTheMazeAtItsStageHealthAndTile() {
        // Health set before the load must survive it, along with the stage's map, its enemy count
        // and the saved tile, while the round starts at 1.
        canvas.profile.health[0] = 17;
        MazeScreen maze = Host.enterMaze(2, 3, 4);
        assertEquals(LevelData.tileMaps[2], maze.tileMap);
        assertEquals(LevelData.enemyTables[2].length, maze.enemies.length);
        assertEquals(3, maze.allies[0].tileX);
        assertEquals(4, maze.allies[0].tileY);
        assertEquals(17, canvas.profile.health[0]);
        assertEquals(1, canvas.profile.round);
    }

    @Test
    public void pausedMazeWaitsForAConfirm() throws Exception {
        MazeScreen maze = Host.enterMaze(0, 1, 0);
        // Pausing the MIDlet hides the canvas, which pauses the maze.
        Host.pause();
        assertTrue(maze.paused);
        // Host.resume also lets the hideNotify that follows the resume's showNotify run, so after
        // three frames the maze is still paused and only a confirm unpauses it.
        Host.resume();
        Host.frames(3);
        assertTrue(maze.paused);
        Host.fire();
        assertFalse(maze.paused);
    }
}
