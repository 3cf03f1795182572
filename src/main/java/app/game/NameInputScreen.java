/*
 * Shows the team-name page and, when the canvas is not waiting on frames, reads input for it. The
 * page has the background, the current team name in a box, and three fixed member rows. Any key in
 * the listed group opens a NameInputForm text entry on the Display; the form is created once and
 * reused. Key 131072 with a non-empty name marks the game as started, saves the profile, sets the
 * canvas entry fields and returns 3. An empty name instead raises a message, which must be
 * dismissed before any other input is read. Every other path returns 1 to stay here.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class NameInputScreen {
    GameCanvas game;
    Image background;
    NameInputForm nameForm;
    int buttonColor = 0xffff77;

    public NameInputScreen(GameCanvas game) {
        this.game = game;
        this.game.setSoftKeys("\u786e\u5b9a", "");
        try {
            this.background = Image.createImage("/res/inputinfo.png");
        } catch (Exception e) {
        }
    }

    public final void releaseImage() {
        this.background = null;
        System.gc();
    }

    private byte handleNameInput() {
        // While the message is shown, only a dismissal is checked and the method returns early.
        if (this.game.messageVisible) {
            if (this.game.isKeyPressed(131072, true) || this.game.isKeyPressed(4096, true) || this.game.isKeyPressed(32, true)) {
                this.game.messageVisible = false;
            }
            return 1;
        } else if (this.game.isKeyPressed(4096, true) || this.game.isKeyPressed(1, true) || this.game.isKeyPressed(2, true) || this.game.isKeyPressed(4, true) || this.game.isKeyPressed(8, true) || this.game.isKeyPressed(16, true) || this.game.isKeyPressed(32, true) || this.game.isKeyPressed(64, true) || this.game.isKeyPressed(128, true) || this.game.isKeyPressed(256, true) || this.game.isKeyPressed(512, true) || this.game.isKeyPressed(32768, true) || this.game.isKeyPressed(65536, true) || this.game.isKeyPressed(524288, true)) {
            // The form is built on first use, so the prompt text is set only once.
            if (this.nameForm == null) {
                this.nameForm = new NameInputForm(this.game, "请输入队名");
            }
            Display.getDisplay(this.game.midlet).setCurrent(this.nameForm);
        }

        if (this.game.isKeyPressed(131072, true)) {
            // A name of length zero blocks progress and shows the prompt message instead.
            if (this.game.profile.teamName.equals("")) {
                this.game.messageVisible = true;
                this.game.message = "请输入队名，然后按左软键继续";
                return 1;
            } else {
                this.game.setSoftKeys("", "");
                this.game.profile.gameStarted = true;
                // gameStarted is persisted before the screen switch, so a later load sees it set.
                this.game.profile.save();
                this.game.entryParam = 2;
                this.game.entryMode = 5;
                return 3;
            }
        } else {
            return 1;
        }
    }

    /**
     * Fills the box, then draws the top and left edges in grey 0x808286 and the bottom and right
     * edges in light 0xcccccc.
     */
    private void drawBox(int x, int y, int width, int height, int color) {
        this.game.graphics.setColor(color);
        this.game.graphics.fillRect(x, y, width, height);
        this.game.graphics.setColor(0x808286);
        this.game.graphics.drawLine(x, y, x + width, y);
        this.game.graphics.drawLine(x, y, x, y + height);
        this.game.graphics.setColor(0xcccccc);
        this.game.graphics.drawLine(x + width, y, x + width, y + 1);
        this.game.graphics.drawLine(x + 1, y + height, x + width, y + height);
    }

    /**
     * Draws the layout from y 30, with the member rows spaced one fontHeight apart, and hands over
     * to handleNameInput() only when waitFrames is 0.
     */
    public final byte render() {
        this.game.graphics.drawImage(this.background, 0, 0, 20);
        int y = 0 + 30;
        this.game.graphics.setColor(0x111111);
        this.game.graphics.drawString("队名", 25, y, 20);
        drawBox(73, y - 2, 40, GameConfig.fontHeight + 4, this.buttonColor);
        this.game.graphics.setColor(0x111111);
        this.game.graphics.drawString(this.game.profile.teamName, 75, y, 20);
        y += GameConfig.fontHeight + 4;
        this.game.graphics.drawString("队员信息", 25, y, 20);
        int next = y + 2;

        // Draw team members
        int memberX1 = 25;   // X position for first column (names)
        int memberX2 = 75;   // X position for second column (classes)

        // Row 2
        int row2Y = next + GameConfig.fontHeight;
        this.game.graphics.drawString(GameConfig.memberNames[1], memberX1, row2Y, 20);
        this.game.graphics.drawString("战士", memberX2, row2Y, 20);

        // Row 3
        int row3Y = row2Y + GameConfig.fontHeight;
        this.game.graphics.drawString(GameConfig.memberNames[2], memberX1, row3Y, 20);
        this.game.graphics.drawString("弓箭手", memberX2, row3Y, 20);

        // Row 4
        int row4Y = row3Y + GameConfig.fontHeight;
        this.game.graphics.drawString(GameConfig.memberNames[3], memberX1, row4Y, 20);
        this.game.graphics.drawString("魔法师", memberX2, row4Y, 20);

        if (this.game.waitFrames == 0) {
            return this.handleNameInput();
        } else {
            return 1;
        }
    }
}
