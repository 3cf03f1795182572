package app.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Host.start();
    }

    @Test
    public void splashThenMenuItemsOneByOne() {
        Host.waitFor("splash", () -> canvas.screen == 2 && canvas.menuScene.state == 7);
        Host.fire();
        Host.waitFor("list", () -> canvas.menuScene.state == 5);
        assertEquals(20, canvas.menuScene.countdown, 3);
    }
}
