/*
 * Moves a map cursor one tile at a time on a 32-pixel grid and keeps the MazeScreen camera centred
 * on it. chooseTarget turns a direction into a neighbouring tile, but only while no move is
 * pending. update slides the cursor 8 pixels per call and commits the tile once both axes arrive.
 * draw renders a blinking sprite relative to the camera.
 */
package app.game;

public final class Cursor {
   int targetX;
   int targetY;
   int pixelX;
   int pixelY;
   MazeScreen world;
   int tileX;
   int tileY;

   public Cursor(MazeScreen world, int tileX, int tileY) {
      this.pixelX = 0;
      this.pixelY = 0;
      this.targetX = -1;
      this.targetY = -1;
      this.world = world;
      this.tileX = tileX;
      this.tileY = tileY;
      this.pixelX = this.tileX * 32;
      this.pixelY = this.tileY * 32;
      world.centerCamera(this.pixelX, this.pixelY);
   }

   /**
    * Takes the row before the column. It snaps the pixel position back to the current tile, so a
    * slide in progress restarts from tileX, tileY.
    */
   public final void setTarget(int y, int x) {
      this.targetX = x;
      this.targetY = y;
      this.pixelX = this.tileX * 32;
      this.pixelY = this.tileY * 32;
   }

   public final void chooseTarget(byte direction) {
      if (this.targetX == -1) {
         this.targetX = this.tileX + GameConfig.dirX[direction];
         // An off-map step keeps that axis on the current tile. For example, tileX 0 with dirX -1
         // gives -1, which is reset to 0. The high edge is caught when the step lands exactly on
         // mapCols.
         if (this.targetX < 0 || this.targetX == this.world.mapCols) {
            this.targetX = this.tileX;
         }

         this.targetY = this.tileY + GameConfig.dirY[direction];
         if (this.targetY < 0 || this.targetY == this.world.mapRows) {
            this.targetY = this.tileY;
         }
      }

   }

   public final void update() {
      if (this.targetX != -1 && this.targetY != -1) {
         // An axis advances 8 pixels only while the distance it has covered is below its tile
         // distance, so a one-tile move takes 4 updates on that axis.
         if (Math.abs(this.pixelX - this.tileX * 32) < Math.abs((this.targetX - this.tileX) * 32)) {
            this.pixelX += (this.targetX > this.tileX ? 1 : (this.targetX == this.tileX ? 0 : -1)) * 8;
         }

         if (Math.abs(this.pixelY - this.tileY * 32) < Math.abs((this.targetY - this.tileY) * 32)) {
            this.pixelY += (this.targetY > this.tileY ? 1 : (this.targetY == this.tileY ? 0 : -1)) * 8;
         }

         // The tile is committed only when both axes have arrived. The pixel position is snapped
         // to the grid and targetX is reset to -1 so that chooseTarget accepts a new direction.
         if (Math.abs(this.pixelX - this.tileX * 32) >= Math.abs((this.targetX - this.tileX) * 32) && Math.abs(this.pixelY - this.tileY * 32) >= Math.abs((this.targetY - this.tileY) * 32)) {
            this.tileX = this.targetX;
            this.tileY = this.targetY;
            this.pixelX = this.tileX * 32;
            this.pixelY = this.tileY * 32;
            this.targetX = -1;
            this.targetY = -1;
         }

         this.world.centerCamera(this.pixelX, this.pixelY);
      }

   }

   public final void draw() {
      // The source x alternates between 0 and 34 every 3 frames (frameCount / 3 mod 2). The
      // 34-pixel frame is drawn 1 pixel up and left so that it surrounds the 32-pixel tile.
      DrawUtil.drawClippedImage(this.world.game.graphics, this.world.directImage, 34 * ((int)(this.world.game.frameCount / 3L) % 2), 0,
              this.pixelX - this.world.cameraX - 1, this.pixelY - this.world.cameraY - 1, 34, 34);
   }
}
