package app.game;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, as the host does, and drives its canvas with keys.
 */
final class Host {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static nurturanceMID midlet;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.game.nurturanceMID"});
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        return canvas;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void frames(int count) {
        long target = canvas.frameCount + count;
        waitFor(count + " frames", () -> canvas.frameCount >= target);
    }

    /** Presses and releases a key, then lets the frames that read it run. */
    static void press(int keyCode) {
        waitFor("input", () -> canvas.waitFrames == 0);
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void fire() {
        press(code(Canvas.FIRE));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
