/*
 * JUnit tests that run the real game in the emulator, walk the leader into a battle from stage
 * index 0, and check damage, turn order, victory and both answers of the defeat revive. Each test
 * gets a fresh MIDlet from Host.start. Because the game loop runs on its own thread, the helpers
 * chain maze moves with waits on canvas and battle fields.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 13 and 14: a battle started from the maze, victory, defeat and the revive. The leader
 * stands beside the slime at (5, 1) on stage 1 and attacks it.
 */
public class BattleTest {
    GameCanvas canvas;
    MazeScreen maze;

    @Before
    public void start() {
        canvas = Host.start();
    }

    /**
     * Stage index 0 with the leader at (4, 1) puts the slime at (5, 1) within attack range.
     */
    BattleScreen attackSlime() {
        maze = Host.enterMaze(0, 4, 1);
        return attack();
    }

    /**
     * Opens the unit menu, picks attack (action 1), waits for the cursor to settle on the enemy
     * and confirms; the battle object is read only once screen 10 is current.
     */
    BattleScreen attack() {
        Host.fire();
        Host.choose(1);
        Host.waitFor("the cursor on the enemy", () -> maze.camera.targetX == -1);
        Host.fire();
        Host.waitFor("the battle", () -> canvas.screen == 10);
        return canvas.battleScreen;
    }

    /**
     * A turn is ready for input when the battle is in state 1, the acting unit has the given kind
     * and no damage is still being shown.
     */
    static void waitForTurn(BattleScreen battle, int kind) {
        Host.waitFor("the turn of kind " + kind, () -> battle.state == 1 && battle.current.kind == kind && battle.damageTick == 0);
    }

    @Test
    public void victoryListsTheHeartsLostAndReturnsToTheSameMaze() {
        BattleScreen battle = attackSlime();
        assertEquals("the first battle has one enemy", 1, battle.enemies.length);
        assertEquals(3, battle.enemies[0].kind);
        // The slime acts before the leader's first turn, so by then the leader's health has
        // already dropped.
        waitForTurn(battle, 0);
        assertEquals("the slime hit first: 25 less half of 40", 55, canvas.profile.health[0]);
        // lastDamage is stored negative: 60 - 55 = 5 points lost.
        assertEquals(-5, battle.team[0].lastDamage);
        // The first confirm selects the target (state 3), and the second attacks it.
        Host.fire();
        assertEquals(3, battle.state);
        assertSame(battle.enemies[0], battle.target);
        Host.fire();
        Host.waitFor("victory", () -> battle.state == 9);
        assertEquals(0, battle.enemies[0].health);
        assertEquals("\u8ff7\u4e4b\u5fc3\u4e0b\u964d1", battle.queue.elementAt(2));
        assertEquals(99, canvas.profile.funds);
        // Confirms through the result messages until the battle gives the screen back.
        while (canvas.screen == 10) {
            Host.fire();
        }
        assertEquals(8, canvas.screen);
        // The same MazeScreen object comes back with its images reloaded, the beaten enemy hidden
        // and the party's phase 10.
        assertSame(maze, canvas.mazeScreen);
        assertNull(canvas.battleScreen);
        assertEquals(1, canvas.profile.battles);
        assertFalse(maze.enemies[0].visible);
        assertNotNull(maze.mapBackground);
        assertEquals(10, maze.phase);
    }

    @Test
    public void damageIsAtLeastOne() {
        // With defence 100 the damage floors at 1, so 60 becomes 59.
        canvas.profile.battleDefense[0] = 100;
        BattleScreen battle = attackSlime();
        waitForTurn(battle, 0);
        assertEquals(59, canvas.profile.health[0]);
    }

    @Test
    public void turnsSkipTheDeadAndTheMageHitsEveryEnemy() {
        canvas.profile.health[1] = 0;
        maze = Host.enterMaze(0, 4, 1);
        // Round 2, with every draw returning 4, gives a three-enemy battle whose last enemy is
        // kind 4.
        canvas.profile.round = 2;
        canvas.random = MazeTest.fixed(4);
        BattleScreen battle = attack();
        assertEquals(3, battle.enemies.length);
        assertEquals(3, battle.enemies[1].kind);
        assertEquals("the last enemy is the other kind", 4, battle.enemies[2].kind);
        assertTrue(battle.team[1].dead);
        waitForTurn(battle, 0);
        // 5 + 5 + 10 = 20 taken from 60 leaves 40.
        assertEquals("hit by 5, 5 and 10", 40, canvas.profile.health[0]);
        Host.press(Host.code(Canvas.DOWN));
        Host.fire();
        // The turn awaited after the leader's is kind 2, since member 1 has no health.
        waitForTurn(battle, 2);
        Host.fire();
        assertTrue(battle.hitsAll);
        Host.fire();
        // Waits until the last enemy is hit, then for the first two to reach 0; the last one ends
        // at 15.
        Host.waitFor("the hits", () -> battle.enemies[2].health < 30);
        Host.waitFor("all three hit", () -> battle.enemies[0].health == 0 && battle.enemies[1].health == 0);
        assertEquals(15, battle.enemies[2].health);
    }

    /**
     * Sends the key through the emulator's display, so it reaches whatever screen is current, here
     * the billing screen rather than the canvas.
     */
    static void keyOnCurrentScreen(int keyCode) {
        MIDletBridge.getMIDletAccess(Host.midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(Host.midlet).getDisplayAccess().keyReleased(keyCode);
    }

    BattleScreen loseBattle() {
        // A leader with 1 health and two dead members loses to the slime's first hit.
        canvas.profile.health[0] = 1;
        canvas.profile.health[1] = 0;
        canvas.profile.health[2] = 0;
        BattleScreen battle = attackSlime();
        Host.waitFor("defeat", () -> battle.state == 8);
        return battle;
    }

    @Test
    public void defeatOffersTheReviveWhichAnswersUnpaidAndNoGoesToTheMenu() {
        BattleScreen battle = loseBattle();
        Display display = Display.getDisplay(Host.midlet);
        // The left soft key asks for the revive, which shows midlet.menu.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the billing screen", () -> display.getCurrent() == Host.midlet.menu);
        // With the menu's default bgColor, the confirm answers unpaid: the canvas returns with the
        // battle still lost.
        keyOnCurrentScreen(Host.code(Canvas.FIRE));
        Host.waitFor("the canvas again", () -> display.getCurrent() == canvas);
        assertEquals(0, canvas.profile.health[0]);
        assertEquals(10, canvas.screen);
        assertEquals(8, battle.state);
        // The right soft key declines, and leaving for the main menu drops the maze too.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> canvas.screen == 2 && canvas.menuScene.state == 5);
        assertNull(canvas.mazeScreen);
    }

    @Test
    public void paidReviveRestoresThePartyAndTheMazeGoesOn() {
        loseBattle();
        Display display = Display.getDisplay(Host.midlet);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the billing screen", () -> display.getCurrent() == Host.midlet.menu);
        // bgColor 1 makes the same confirm take the paid path.
        Host.midlet.menu.bgColor = 1;
        keyOnCurrentScreen(Host.code(Canvas.FIRE));
        // The paid answer changes the screen through pendingScreen, back to the kept maze in its
        // phase 10.
        Host.waitFor("the maze again", () -> canvas.screen == 8);
        assertArrayEquals(new int[]{30, 25, 20}, canvas.profile.health);
        assertSame(maze, canvas.mazeScreen);
        assertEquals(10, maze.phase);
        assertSame(canvas, display.getCurrent());
    }
}
