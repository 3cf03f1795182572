/*
 * Runs the game's front-end screens as a state machine: an opening screen (state 7), the main menu
 * (5), two scrolling text pages (6 and 8) and a music setting (9). The caller invokes step() once
 * per frame. A screen change is requested by storing the new state in nextState, which step()
 * applies at the start of the following call through setState, after which loadState prepares the
 * screen once. render() draws through the shared GameCanvas and then calls handleInput, whose
 * result 100 marks a confirm that step() turns into the next state or into a value returned to the
 * caller.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScene {
    /**
     * Screen being shown; step() handles states 5 to 9, while 0 to 4 only return 1 and skip the
     * music check.
     */
    public byte state;
    /**
     * Pending screen. 1 means none, and any other value is applied by setState at the start of the
     * next step(); render's result 100 is also held here until step() acts on it.
     */
    public byte nextState;
    /**
     * Screen shown before the current one; on entering state 5 it decides whether the menu
     * selection is kept.
     */
    public byte prevState;
    /**
     * Set by setState and cleared by loadState, so each screen loads its resources once per entry.
     */
    private boolean needsInit;
    /**
     * Frames left before the main menu takes input; it starts at 20 and also decides how many
     * items are drawn.
     */
    int countdown;
    /**
     * Index into menuItems, 0 to 5, wrapped by handleInput and set by reset() and step().
     */
    int selected;
    /**
     * Menu entries drawn top to bottom in this order; the index of each is the selected value that
     * step() acts on.
     */
    final String[] menuItems = {
        "\u5f00\u59cb\u6e38\u620f",
        "\u8bfb\u53d6\u6570\u636e",
        "\u5173\u4e8e",
        "\u5e2e\u52a9",
        "\u8bbe\u7f6e",
        "\u9000\u51fa"
    };
    /**
     * Drawn at the top-left of the main menu; loaded on entering state 5 and dropped by
     * clearImages.
     */
    Image titleImage;
    Image arrowImage;
    /**
     * Drawn centred behind any screen while not null; only state 7 loads it, and reset(true, ...)
     * drops it.
     */
    Image backgroundImage;
    /**
     * Text shown by states 6 and 8, one element per row.
     */
    Vector lines;
    /**
     * First row shown; handleInput keeps it between 0 and lines.size() - visibleLines.
     */
    int scrollIndex;
    int visibleLines;
    /**
     * Frames the opening screen waits before drawing its prompt; this is separate from
     * view.waitFrames.
     */
    int waitFrames;
    /**
     * Colour render() fills the screen with first; loadState sets it for state 7 and reset() sets
     * it back to 0.
     */
    int bgColor;
    /**
     * frameCount modulo 72, used to scroll the background of states 6, 8 and 9.
     */
    byte animOffset;
    GameCanvas view;

    public MenuScene(GameCanvas view) {
        this.view = view;
        // The first step() therefore enters the opening screen.
        this.nextState = 7;
    }

    /**
     * Remembers the old screen and marks the new one for loading; nextState goes back to 1 so the
     * change is applied only once.
     */
    public final void setState(byte newState) {
        this.needsInit = true;
        this.prevState = this.state;
        this.state = newState;
        this.nextState = 1;
        this.view.repaint();
    }

    /**
     * Drops the images that loadState reloads on the next entry and asks for garbage collection;
     * the arrow image is kept.
     */
    private void clearImages() {
        this.backgroundImage = null;
        this.titleImage = null;
        System.gc();
    }

    // Returns 100 when the current screen was confirmed, 1 otherwise.
    private byte handleInput() {
        // While the view shows its confirmation message in state 5, only two keys are read. 131072
        // resets and saves the profile, hides the message and returns 100, which step() treats as
        // another confirm of the selected item; 262144 just hides the message.
        if (this.state == 5 && this.view.messageVisible) {
            if (this.view.isKeyPressed(131072, true)) {
                this.view.profile.resetDefaults();
                this.view.profile.save();
                this.view.messageVisible = false;
                this.view.setSoftKeys("", "");
                return 100;
            } else {
                if (this.view.isKeyPressed(262144, true)) {
                    this.view.messageVisible = false;
                    this.view.setSoftKeys("", "");
                }
                return 1;
            }
        } else {
            switch(this.state) {
                case 5:
                    // For the first 20 frames after entering the menu, only the countdown runs and
                    // no key is read.
                    if (this.countdown > 0) {
                        --this.countdown;
                        if (this.countdown < 0) {
                            this.countdown = 0;
                        }
                    } else if (!this.view.isKeyPressed(131072, true) && !this.view.isKeyPressed(4096, true) && !this.view.isKeyPressed(32, true)) {
                        // Keys 131072, 4096 and 32 confirm. One group of keys moves down the list
                        // and the other moves up, both wrapping over the six items: adding 5 mod 6
                        // is one step back, so from 0 it gives 5.
                        if (this.view.isKeyPressed(16384, true) || this.view.isKeyPressed(256, true) || this.view.isKeyPressed(8192, true) || this.view.isKeyPressed(64, true)) {
                            this.selected = (this.selected + 1) % 6;
                        } else if (this.view.isKeyPressed(1024, true) || this.view.isKeyPressed(4, true) || this.view.isKeyPressed(2048, true) || this.view.isKeyPressed(16, true)) {
                            this.selected = (this.selected + 5) % 6;
                        }
                    } else {
                        return 100;
                    }
                    break;
                case 6:
                case 8:
                    // One pair of keys scrolls up while scrollIndex is above 0, and another
                    // scrolls down until the last row is on screen; with 8 rows and 5 visible,
                    // scrollIndex stops at 3.
                    if (!this.view.isKeyPressed(1024, true) && !this.view.isKeyPressed(4, true)) {
                        if (this.view.isKeyPressed(16384, true) || this.view.isKeyPressed(256, true)) {
                            if (this.scrollIndex + this.visibleLines < this.lines.size()) {
                                ++this.scrollIndex;
                            }
                        } else if (this.view.isKeyPressed(131072, true) || this.view.isKeyPressed(4096, true) || this.view.isKeyPressed(32, true)) {
                            return 100;
                        }
                    } else if (this.scrollIndex > 0) {
                        --this.scrollIndex;
                    }
                    break;
                case 7:
                    if (this.waitFrames > 0) {
                        --this.waitFrames;
                    }

                    // The confirm keys are accepted even while waitFrames is still counting,
                    // before the prompt is drawn.
                    if (this.view.isKeyPressed(131072, true) || this.view.isKeyPressed(4096, true) || this.view.isKeyPressed(32, true)) {
                        return 100;
                    }
                    break;
                case 9:
                    // The four keys tested first do nothing here. The next group flips musicOn and
                    // starts or stops track 0 at once, but the setting is saved only when the
                    // screen is confirmed.
                    if (!this.view.isKeyPressed(1024, true) && !this.view.isKeyPressed(4, true) && !this.view.isKeyPressed(16384, true) && !this.view.isKeyPressed(256, true)) {
                        if (this.view.isKeyPressed(2048, true) || this.view.isKeyPressed(8192, true) || this.view.isKeyPressed(16, true) || this.view.isKeyPressed(64, true)) {
                            this.view.profile.musicOn = !this.view.profile.musicOn;
                            if (this.view.profile.musicOn) {
                                this.view.sound.play((byte)0);
                            } else {
                                this.view.sound.stop();
                            }
                        } else if (this.view.isKeyPressed(131072, true) || this.view.isKeyPressed(4096, true) || this.view.isKeyPressed(32, true)) {
                            this.view.profile.save();
                            return 100;
                        }
                    }
            }

            return 1;
        }
    }

    /**
     * Prepares the screen for newState and clears needsInit. A failed image load is ignored and
     * leaves that field as it was.
     */
    private void loadState(byte newState) {
        switch(newState) {
            case 5:
                this.countdown = 20;

                try {
                    this.titleImage = Image.createImage("/res/start.png");
                } catch (IOException ignored) {
                }
                break;
            case 6:
                this.lines = new Vector();
                this.lines.addElement("\u793a\u4f8b\u5de5\u4f5c\u5ba4");
                this.lines.addElement("");
                this.lines.addElement("\u5ba2\u670d\u7535\u8bdd\uff1a");
                this.lines.addElement("000-00000000");
                this.lines.addElement("");
                this.lines.addElement("\u5ba2\u670d\u90ae\u7bb1\uff1a");
                this.lines.addElement("service@");
                this.lines.addElement("studio.example");
                // 36 pixels are kept for the heading above the first row at y 24 and the arrows at
                // the bottom. A 208-pixel screen with 16-pixel lines leaves (208 - 36) / 16 = 10
                // rows.
                this.visibleLines = (GameConfig.screenHeight - 36) / GameConfig.lineHeight;
                this.scrollIndex = 0;

                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException ignored) {
                }
                break;
            case 7:
                this.bgColor = 16777215;
                this.waitFrames = 35;

                try {
                    this.backgroundImage = Image.createImage("/res/start.png");
                } catch (IOException ignored) {
                }
                break;
            case 8:
                // Wrapped to the screen width less 10 pixels, breaking only at spaces; each
                // newline also leaves a blank line between paragraphs.
                this.lines = DrawUtil.wrapText("\u64cd\u4f5c\u8bf4\u660e\uff1a \u4e00\u822c\u6570\u5b57\u952e2\u30014\u30016\u30018\u6216\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff0c\u64cd\u4f5c\u6570\u5b57\u952e5\u6216\u786e\u5b9a\u952e\u662f\u786e\u5b9a\u9009\u62e9\u3002\n\u884c\u8d70\u65f62\u30014\u30016\u30018\u6216\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\uff0c\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u3002\n\u5bf9\u8bdd\u65f6\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u786e\u8ba4\u952e\u3001\u5411\u4e0b\u952e\u3001\u53f3\u8f6f\u952e\u7ee7\u7eed\u4e0b\u4e00\u4e2a\u5bf9\u8bdd\u3002", GameConfig.font, GameConfig.screenWidth - 10, " ");
                this.visibleLines = (GameConfig.screenHeight - 36) / GameConfig.lineHeight;
                this.scrollIndex = 0;

                try {
                    this.arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException ignored) {
                }
        }

        // State 9 loads nothing and only reaches this line.
        this.needsInit = false;
    }

    /**
     * Prepares a return to another screen. Sound stops unless nextState is 5, 6, 8 or 9, so moving
     * between menu screens keeps the music. Images are freed on request, a selection of 0 or more
     * sets the menu cursor while -1 keeps it, and bgColor goes back to 0.
     */
    public final void reset(boolean freeImages, int selection) {
        if (this.nextState != 6 && this.nextState != 8 && this.nextState != 9 && this.nextState != 5) {
            this.view.sound.stop();
        }

        if (freeImages) {
            this.clearImages();
        }

        if (selection >= 0) {
            this.selected = selection;
        }

        this.bgColor = 0;
    }

    /**
     * Draws the current screen, then reads input. While view.waitFrames is positive, no input is
     * read and 1 is returned.
     */
    private byte render() {
        this.view.graphics.setColor(this.bgColor);
        this.view.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.backgroundImage != null) {
            // Anchor 3 (HCENTER | VCENTER) centres the background on the screen.
            this.view.graphics.drawImage(this.backgroundImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
        }

        switch(this.state) {
            case 5:
                this.view.graphics.drawImage(this.titleImage, 0, 0, 20);
                if (this.view.waitFrames == 0) {
                    // menu items appear one by one while the countdown runs
                    int shownItems;
                    // shownItems = (20 - countdown) / 3, so one item shows at countdown 17 and all
                    // six at 2, and it stays six at 0; an item is highlighted only once the
                    // countdown is over.
                    if ((shownItems = (20 - this.countdown) / 3) > 0) {
                        // Measured from the first item only, so the cursor keeps the same x for
                        // every entry.
                        int itemWidth = GameConfig.font.stringWidth("\u5f00\u59cb\u6e38\u620f") + 6 + GameConfig.margins[2] + GameConfig.margins[3];
                        this.view.graphics.setColor(188, 140, 191);
                        this.view.graphics.fillRect(GameConfig.screenWidth >> 3, 2, 100, 120);
                        this.view.graphics.setColor(255, 255, 0);
                        this.view.graphics.drawRect(GameConfig.screenWidth >> 3, 2, 100, 120);
                        int top = 7 + GameConfig.margins[0];

                        for(int item = 0; item < shownItems; ++item) {
                            if (this.countdown == 0 && this.selected == item) {
                                this.view.graphics.setColor(15494416);
                            } else {
                                this.view.graphics.setColor(1118481);
                            }

                            this.view.graphics.drawString(this.menuItems[item], GameConfig.screenWidth >> 1, top + item * (GameConfig.lineHeight + 3), 17);
                        }

                        if (this.view.waitFrames == 0 && this.countdown <= 0) {
                            // The cursor sits left of the centred item text and is vertically
                            // centred on the selected row. It moves by (frameCount / 3) % 2 * 2,
                            // i.e. 0 or 2 pixels, switching every 3 frames.
                            this.view.graphics.drawImage(this.view.cursorImage, (GameConfig.screenWidth - itemWidth) / 2 - this.view.cursorImage.getWidth() - (int)(this.view.frameCount / 3L) % 2 * 2 + 5, top + this.selected * (GameConfig.lineHeight + 3) + (GameConfig.lineHeight - this.view.cursorImage.getHeight()) / 2, 20);
                        }
                    }
                }
                break;
            case 6:
                // The background is shifted left by animOffset % 36 and up by (72 - animOffset) /
                // 2 and enlarged by the same amounts so it still covers the screen; at 40 that is
                // 4 left and 16 up.
                this.animOffset = (byte)(this.view.frameCount % 72L);
                this.view.drawBackground(this.view.graphics, -(this.animOffset % 36), -((72 - this.animOffset) / 2), GameConfig.screenWidth + this.animOffset % 36, GameConfig.screenHeight + (72 - this.animOffset) / 2);
                DrawUtil.drawOutlinedString(this.view.graphics, 15455109, 9724201, "\u5173 \u4e8e", GameConfig.screenWidth >> 1, 5, 17);
                this.view.graphics.setColor(0);
                int lineCount;
                int row;
                // At most visibleLines rows are drawn, starting at scrollIndex, and fewer when the
                // text is shorter.
                if (this.visibleLines > this.lines.size()) {
                    lineCount = this.lines.size();
                } else {
                    lineCount = this.visibleLines;
                }

                for(row = 0; row < lineCount; ++row) {
                    this.view.graphics.drawString((String)this.lines.elementAt(row + this.scrollIndex), 5, 24 + row * GameConfig.lineHeight, 20);
                }

                // Two 10 by 5 pieces of the arrow image, at source y 0 and 5, mark hidden rows
                // above and below.
                if (this.scrollIndex > 0) {
                    DrawUtil.drawClippedImage(this.view.graphics, this.arrowImage, 0, 0, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 12, 10, 5);
                }

                if (this.visibleLines + this.scrollIndex < this.lines.size()) {
                    DrawUtil.drawClippedImage(this.view.graphics, this.arrowImage, 0, 5, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 6, 10, 5);
                }
                break;
            case 7:
                if (this.waitFrames <= 0) {
                    DrawUtil.drawOutlinedString(this.view.graphics, 15455109, 9724201, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed...", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 4, 33);
                }
                break;
            case 8:
                // Same layout and scrolling as state 6, with its own heading and text.
                this.animOffset = (byte)(this.view.frameCount % 72L);
                this.view.drawBackground(this.view.graphics, -(this.animOffset % 36), -((72 - this.animOffset) / 2), GameConfig.screenWidth + this.animOffset % 36, GameConfig.screenHeight + (72 - this.animOffset) / 2);
                DrawUtil.drawOutlinedString(this.view.graphics, 15455109, 9724201, "\u5e2e \u52a9", GameConfig.screenWidth >> 1, 5, 17);
                this.view.graphics.setColor(0);
                if (this.visibleLines > this.lines.size()) {
                    lineCount = this.lines.size();
                } else {
                    lineCount = this.visibleLines;
                }

                for(row = 0; row < lineCount; ++row) {
                    this.view.graphics.drawString((String)this.lines.elementAt(row + this.scrollIndex), 5, 24 + row * GameConfig.lineHeight, 20);
                }

                if (this.scrollIndex > 0) {
                    DrawUtil.drawClippedImage(this.view.graphics, this.arrowImage, 0, 0, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 12, 10, 5);
                }

                if (this.visibleLines + this.scrollIndex < this.lines.size()) {
                    DrawUtil.drawClippedImage(this.view.graphics, this.arrowImage, 0, 5, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 6, 10, 5);
                }
                break;
            case 9:
                this.animOffset = (byte)(this.view.frameCount % 72L);
                this.view.drawBackground(this.view.graphics, -(this.animOffset % 36), -((72 - this.animOffset) / 2), GameConfig.screenWidth + this.animOffset % 36, GameConfig.screenHeight + (72 - this.animOffset) / 2);
                DrawUtil.drawOutlinedString(this.view.graphics, 15455109, 9724201, "\u8bbe \u7f6e", GameConfig.screenWidth >> 1, 5, 17);
                this.view.graphics.setColor(0);
                // Shows one of two strings chosen by musicOn, bottom-centred at y 80 (anchor 33).
                this.view.graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e: < " + (this.view.profile.musicOn ? "\u5f00" : "\u5173") + " > ", GameConfig.screenWidth >> 1, 80, 33);
        }

        return this.view.waitFrames > 0 ? (byte)1 : this.handleInput();
    }

    // Runs one frame of the menu; 1 keeps the menu, other values hand over to the caller.
    public final byte step() {
        // Restarts track 0 whenever music is on and it has stopped, in any state other than 0 to
        // 4.
        if (this.view.profile.musicOn && this.state != 0 && this.state != 2 && this.state != 4 && this.state != 3 && !this.view.sound.isPlaying((byte)0)) {
            this.view.sound.play((byte)0);
        }

        // A state requested on the previous frame becomes current before this frame is drawn.
        if (this.nextState != 1) {
            this.setState(this.nextState);
        }

        switch(this.state) {
            case 5:
                if (this.needsInit) {
                    this.loadState(this.state);
                    this.view.setSoftKeys("", "");
                    // Coming back from states 6, 8 or 9 keeps the item reset() selected. Otherwise
                    // the list starts on item 1 when gameStarted is set, else on item 0.
                    if (this.prevState != 6 && this.prevState != 9 && this.prevState != 8) {
                        this.selected = this.view.profile.gameStarted ? 1 : 0;
                    }
                }

                // render() returns 1 or 100; 100 means the highlighted item was confirmed.
                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 1;
                    // Items 0 and 1 return 3 after preparing the profile: with no game started,
                    // both reset the profile, mark it started and save it; with one started, item
                    // 1 loads it. Items 2 to 4 open states 6, 8 and 9 on the next step(), and item
                    // 5 returns 5.
                    switch(this.selected) {
                        case 0:
                            this.nextState = 1;
                            if (this.view.profile.gameStarted) {
                                // With a game already started, item 0 instead shows the view's
                                // message with two soft keys, and handleInput reads only those
                                // keys until the message is hidden.
                                this.view.messageVisible = true;
                                this.view.message = "\u5df2\u7ecf\u6709\u6e38\u620f\u8bb0\u5f55\u4e86\uff0c\u5982\u679c\u5f00\u59cb\u65b0\u6e38\u539f\u6765\u6570\u636e\u5c06\u88ab\u6e05\u9664\uff0c\u60a8\u786e\u8ba4\u8981\u91cd\u65b0\u5f00\u59cb\u5417\uff1f";
                                this.view.setSoftKeys("\u662f", "\u5426");
                                return 1;
                            }

                            this.view.profile.resetDefaults();
                            this.view.profile.gameStarted = true;
                            this.view.profile.save();
                            return 3;
                        case 1:
                            this.nextState = 1;
                            if (this.view.profile.gameStarted) {
                                this.view.profile.load();
                                return 3;
                            }

                            this.view.profile.resetDefaults();
                            this.view.profile.gameStarted = true;
                            this.view.profile.save();
                            return 3;
                        case 2:
                            this.nextState = 6;
                            return 1;
                        case 3:
                            this.nextState = 8;
                            return 1;
                        case 4:
                            this.nextState = 9;
                            return 1;
                        case 5:
                            this.nextState = 1;
                            return 5;
                        default:
                            return 1;
                    }
                }
            // Without a confirm, state 5 falls through to here and keeps the menu.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                return 1;
            case 6:
                if (this.needsInit) {
                    this.loadState(this.state);
                    this.view.setSoftKeys("\u786e\u8ba4", "");
                }

                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Returns to the menu with the cursor on item 2, which opened this page;
                    // setState then records 6 as prevState, so state 5 keeps that selection.
                    this.reset(true, 2);
                    return 1;
                }

                return 1;
            case 7:
                if (this.needsInit) {
                    this.loadState(this.state);
                    this.view.setSoftKeys("", "");
                }

                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Keeps the selection and frees the background; since prevState is then 7, the
                    // menu picks its starting item from gameStarted.
                    this.reset(true, -1);
                    return 2;
                }

                return 1;
            case 8:
                if (this.needsInit) {
                    this.loadState(this.state);
                    this.view.setSoftKeys("\u786e\u8ba4", "");
                }

                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Returns to the menu with the cursor on item 3, which opened this page.
                    this.reset(true, 3);
                    return 1;
                }

                return 1;
            case 9:
                if (this.needsInit) {
                    this.loadState(this.state);
                    this.view.setSoftKeys("\u786e\u8ba4", "");
                    // selected is reset here, but leaving the screen restores item 4 through
                    // reset().
                    this.selected = 0;
                }

                this.nextState = this.render();
                if (this.nextState == 100) {
                    this.nextState = 5;
                    // Returns to the menu with the cursor on item 4.
                    this.reset(true, 4);
                    return 1;
                }

                return 1;
        }
    }
}
