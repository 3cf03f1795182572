/*
 * Owns one GameCanvas and one BillingScreen menu and switches the Display between them. startApp
 * shows the canvas; it calls init on the first start and showNotify on later resumes. selectLevel
 * records the level and shows a reset menu. startGame then sets the party health for that level
 * and hands the display back to the canvas. exitGame runs the canvas exit handler, if any, before
 * destroyApp and notifyDestroyed.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class nurturanceMID extends MIDlet {
   GameCanvas gameCanvas;
   BillingScreen menu;
   boolean active = false;
   boolean firstStart = true;
   int level = 0;

   public nurturanceMID() {
      this.gameCanvas = new GameCanvas(this);
      this.menu = new BillingScreen(this, "YX MANUAL", "30,10013,18", "558899");
   }

   public final void startGame() {
      // Starting health is set only for menu.bgColor 3 or 1. Level 1 also sends the canvas back to
      // the maze, screen 8. Other levels keep the current values.
      if (this.menu.bgColor == 3 || this.menu.bgColor == 1) {
         if (this.level == 0) {
            this.gameCanvas.profile.health[0] = 60;
            this.gameCanvas.profile.health[1] = 50;
            this.gameCanvas.profile.health[2] = 35;
         } else if (this.level == 1) {
            this.gameCanvas.profile.health[0] = 30;
            this.gameCanvas.profile.health[1] = 25;
            this.gameCanvas.profile.health[2] = 20;
            this.gameCanvas.pendingScreen = 8;
         }
      }

      // The menu's images are cleared before the canvas is shown again.
      this.menu.clearImages();
      Display.getDisplay(this).setCurrent(this.gameCanvas);
   }

   protected void destroyApp(boolean unconditional) {
      this.gameCanvas.release();
   }

   public final void exitGame() {
      if (this.gameCanvas != null && this.gameCanvas.exitHandler != null) {
         this.gameCanvas.exitHandler.onExit();
      }

      this.destroyApp(false);
      this.notifyDestroyed();
   }

   protected void pauseApp() {
      this.gameCanvas.hideNotify();
   }

   public final void selectLevel(int selectedLevel) {
      this.level = selectedLevel;
      // The menu is reset to state 0 and stepped once so that it has something to show when
      // displayed.
      this.menu.setState((byte) 0);
      this.menu.step();
      Display.getDisplay(this).setCurrent(this.menu);
   }

   protected void startApp() {
      Display.getDisplay(this).setCurrent(this.gameCanvas);
      // active is cleared on every start or resume.
      this.active = false;
      if (this.firstStart) {
         this.gameCanvas.init();
         this.firstStart = false;
      } else {
         this.gameCanvas.showNotify();
      }

   }
}
