/*
 * Runs the whole game on one canvas. init starts a thread that, every 50 ms, latches the keys
 * pressed since the last frame and lets the current screen object draw into an off-screen buffer
 * and return the next screen number. It then draws the message box and soft key labels over that
 * and copies the buffer to the display. changeState is the only place screen objects are created
 * and released, so each exists only while its screen is current, except the maze, which is kept
 * through a battle. Key events arrive on the host's thread and are merged into bit masks under the
 * canvas lock, which isKeyPressed reads.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one canvas. A loop thread runs the current screen one frame at a time on an
 * off-screen image, then the message box and the soft key labels. Screens: 2 the main menu, 3 the
 * story, 5 exit, 6 the team name, 8 the maze, 10 a battle.
 */
public final class GameCanvas extends Canvas implements Runnable {
    nurturanceMID midlet;
    SaveData profile;
    MusicPlayer sound;
    ExitHandler exitHandler;
    Random random = new Random();
    /**
     * Counts frames since start; the tests wait on it to let a given number of frames pass.
     */
    long frameCount;
    /**
     * Set to 3 on every screen change and lowered by one each frame; the tests hold back key
     * presses until it reaches 0.
     */
    int waitFrames;
    Image buffer;
    Graphics graphics;
    Image cursorImage;
    boolean messageVisible;
    String message = "";
    String leftSoftKey = "";
    String rightSoftKey = "";
    /**
     * Number of the current screen, one of the values listed above; it is 0 until init runs.
     */
    int screen;
    // A screen change asked for from outside the loop (the paid revive), made on the next frame.
    int pendingScreen;
    MenuScene menuScene;
    MazeScene mazeScene;
    NameInputScreen nameInputScreen;
    MazeScreen mazeScreen;
    BattleScreen battleScreen;
    /**
     * Set only by startBattle; the tests read it as the kind of monster the maze attacked.
     */
    int enemyKind;
    int entryMode;
    int entryParam;
    int screenState;
    int returnMode;
    int startStage;
    /**
     * Key bit masks from keyBits: heldKeys while a key is down, newKeys pressed since the last
     * frame, frameKeys the presses the current frame reads.
     */
    private int heldKeys;
    private int newKeys;
    private int frameKeys;
    private volatile boolean running;
    /**
     * Static, so one read position is shared by every canvas, and it never rewinds.
     */
    private static DataInputStream textStream;

    public GameCanvas(nurturanceMID midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        this.graphics = this.buffer.getGraphics();
        this.graphics.setFont(GameConfig.font);
        // A missing cursor image leaves cursorImage null rather than failing the constructor.
        try {
            this.cursorImage = Image.createImage("/res/cursor.png");
        } catch (Exception ignored) {
        }
        this.sound = new MusicPlayer();
        // The music player doubles as the exit handler, so leaving the game stops the music.
        this.exitHandler = this.sound;
        this.profile = new SaveData(this);
    }

    /**
     * Enters the main menu before the thread starts, so the first frame already finds menuScene
     * built.
     */
    public final void init() {
        this.changeState(2);
        this.running = true;
        new Thread(this).start();
    }

    public final void release() {
        // Only clears the flag; the loop ends after the frame in progress.
        this.running = false;
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.frame();
            this.repaint();
            this.serviceRepaints();
            // Pads each frame to 50 ms: a frame that took 30 ms sleeps 20, and one that took 60 ms
            // still sleeps 1 ms so that other threads get to run.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void frame() {
        // Moving the presses to frameKeys under the lock means a key that arrives while this frame
        // runs lands in newKeys for the next frame and is not lost.
        synchronized (this) {
            this.frameKeys = this.newKeys;
            this.newKeys = 0;
        }
        this.frameCount++;
        if (this.waitFrames > 0) {
            this.waitFrames--;
        }
        // A pending change is made before the screen runs, so the new screen gets its first step
        // in this same frame.
        if (this.pendingScreen != 0) {
            int next = this.pendingScreen;
            this.pendingScreen = 0;
            this.changeState(next);
        }
        // 1 means stay on this screen; each screen's step returns it or the next screen number. A
        // screen number without a case draws nothing new into the buffer.
        int next = 1;
        switch (this.screen) {
            case 2:
                next = this.menuScene.step();
                break;
            case 3:
                next = this.mazeScene.update();
                break;
            case 6:
                next = this.nameInputScreen.render();
                break;
            case 8:
                next = this.mazeScreen.update();
                break;
            case 10:
                next = this.battleScreen.update();
                break;
        }
        if (this.messageVisible) {
            // The box is 200 pixels wide with 8 pixels of padding, so text wraps at 184. Its
            // height is the wrapped line count times the font height plus 16: three lines of a
            // 20-pixel font give 76 pixels, placed at y 122 to centre the box on the 320-pixel
            // screen.
            int width = GameConfig.screenWidth - 40;
            int height = GameConfig.font.getHeight() * DrawUtil.wrapText(this.message, GameConfig.font, width - 16, " ,?!").size() + 16;
            this.drawBox(this.graphics, 20, (GameConfig.screenHeight - height) / 2, width, height, GameConfig.boxColors[1]);
            DrawUtil.drawWrappedText(this.graphics, this.message, 28, (GameConfig.screenHeight - height) / 2 + 8, width - 16, Graphics.TOP | Graphics.LEFT, 0x111111);
        }
        // The soft key labels are drawn last, so they stay over both the screen and the message
        // box.
        DrawUtil.drawOutlinedString(this.graphics, 0xffffff, 0, this.leftSoftKey, 2, GameConfig.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        DrawUtil.drawOutlinedString(this.graphics, 0xffffff, 0, this.rightSoftKey, GameConfig.screenWidth - 2, GameConfig.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        // The change comes after the labels are drawn, so this frame still shows the old screen's
        // labels; changeState clears them for the next screen.
        if (next != 1) {
            this.changeState(next);
        }
    }

    /**
     * Leaves the current screen, freeing its images, and enters the next. The maze is kept while
     * a battle runs, and a battle's end returns to it.
     */
    public final void changeState(int next) {
        // Exit skips all the release work and leaves the current screen as it is.
        if (next == 5) {
            this.midlet.exitGame();
            return;
        }
        // Every other change, even one to the menu already shown, hides the message and clears the
        // soft keys.
        this.waitFrames = 3;
        this.messageVisible = false;
        this.setSoftKeys("", "");
        // Asking for the menu while on it goes no further, so menuScene keeps its state.
        if (next == 2 && this.screen == 2) {
            return;
        }
        // With progress 0 the story is skipped and the maze is entered instead.
        if (next == 3 && this.profile.progress == 0) {
            next = 8;
        }
        // from is kept for the maze case below, where it tells a return from battle apart from a
        // fresh entry.
        int from = this.screen;
        switch (from) {
            case 2:
                this.menuScene.reset(true, -1);
                break;
            case 3:
                this.mazeScene.release();
                this.mazeScene = null;
                break;
            case 6:
                this.nameInputScreen.releaseImage();
                this.nameInputScreen = null;
                break;
            // The maze frees only its images here; whether the object itself stays depends on the
            // next screen.
            case 8:
                this.mazeScreen.releaseImages();
                break;
            case 10:
                // A lost battle drops itself before it returns to the menu.
                if (this.battleScreen != null) {
                    this.battleScreen.releaseResources();
                    this.battleScreen = null;
                }
                break;
        }
        // The maze therefore survives only into a battle or back into itself; any other screen
        // drops it.
        if (next != 8 && next != 10) {
            this.mazeScreen = null;
        }
        switch (next) {
            case 2:
                if (this.menuScene == null) {
                    this.menuScene = new MenuScene(this);
                } else {
                    // A returning menu keeps its object and is set straight to state 5, the state
                    // the tests wait on as the menu list.
                    this.menuScene.nextState = 5;
                }
                break;
            case 3:
                this.mazeScene = new MazeScene(this);
                break;
            case 6:
                this.nameInputScreen = new NameInputScreen(this);
                break;
            case 8:
                // Back from a battle, the same maze reloads its images and starts the party's turn
                // instead of being rebuilt, so its units and phase carry over.
                if (from == 10) {
                    this.mazeScreen.loadImages();
                    this.mazeScreen.ensureCharacterLoaded();
                    this.mazeScreen.startPlayerTurn();
                } else {
                    // returnMode 1 asks for stage 1 on the next fresh maze and is cleared, so it
                    // applies once.
                    if (this.returnMode == 1) {
                        this.startStage = 1;
                        this.returnMode = 0;
                    }
                    this.mazeScreen = new MazeScreen(this);
                }
                break;
            case 10:
                this.battleScreen = new BattleScreen(this);
                break;
        }
        this.screen = next;
    }

    /**
     * Only records the kind; it changes no screen.
     */
    public final void startBattle(int kind) {
        this.enemyKind = kind;
    }

    public final void setSoftKeys(String left, String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * keys is a set of bits. once: pressed since the frame began, and the press is used up;
     * otherwise held down now (a press in this frame counts as held).
     */
    public final synchronized boolean isKeyPressed(int keys, boolean once) {
        // Held checks include this frame's presses, so a tap that was released before the frame
        // ran still reads as held for that frame.
        if (!once) {
            return ((this.heldKeys | this.frameKeys) & keys) != 0;
        }
        if ((this.frameKeys & keys) == 0) {
            return false;
        }
        // Clearing the bits uses the press up: a second once-query for the same key in this frame
        // returns false.
        this.frameKeys &= ~keys;
        return true;
    }

    /**
     * Digits map to bits 0 to 9 (KEY_NUM5 gives 1 << 5 = 32). Star, pound and the codes -6, -7 and
     * -8 map to bits 15 to 19, and the five game actions to bits 10 to 14. Digit and special codes
     * are tested first, so a key that is also a game action on the device reads only as the digit.
     * Unknown keys give 0.
     */
    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 32768;
            case KEY_POUND:
                return 65536;
            case -6:
                return 131072;
            case -7:
                return 262144;
            case -8:
                return 524288;
        }
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1024;
            case LEFT:
                return 2048;
            case FIRE:
                return 4096;
            case RIGHT:
                return 8192;
            case DOWN:
                return 16384;
        }
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bits = this.keyBits(keyCode);
        // heldKeys and newKeys are set together, and release clears only heldKeys, so even a very
        // short press is seen by the next frame.
        this.heldKeys |= bits;
        this.newKeys |= bits;
    }

    protected final synchronized void keyReleased(int keyCode) {
        this.heldKeys &= ~this.keyBits(keyCode);
    }

    protected final void hideNotify() {
        // A hidden maze screen pauses itself; the story's pause follows the rule below.
        if (this.screen == 8) {
            this.mazeScreen.setPaused(true);
        }
        // An open story menu is what a resume shows, and the host sends a hideNotify after the
        // showNotify of a resume: that one must not pause the story again.
        if (this.mazeScene != null && !this.mazeScene.menuOpen) {
            this.mazeScene.paused = true;
        }
    }

    protected final void showNotify() {
        // Turns the story's pause into an open story menu, so a resumed story waits on the menu
        // rather than running on.
        if (this.mazeScene != null && this.mazeScene.paused) {
            this.mazeScene.paused = false;
            this.mazeScene.openMenu(true);
        }
    }

    protected final void paint(Graphics g) {
        // Only copies the buffer; all drawing happens in frame on the loop thread.
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A filled box with a one-pixel border.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0x111111);
        // drawRect covers width + 1 by height + 1 pixels, so the border reaches one pixel past the
        // fill on the right and bottom.
        g.drawRect(x, y, width, height);
    }

    /**
     * The backdrop of the about, help and settings pages: a grid of 36-pixel squares, so that
     * moving it by up to 36 pixels keeps the screen covered.
     */
    public final void drawBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xfff4c8);
        g.fillRect(x, y, width, height);
        g.setColor(0xe8d49a);
        // Lines fall every 36 pixels up to and including the width, so an area 240 pixels wide
        // gets lines at 0, 36, and so on up to 216.
        for (int i = 0; i <= width; i += 36) {
            g.drawLine(x + i, y, x + i, y + height);
        }
        for (int i = 0; i <= height; i += 36) {
            g.drawLine(x, y + i, x + width, y + i);
        }
    }

    /**
     * Blanks the whole buffer and writes the paused notice centred horizontally, with its top at
     * mid-height.
     */
    public final void drawPaused() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.graphics.setColor(0xffffff);
        this.graphics.drawString("\u6682\u505C\u4E2D,\u6309\u786E\u8BA4\u952E\u7EE7\u7EED", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The next string of the shared text sequence, read in order from /res/txt0.config (a short
     * count, then that many UTF strings).
     */
    static String nextText() {
        try {
            // The count is read once and ignored, and every call then takes the next string, so
            // calls must come in the resource's order. At the end of the data, or when the
            // resource or a read fails, the result is an empty string.
            if (textStream == null) {
                textStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res/txt0.config"));
                textStream.readShort();
            }
            return textStream.readUTF();
        } catch (Exception e) {
            return "";
        }
    }
}
