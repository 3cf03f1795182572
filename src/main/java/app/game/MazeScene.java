/*
 * Runs one scripted dialogue screen, driven by a table of five-int scene rows in
 * ChapterData.scenes. Chapter 0 uses the default table; other chapters read a text file and a row
 * file from resources. Each update first plays any row queued in nextRow: it swaps the background
 * and portrait, and wraps that row's text. It then either plays a transition from backBuffer or
 * draws the scene and reads keys through handleInput, which returns 1 to stay or another code to
 * leave. Column 0 of a row picks what confirm does when its text is done: 1 jumps to the row in
 * column 4, 2 shows the choice group in column 4, and 5 enters scene 1. A pause menu slides in
 * from the right edge and holds continue, settings, save and quit.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MazeScene {
   GameCanvas canvas;
   Image sceneImage;
   Image nextArrowImage;
   Image charImage;
   /**
    * Off-screen image, screen width by 160 px, holding the scene image that
    * DrawUtil.drawTransition animates.
    */
   Image backBuffer;
   /**
    * While true, update draws only the transition and reads no input.
    */
   boolean transitioning;
   /**
    * Random value from 0 to 5 passed to drawTransition.
    */
   byte bgVariant;
   /**
    * Rows of five ints read from the chapter's .chap resource.
    */
   int[][] chapterTable;
   int[] sceneRow;
   int[] pendingRow;
   String currentText = "";
   /**
    * Chapter text lines, indexed by column 3 of a row; loaded only for chapters other than 0.
    */
   Vector dialogLines;
   /**
    * Characters of the line at lineIndex already shown by the typewriter.
    */
   byte charIndex;
   /**
    * Line within the current two-line page, 0 or 1.
    */
   byte lineIndex;
   /**
    * Index of the first wrapped line on the page; it grows by 2 per page.
    */
   byte pageStart;
   boolean textDone;
   Vector wrappedLines;
   boolean choicesActive = false;
   int choiceGroup;
   String[] choiceLabels;
   byte menuCursor;
   int choiceMenuHeight;
   int choiceMenuWidth;
   int panelHeight;
   /**
    * Row index to apply on the next update; 0 means nothing is queued, so row 0 itself can never
    * be queued.
    */
   int nextRow;
   /**
    * Left x of the pause menu box; it starts at screenWidth, fully off-screen.
    */
   int menuX;
   /**
    * Pixels the menu moves each frame: positive slides it in, negative slides it out, 0 means
    * settled.
    */
   int slideOffset;
   int menuHeight;
   int statusWidth;
   boolean confirmDisabled;
   int pendingFlash = -1;
   boolean settingsOpen = false;
   boolean menuOpen = false;
   /**
    * The order matters: handleInput's switch treats index 0 as continue, 1 as settings, 2 as save
    * and 3 as quit.
    */
   String[] menuItems = new String[]{"继续", "设置", "存档", "退出"};
   boolean paused = false;

   public MazeScene(GameCanvas g) {
      this.canvas = g;
      // Two text lines plus top and bottom margins, with a floor of 63 px.
      this.panelHeight = GameConfig.lineHeight * 2 + GameConfig.textMargin[0] + GameConfig.textMargin[1];
      this.panelHeight = this.panelHeight < 63 ? 63 : this.panelHeight;
      // The menu box width is the width of "状态" plus side padding, not the widest item.
      this.statusWidth = GameConfig.font.stringWidth("状态") + GameConfig.boxPadding[2] + GameConfig.boxPadding[3];
      this.menuHeight = this.menuItems.length * GameConfig.lineHeight + GameConfig.boxPadding[0] + GameConfig.boxPadding[1];
      this.menuX = GameConfig.screenWidth;

      try {
         // A failed load leaves the image null.
         this.nextArrowImage = Image.createImage("/res/button.png");
         this.backBuffer = Image.createImage(GameConfig.screenWidth, 160);
      } catch (Exception ignored) {
         ;
      }

      ChapterData.choices = ChapterData.defaultChoices;
      // Set only when entryMode 5 has already loaded a chapter, so the chapter is not loaded a
      // second time below.
      int pendingPhase = 0;
      // entryMode 3 is just cleared, 5 loads the chapter in entryParam, 4 restarts chapter 0 at
      // scene entryParam; any other value is left for later code.
      if (this.canvas.entryMode != 3) {
         if (this.canvas.entryMode == 5) {
            this.loadChapter(this.canvas.entryParam);
            pendingPhase = 1;
            this.canvas.entryMode = 0;
         } else if (this.canvas.entryMode == 4) {
            this.canvas.profile.chapter = 0;
            this.canvas.profile.sceneId = this.canvas.entryParam;
            this.canvas.entryMode = 0;
         }
      } else {
         this.canvas.entryMode = 0;
      }

      if (pendingPhase != 0) {
         // Row 0 stands as the current row, and row 1 is queued for the first update.
         this.sceneRow = ChapterData.scenes[0];
         this.nextRow = 1;
      } else {
         this.loadChapter(this.canvas.profile.chapter);
         this.sceneRow = ChapterData.scenes[0];
         if (this.canvas.profile.chapter == 0) {
            // Chapter 0 starts by entering the saved scene. This uses backBuffer, which must
            // already exist, and may queue row 5 or 14 through nextRow.
            this.enterScene(this.canvas.profile.sceneId, true);
            return;
         }

         // Resumes at the saved row; if that is 0, nothing is queued.
         this.nextRow = this.canvas.profile.sceneIndex;
      }

   }

   /**
    * Id 0 clears the background; for example, id 3 loads "/res/scene3.png". A failed load keeps
    * the previous image.
    */
   private void loadSceneImage(int sceneId) {
      if (sceneId == 0) {
         this.sceneImage = null;
         return;
      }

      try {
         this.sceneImage = Image.createImage("/res/scene" + sceneId + ".png");
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Same scheme as loadSceneImage, using "/res/char" files; id 0 removes the portrait.
    */
   private void loadCharImage(int charId) {
      if (charId == 0) {
         this.charImage = null;
         return;
      }

      try {
         this.charImage = Image.createImage("/res/char" + charId + ".png");
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Choice entries lie flat in ChapterData.choices with choiceStride ints each, so 6 entries with
    * a stride of 3 give 3 choices. Each label is taken in order from GameCanvas.nextText, so every
    * call uses up that many texts. menuCursor is shared with the pause menu and is reset here.
    */
   private void openChoices() {
      this.choiceGroup = this.sceneRow[4];
      int choiceCount = ChapterData.choices[this.choiceGroup].length / ChapterData.choiceStride;
      this.choiceLabels = new String[choiceCount];

      for(int i = 0; i < choiceCount; ++i) {
         this.choiceLabels[i] = GameCanvas.nextText();
      }

      this.choicesActive = true;
      this.menuCursor = 0;
      this.choiceMenuWidth = 0;

      for(int i = 0; i < choiceCount; ++i) {
         if (this.choiceMenuWidth < GameConfig.font.stringWidth(this.choiceLabels[i])) {
            this.choiceMenuWidth = GameConfig.font.stringWidth(this.choiceLabels[i]);
         }
      }

      // The box width is the widest label plus side padding; its height is one line per choice
      // plus top and bottom padding.
      this.choiceMenuWidth = this.choiceMenuWidth + GameConfig.boxPadding[2] + GameConfig.boxPadding[3];
      this.choiceMenuHeight = choiceCount * GameConfig.lineHeight + GameConfig.boxPadding[0] + GameConfig.boxPadding[1];
   }

   /**
    * Reloads the background or portrait only when its id differs from the current row, so rows
    * that keep the same images skip the image load.
    */
   private void applyPendingRow() {
      if (this.sceneRow[1] != this.pendingRow[1]) {
         this.enterScene(this.pendingRow[1], false);
      }

      if (this.sceneRow[2] != this.pendingRow[2]) {
         this.loadCharImage(this.pendingRow[2]);
      }

      // Chapters above 0 read the line at column 3; chapter 0 takes the next text from GameCanvas
      // instead.
      this.currentText = this.canvas.profile.chapter > 0 ? (String)this.dialogLines.elementAt(this.pendingRow[3]) : GameCanvas.nextText();
      this.currentText = DrawUtil.replace(this.currentText, "%char%", this.canvas.profile.teamName);
      this.currentText = DrawUtil.replace(this.currentText, ",", "，");
      if (this.canvas.entryMode == 2) {
         this.canvas.entryMode = 0;
      }

      // Works out to screenWidth minus both side margins minus 32; for example, 240 with margins
      // of 8 and 8 gives 192 px.
      int maxWidth = GameConfig.screenWidth + 27 - GameConfig.textMargin[2] - GameConfig.textMargin[3] - 9 - 50;
      this.wrappedLines = DrawUtil.wrapText(this.currentText, GameConfig.font, maxWidth, " ,:");
      // Restarts the typewriter at the first character of the first page.
      this.charIndex = 0;
      this.lineIndex = 0;
      this.pageStart = 0;
      this.textDone = false;
      // Commit the pending row as current, then clear nextRow so update does not apply it again
      // next frame.
      this.canvas.profile.sceneIndex = this.nextRow;
      this.sceneRow = ChapterData.scenes[this.canvas.profile.sceneIndex];
      this.nextRow = 0;
   }

   /**
    * With slideIn set, the menu appears at once in its open position. Otherwise the call toggles:
    * a closed menu starts sliding in at 10 px a frame, a settled open menu starts sliding out, and
    * a menu already moving is left alone.
    */
   public final void openMenu(boolean slideIn) {
      if (slideIn) {
         this.menuOpen = true;
         this.canvas.setSoftKeys("确认", "返回");
         this.menuX = GameConfig.screenWidth - 2 - this.statusWidth;
         this.slideOffset = 0;
         this.menuCursor = 0;
      } else {
         if (this.menuOpen) {
            if (this.slideOffset == 0) {
               this.slideOffset = -10;
            }

            return;
         }

         this.menuOpen = true;
         this.canvas.setSoftKeys("确认", "返回");
         this.menuCursor = 0;
         this.slideOffset = 10;
      }

   }

   private void startTransition() {
      // Seeded from the clock; abs and % 6 keep the variant between 0 and 5 before drawFrame
      // paints the static frame.
      this.bgVariant = (byte)(Math.abs((new Random(System.currentTimeMillis())).nextInt()) % 6);
      this.drawFrame();
   }

   /**
    * Starts a transition only from screen state 0 and only when none is running. Renders
    * backBuffer only while transitioning, and records the scene id in the profile.
    */
   private void enterScene(int targetScene, boolean checkEnding) {
      if (this.canvas.screenState == 0 && !this.transitioning) {
         this.transitioning = true;
         this.startTransition();
      }

      // In chapter 0, entering scene 1 queues row 5 and scene 2 queues row 14; other targets queue
      // nothing.
      if (this.canvas.profile.chapter == 0 && checkEnding) {
         switch(targetScene) {
         case 1:
            this.nextRow = 5;
            break;
         case 2:
            this.nextRow = 14;
         }
      }

      this.loadSceneImage(targetScene);
      if (this.transitioning) {
         this.renderBackBuffer();
      }

      this.canvas.profile.sceneId = targetScene;
   }

   public final void release() {
      // 释放图片资源
      this.backBuffer=null;
      this.nextArrowImage=null;
      this.charImage=null;
      this.sceneImage=null;
      // Asks for a collection once the image references are dropped; afterwards renderBackBuffer
      // and drawScene would have no images to use.
      System.gc();
   }

   /**
    * Returns 1 to stay on this screen, 2 after quit is confirmed, or 6, 8 or 9 when a chapter
    * ends. Keys 131072, 4096 and 32 are handled alike as confirm, and 262144 as back.
    */
   private byte handleInput() {
      // While a message shows, keys only dismiss it. The exception is the quit prompt (menu open,
      // cursor on the last item): confirm returns 2, and 262144 hides the prompt and slides the
      // menu out.
      if (this.canvas.messageVisible) {
         if (this.menuOpen && this.menuCursor == this.menuItems.length - 1) {
            if (!this.canvas.isKeyPressed(131072, true) && !this.canvas.isKeyPressed(4096, true) && !this.canvas.isKeyPressed(32, true)) {
               if (this.canvas.isKeyPressed(262144, true)) {
                  this.canvas.messageVisible = false;
                  this.canvas.setSoftKeys("", "");
                  this.openMenu(false);
               }
            } else {
               this.canvas.messageVisible = false;
               this.canvas.setSoftKeys("", "");
               return 2;
            }
         } else if (this.canvas.isKeyPressed(131072, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true)) {
            // The menu soft keys come back only if the menu is open and confirm is not disabled.
            this.canvas.setSoftKeys(this.menuOpen && !this.confirmDisabled ? "确认" : "", this.menuOpen && !this.confirmDisabled ? "返回" : "");
            this.canvas.messageVisible = false;
         }

         return 1;
      } else {
         if (!this.menuOpen && this.canvas.isKeyPressed(131072, true)) {
            this.openMenu(false);
         }

         if (this.menuOpen) {
            // In settings, 262144 closes the panel, and any of four keys flips sound, starting
            // track 1 or stopping playback. Handling then goes on to the menu keys below.
            if (this.settingsOpen) {
               if (this.canvas.isKeyPressed(262144, true)) {
                  this.settingsOpen = false;
               } else if (this.canvas.isKeyPressed(2048, true) || this.canvas.isKeyPressed(16, true) || this.canvas.isKeyPressed(8192, true) || this.canvas.isKeyPressed(64, true)) {
                  this.canvas.profile.soundOn = !this.canvas.profile.soundOn;
                  if (this.canvas.profile.soundOn) {
                     this.canvas.sound.play((byte)1);
                  } else {
                     this.canvas.sound.stop();
                  }
               }
            }

            if (!this.canvas.isKeyPressed(131072, true) && !this.canvas.isKeyPressed(4096, true) && !this.canvas.isKeyPressed(32, true)) {
               if (!this.canvas.isKeyPressed(16384, true) && !this.canvas.isKeyPressed(256, true)) {
                  if (!this.canvas.isKeyPressed(1024, true) && !this.canvas.isKeyPressed(4, true)) {
                     if (this.canvas.isKeyPressed(262144, true)) {
                        this.openMenu(false);
                     }
                  } else {
                     // Moves up with wrap-around: (4 + 0 - 1) % 4 moves the cursor from 0 to 3.
                     // Leaving item 1 closes the settings panel.
                     this.menuCursor = (byte)((this.menuItems.length + this.menuCursor - 1) % this.menuItems.length);
                     if (this.menuCursor != 1) {
                        this.settingsOpen = false;
                     }
                  }
               } else {
                  // Moves down with wrap-around, so 3 goes to 0.
                  this.menuCursor = (byte)(++this.menuCursor % this.menuItems.length);
                  if (this.menuCursor != 1) {
                     this.settingsOpen = false;
                  }
               }
            } else if (this.canvas.messageVisible) {
               this.canvas.messageVisible = false;
               this.canvas.setSoftKeys(this.confirmDisabled ? "" : "确认", this.confirmDisabled ? "" : "返回");
            } else if (this.settingsOpen) {
               this.settingsOpen = false;
            } else {
               // Confirm on an item; both the save note and the quit prompt are shown through the
               // canvas message, which the branch at the top then answers.
               switch(this.menuCursor) {
               case 0:
                  this.openMenu(false);
                  return 1;
               case 1:
                  this.settingsOpen = true;
                  return 1;
               case 2:
                  this.canvas.profile.save();
                  this.canvas.message = "数值保存完毕";
                  this.canvas.messageVisible = true;
                  this.canvas.setSoftKeys("确认", "");
                  return 1;
               case 3:
                  this.canvas.messageVisible = true;
                  this.canvas.message = "退出后下次将回到迷宫起点，确定退出吗？";
                  this.canvas.setSoftKeys("是", "否");
                  return 1;
               }
            }
         } else if (this.canvas.isKeyPressed(262144, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true) || this.canvas.isKeyPressed(16384, true) || this.canvas.isKeyPressed(256, true)) {
            if (this.textDone) {
               this.textDone = false;
               if (this.pageStart + this.lineIndex + 1 < this.wrappedLines.size()) {
                  this.pageStart += 2;
                  this.lineIndex = 0;
                  this.charIndex = 0;
               } else if (this.sceneRow[0] == 1) {
                  this.nextRow = this.sceneRow[4];
                  // End of chapter: the return code selects the next screen
                  if (this.nextRow == 0) {
                     // Chapter 2 also clears progress and sets returnMode to 1, and chapter 5
                     // changes canvas state to 2. Other chapter numbers fall through to return 1
                     // with nothing queued.
                     if (this.canvas.profile.chapter == 1) {
                        return 6;
                     }

                     if (this.canvas.profile.chapter == 2) {
                        this.canvas.profile.progress = 0;
                        this.canvas.returnMode = 1;
                        return 8;
                     }

                     if (this.canvas.profile.chapter == 3) {
                        return 8;
                     }

                     if (this.canvas.profile.chapter == 4) {
                        return 9;
                     }

                     if (this.canvas.profile.chapter == 5) {
                        this.canvas.changeState(2);
                        return 8;
                     }

                     if (this.canvas.profile.chapter == 6) {
                        return 8;
                     }
                  }
               } else if (this.sceneRow[0] == 5) {
                  // Goes to scene 1 with the chapter-0 check on, which queues row 5 there.
                  this.enterScene(1, true);
               } else if (this.sceneRow[0] == 2) {
                  if (this.choicesActive) {
                     // With the choices shown, confirm picks the one under the cursor: its first
                     // entry is the next row.
                     this.choicesActive = false;
                     this.nextRow = ChapterData.choices[this.choiceGroup][this.menuCursor * ChapterData.choiceStride];
                  } else {
                     // The first confirm only shows the choices and keeps textDone set, so the
                     // next confirm picks one.
                     this.openChoices();
                     this.textDone = true;
                  }
               }
            } else {
               // Skips the typing: shows the page through its second line in full, or through its
               // last line if the page has only one.
               this.lineIndex = 1;
               // Clamps to the page's last line; with 3 lines and pageStart 2 the limit is 3-2-1 =
               // 0.
               this.lineIndex = (byte)(this.lineIndex > this.wrappedLines.size() - this.pageStart - 1 ? this.wrappedLines.size() - this.pageStart - 1 : this.lineIndex);
               this.charIndex = 0;
               this.textDone = true;
               if (this.lineIndex == this.wrappedLines.size() - 1 - this.pageStart && this.sceneRow[0] == 2) {
                  this.openChoices();
               }
            }
         }

         return 1;
      }
   }

   /**
    * The chapter number is stored in the profile first, even if loading then fails. An IOException
    * is swallowed, so ChapterData.scenes keeps its previous table if the failure happens before
    * the assignment.
    */
   private void loadChapter(int chapterId) {
      this.canvas.profile.chapter = chapterId;
      if (chapterId == 0) {
         ChapterData.scenes = ChapterData.defaultScenes;
      } else {
         short lineCount;
         try {
            // Text format: a short count followed by that many UTF strings; the vector is reused
            // between chapters.
            DataInputStream textStream = new DataInputStream(this.getClass().getResourceAsStream("/res/txt" + chapterId + ".config"));
            lineCount = textStream.readShort();
            if (this.dialogLines == null) {
               this.dialogLines = new Vector();
            } else {
               this.dialogLines.removeAllElements();
            }

            for(int i = 0; i < lineCount; ++i) {
               this.dialogLines.addElement(textStream.readUTF());
            }
            textStream.close();

            DataInputStream chapStream;
            int row;
            short rowCount;
            int col;
            // Row format: a short row count followed by five ints per row, stored row by row.
            rowCount = (chapStream = new DataInputStream(this.getClass().getResourceAsStream("/res/" + chapterId + ".chap"))).readShort();
            this.chapterTable = new int[rowCount][5];

            for(row = 0; row < rowCount; ++row) {
               for(col = 0; col < 5; ++col) {
                  this.chapterTable[row][col] = chapStream.readInt();
               }
            }
            ChapterData.scenes = this.chapterTable;
            chapStream.close();
         } catch (IOException ioException) {
         }
      }
   }

   private void drawFrame() {
      this.canvas.graphics.setColor(0);
      this.canvas.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.canvas.graphics.setColor(255, 239, 134);
      // 20 px header bar with the title on the left and funds on the right, using MIDP anchors
      // TOP|LEFT (20) and TOP|RIGHT (24).
      this.canvas.graphics.fillRect(0, 0, GameConfig.screenWidth, 20);
      this.canvas.graphics.setColor(0);
      this.canvas.graphics.drawRect(0, 0, GameConfig.screenWidth, 20);
      this.canvas.graphics.setColor(1118481);
      // The shift binds after the subtraction, so y = (20 - lineHeight) / 2; a lineHeight of 14
      // gives 3.
      this.canvas.graphics.drawString("迷宫入口", 6, 20 - GameConfig.lineHeight >> 1, 20);
      this.canvas.graphics.drawString("迷之心 " + this.canvas.profile.funds, GameConfig.screenWidth - 6, 20 - GameConfig.lineHeight >> 1, 24);
      if (this.sceneImage != null) {
         this.canvas.graphics.drawImage(this.sceneImage, 0, 20, 20);
      }

      this.canvas.graphics.setColor(255, 239, 134);
      // The bottom panel starts 23 px below the nominal panel top; with screenHeight 320 and
      // panelHeight 63 it spans y 280 to 320.
      this.canvas.graphics.fillRect(0, GameConfig.screenHeight - this.panelHeight + 23, GameConfig.screenWidth, this.panelHeight - 23);
      this.canvas.graphics.setColor(0);
      this.canvas.graphics.drawRect(0, GameConfig.screenHeight - this.panelHeight + 23, GameConfig.screenWidth, this.panelHeight - 23);
   }

   private void renderBackBuffer() {
      Graphics g = this.backBuffer.getGraphics();
      g.setColor(0);
      // Clears the buffer to black and puts the scene at its origin; drawTransition later copies
      // this image onto the screen.
      g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
      if (this.sceneImage != null) {
         g.drawImage(this.sceneImage, 0, 0, 20);
      }

      if (this.pendingFlash != -1) {
         this.pendingFlash = -1;
      }

   }

   private void drawScene() {
      this.drawFrame();
      if (!this.paused && this.charImage != null) {
         // Anchored TOP|RIGHT at the right screen edge; with screenHeight 320, panelHeight 63 and
         // a 200 px image, y = 320 - 131 + 9 = 198.
         this.canvas.graphics.drawImage(this.charImage, GameConfig.screenWidth, GameConfig.screenHeight - (this.panelHeight + this.charImage.getHeight()) / 2 + 9, 24);
      }

      if (this.paused) {
         this.canvas.drawPaused();
      } else {
         this.canvas.graphics.setColor(1118481);
         String text = null;

         int i;
         // Draws the page's lines through lineIndex, spaced lineHeight + 3 apart. The line being
         // typed shows charIndex + 1 characters; if that runs past its end, the caught exception
         // leaves the whole line drawn.
         for(i = 0; i < this.lineIndex + 1; ++i) {
            String line = text = (String)this.wrappedLines.elementAt(this.pageStart + i);
            if (!this.textDone && i == this.lineIndex) {
               try {
                  line = text.substring(0, this.charIndex + 1);
               } catch (Exception ignored) {
                  ;
               }
            }

            this.canvas.graphics.drawString(line, GameConfig.textMargin[2], GameConfig.screenHeight - this.panelHeight + GameConfig.textMargin[0] + i * (GameConfig.lineHeight + 3) + 20, 20);
         }

         if (!this.textDone) {
            // Any value % 1 is 0, so one character is revealed every frame.
            if (this.canvas.frameCount % 1L == 0L) {
               ++this.charIndex;
            }

            if (this.charIndex == ((String)this.wrappedLines.elementAt(this.pageStart + this.lineIndex)).length()) {
               if (this.lineIndex != 1 && this.lineIndex != this.wrappedLines.size() - 1 - this.pageStart) {
                  ++this.lineIndex;
                  this.charIndex = 0;
               } else {
                  this.textDone = true;
                  if (this.lineIndex == this.wrappedLines.size() - 1 - this.pageStart && this.sceneRow[0] == 2) {
                     this.openChoices();
                  }
               }
            }
         }

         if (this.choicesActive && !this.menuOpen) {
            int bgWidth = this.choiceMenuWidth;
            int bgHeight = this.choiceMenuHeight;
            // The box is centred and shifted 25 px right when the current character's charSide is
            // -1, and 25 px left otherwise, away from the portrait side.
            int slideDir = ChapterData.charSide[this.sceneRow[2]] == -1 ? 25 : -25;
            int baseX = (GameConfig.screenWidth - bgWidth) / 2;
            int offsetX = baseX + slideDir;
            int menuY = (GameConfig.screenHeight - this.panelHeight - bgHeight) / 2;
            this.canvas.drawBox(this.canvas.graphics, offsetX, menuY, bgWidth, bgHeight, GameConfig.boxColors[0]);

            for(i = 0; i < this.choiceLabels.length; ++i) {
               this.canvas.graphics.setColor(i == this.menuCursor ? 15494416 : 1118481);
               this.canvas.graphics.drawString(this.choiceLabels[i], GameConfig.screenWidth / 2 + slideDir, menuY + GameConfig.boxPadding[0] + GameConfig.lineHeight * i, 17);
            }

            // The cursor bobs 2 px every 3 frames beside the highlighted label.
            this.canvas.graphics.drawImage(this.canvas.cursorImage, offsetX - this.canvas.cursorImage.getWidth() - (int)(this.canvas.frameCount / 3L) % 2 * 2 + 27, menuY + GameConfig.boxPadding[0] + GameConfig.lineHeight * this.menuCursor, 20);
         } else if (this.textDone && !this.menuOpen) {
            // The continue arrow sits by the panel's right text edge and bobs 2 px every 6 frames.
            this.canvas.graphics.drawImage(this.nextArrowImage, 27 + GameConfig.screenWidth - GameConfig.textMargin[3] - 9 - 50, GameConfig.screenHeight - GameConfig.textMargin[1] - 10 - 2 * (int)(this.canvas.frameCount / 2L / 3L % 2L), 20);
         }

         if (!this.menuOpen) {
            return;
         }

         // The menu moves left by slideOffset each frame. Passing the open position clamps it
         // there and stops it; going past the screen edge closes it and clears the soft keys. For
         // example, with width 240 and statusWidth 40, 240 steps 230…190 and then clamps to 197.
         if (this.slideOffset == 0) {
            this.menuX = GameConfig.screenWidth - 2 - this.statusWidth;
         } else {
            this.menuX -= this.slideOffset;
            if (this.menuX < GameConfig.screenWidth - 2 - this.statusWidth) {
               this.menuX = GameConfig.screenWidth - 2 - this.statusWidth - 1;
               this.slideOffset = 0;
            } else if (this.menuX > GameConfig.screenWidth) {
               this.slideOffset = 0;
               this.menuCursor = 0;
               this.menuOpen = false;
               this.canvas.setSoftKeys("", "");
            }
         }

         this.canvas.drawBox(this.canvas.graphics, this.menuX, 2, this.statusWidth, this.menuHeight, GameConfig.boxColors[0]);
         this.canvas.graphics.setColor(1118481);

         for(i = 0; i < this.menuItems.length; ++i) {
            // Items are centred in the box and outlined, with the cursor item in the highlight
            // colour.
            DrawUtil.drawOutlinedString(this.canvas.graphics, this.menuCursor == i ? 15494416 : 16777215, 0, this.menuItems[i], this.menuX + this.statusWidth / 2, 2 + GameConfig.boxPadding[0] + GameConfig.lineHeight * i, 17);
         }

         if (this.slideOffset == 0 && this.menuOpen) {
            // The cursor shows only once the menu has settled.
            this.canvas.graphics.drawImage(this.canvas.cursorImage, this.menuX - this.canvas.cursorImage.getWidth() - (int)(this.canvas.frameCount / 3L) % 2 * 2, 2 + GameConfig.boxPadding[0] + GameConfig.lineHeight * this.menuCursor, 20);
         }

         if (this.settingsOpen) {
            // The settings panel is sized to the longer "关" text and centred on screen.
            int itemWidth = GameConfig.font.stringWidth("声音设置: < 关 > ") + GameConfig.boxPadding[2] + GameConfig.boxPadding[3];
            int itemHeight = GameConfig.lineHeight + GameConfig.boxPadding[0] + GameConfig.boxPadding[1];
            this.canvas.drawBox(this.canvas.graphics, GameConfig.screenWidth - itemWidth >> 1, GameConfig.screenHeight - itemHeight >> 1, itemWidth, itemHeight, GameConfig.boxColors[0]);
            this.canvas.graphics.setColor(1118481);
            this.canvas.graphics.drawString("声音设置: < " + (this.canvas.profile.soundOn ? "开" : "关") + " > ", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.lineHeight >> 1, 17);
         }
      }
   }

   /**
    * Runs once per frame in this order: keep the music going, apply any queued row, then either
    * the transition or drawing plus input.
    */
   public final byte update() {
// 开启音乐时循环播放背景音乐
      if(this.canvas.profile.soundOn&&!this.canvas.sound.isPlaying( (byte)1)){
         this.canvas.sound. play( (byte)1);
      }

      // The queued row is applied before drawing, so its text shows on this same frame.
      if (this.nextRow != 0) {
         this.pendingRow = ChapterData.scenes[this.nextRow];
         this.applyPendingRow();
      }

      if (this.transitioning) {
         // The flag stays true for as long as drawTransition returns true; input is not read
         // meanwhile.
         this.transitioning = DrawUtil.drawTransition(this.canvas.graphics, this.backBuffer, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - this.panelHeight, this.bgVariant);
         return 1;
      } else if (this.canvas.screenState == 0) {
         this.drawScene();
         return this.handleInput();
      } else {
        // When the canvas is not in screen state 0, the static frame is redrawn each frame and 1
        // is returned.
        this.startTransition();
         return 1;
      }
   }
}
