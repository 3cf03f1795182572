/*
 * Drives the game for tests the way the device would. start boots the MIDlet headless in
 * MicroEmulator with an in-memory record store, and the helpers feed key presses straight to the
 * canvas and poll its fields until a condition holds. Because the game loop runs on its own
 * thread, every action is followed by a wait, either a frame count or a condition with a 20-second
 * limit. Higher helpers chain these into menu picks, maze entry, map menu choices, and pause and
 * resume.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet headless in MicroEmulator, as the host does, and drives its canvas with keys.
 */
final class Host {
    /**
     * These are the codes that keyBits maps to the two soft key bits.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Static, so each test's start replaces the previous run's MIDlet and canvas.
     */
    static nurturanceMID midlet;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /** Stops the previous run's loop and starts a fresh MIDlet, with an empty record store. */
    static GameCanvas start() {
        // Stopping the old loop keeps two game threads from running at once.
        if (canvas != null) {
            canvas.release();
        }
        System.setProperty("java.awt.headless", "true");
        // rms memory gives every run an empty record store, and the system class loader loads the
        // MIDlet with the tests' own loader, so both share its classes and package access.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.game.nurturanceMID"});
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        return canvas;
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms; after 20 seconds the test fails, naming the condition it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void frames(int count) {
        // The target is fixed now, so the wait counts frames from this call.
        long target = canvas.frameCount + count;
        waitFor(count + " frames", () -> canvas.frameCount >= target);
    }

    /** Presses and releases a key, then lets the frames that read it run. */
    static void press(int keyCode) {
        tap(keyCode);
        // A tap during a running frame is read by the next frame; waiting until the frame after
        // that begins means the reading frame has finished.
        frames(2);
    }

    static void tap(int keyCode) {
        // Presses during the three frames after a screen change are held back until waitFrames
        // reaches 0.
        waitFor("input", () -> canvas.waitFrames == 0);
        // Press and release together: the canvas still reports the key for one frame through
        // newKeys.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Waits for the main menu's list to take keys, then confirms the given item. */
    static void menuItem(int item) {
        menuItem(item, true);
    }

    static void menuItem(int item, boolean waitFrames) {
        // State 5 with countdown 0 is the menu list ready for keys; the item is reached by
        // stepping DOWN from the current one.
        waitFor("menu list", () -> canvas.screen == 2 && canvas.menuScene.state == 5 && canvas.menuScene.countdown == 0);
        while (canvas.menuScene.selected != item) {
            press(code(Canvas.DOWN));
        }
        // Without the frame wait, the caller can watch the frames right after the confirm.
        if (waitFrames) {
            fire();
        } else {
            tap(code(Canvas.FIRE));
        }
    }

    /** From the splash, starts a new game without a save: the story's chapter 1. */
    static void newGame() {
        // The first confirm leaves the splash.
        fire();
        menuItem(0);
        // Waits for the story text to be wrapped and for any transition to end.
        waitFor("story", () -> canvas.screen == 3 && canvas.mazeScene.wrappedLines != null && !canvas.mazeScene.transitioning);
    }

    /** Shows the whole page, then turns it, until the screen leaves the story. */
    static void readStory() {
        while (canvas.screen == 3) {
            press(code(Canvas.FIRE));
        }
    }

    /** Loads a saved maze at the given stage index with the leader on tile (x, y). */
    static MazeScreen enterMaze(int stage, int x, int y) {
        // The stage and progress 0 are saved, while the leader's tile is set after the save, so
        // only the in-memory profile holds it.
        canvas.profile.gameStarted = true;
        canvas.profile.progress = 0;
        canvas.profile.stage = stage;
        canvas.profile.save();
        canvas.profile.leaderX = x;
        canvas.profile.leaderY = y;
        fire();
        // Item 1 of the main menu loads the saved game.
        menuItem(1);
        waitFor("maze", () -> canvas.screen == 8);
        MazeScreen maze = canvas.mazeScreen;
        // The maze is ready once any start message has gone and the cursor rests on the leader's
        // tile.
        waitFor("the cursor on the leader", () -> maze.messageTimer == 0 && maze.camera.targetX == -1
                && maze.camera.tileX == x && maze.camera.tileY == y);
        return maze;
    }

    /** Moves the map cursor one tile and waits for it to stop. */
    static void step(int gameAction) {
        press(code(gameAction));
        // targetX -1 means the cursor has no move in progress.
        waitFor("the cursor at rest", () -> canvas.mazeScreen.camera.targetX == -1);
    }

    /** Chooses the entry of the open map menu whose action is given. */
    static void choose(int action) {
        MazeScreen maze = canvas.mazeScreen;
        waitFor("a map menu", () -> maze.menuOpen);
        // Checking first makes a missing action fail at once instead of pressing DOWN forever.
        boolean offered = false;
        for (int i = 0; i < maze.menuItems.size(); i++) {
            // Each menu entry is a byte array whose [1] holds its action number.
            offered |= ((byte[]) maze.menuItems.elementAt(i))[1] == action;
        }
        if (!offered) {
            throw new AssertionError("action " + action + " is not offered");
        }
        while (((byte[]) maze.menuItems.elementAt(maze.menuIndex))[1] != action) {
            press(code(Canvas.DOWN));
        }
        fire();
    }

    static void pause() {
        // Calls the MIDlet's pauseApp through the emulator.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /**
     * Restores the MIDlet as the window does: the showNotify and hideNotify that its startApp
     * queues run after startApp has returned.
     */
    static void resume() throws Exception {
        // This thread holds gate while startApp runs. The runnable queued first blocks the
        // display's event thread on gate, so the notifications that startApp queues run only after
        // it returns.
        Object gate = new Object();
        synchronized (gate) {
            Display.getDisplay(midlet).callSerially(() -> {
                synchronized (gate) {
                }
            });
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
    }

    /** Chooses the current screen's command of the given type, as the host's soft keys do. */
    static void command(int type) {
        // Finds the first command of that type on the current screen and fires it as if it were
        // chosen; when there is none, the test fails.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getCommandType() == type) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads one pixel of the off-screen buffer and drops the alpha byte.
        canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int code(int gameAction) {
        // Uses the canvas's own mapping, so presses match what keyBits turns into game actions.
        return canvas.getKeyCode(gameAction);
    }

    static void fire() {
        press(code(Canvas.FIRE));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new RuntimeException(e);
        }
    }
}
