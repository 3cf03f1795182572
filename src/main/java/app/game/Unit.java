/*
 * Walks a character across the MazeScreen grid, 32 pixels per tile. setTarget queues a tile and
 * turns the unit toward it. update cycles the walking pose and slides the unit 8 pixels per call,
 * then commits the tile and keeps the camera centred. draw renders the frame relative to the
 * camera, while drawShadow draws the same frame at a fixed screen spot.
 */
package app.game;

public final class Unit {
   static final byte[][][] patterns = new byte[][][]{
           {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
           {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
           {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
           {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}},
           {{0, 1, 2, 3}, {-1}, {-1}, {0, 1, 2, 3}, {-1}, {1}}};
   /**
    * [0] and [1] are the frame width and height. [2] and [3] are subtracted from the pixel
    * position when drawing, so the negative values shift the sprite; kind 0 is drawn 6 pixels
    * right and 2 pixels down.
    */
   static final int[][] sizes = new int[][]{{19, 28, -6, -2}, {23, 28, -4, -2}, {21, 29, -5, -1}, {28, 23, -2, -4}, {22, 25, -5, -3}};
   int range;
   int pixelX;
   byte timer;
   int animOffset;
   int targetX;
   int moveSpeed;
   int tileY;
   String label;
   int targetY;
   int pixelY;
   boolean visible;
   byte facing;
   boolean animated;
   MazeScreen game;
   int tileX;
   int pose;
   byte state;
   byte frame;
   int kind;

   public Unit(MazeScreen game, int kind, String label, int moveSpeed, int tileX, int tileY) {
      this.label = "";
      this.moveSpeed = 6;
      this.range = 1;
      this.pose = 0;
      this.pixelX = 0;
      this.pixelY = 0;
      this.targetX = -1;
      this.targetY = -1;
      this.visible = true;
      this.animated = true;
      this.game = game;
      this.kind = kind;
      this.label = label;
      this.moveSpeed = moveSpeed;
      this.tileX = tileX;
      this.tileY = tileY;
      this.pixelX = this.tileX * 32;
      this.pixelY = this.tileY * 32;
      byte initialFacing;
      if (this.kind < 3) {
         initialFacing = 1;
      } else {
         // Non-party kinds start facing a random direction from 0 to 3. animOffset shifts each
         // unit's pose so that units do not animate in step.
         initialFacing = (byte)(Math.abs(this.game.game.random.nextInt()) % 4);
      }

      this.facing = initialFacing;
      this.timer = 3;
      this.animOffset = Math.abs(this.game.game.random.nextInt() % 4);
   }

   /**
    * Horizontal movement takes priority: 2 for a larger x, 0 for a smaller x, then 1 for a larger
    * y and 3 for a smaller y. A target equal to the current tile is still stored, but the facing
    * is kept.
    */
   public final void setTarget(int y, int x) {
      this.targetX = x;
      this.targetY = y;
      byte newFacing;
      if (this.targetX > this.tileX) {
         newFacing = 2;
      } else if (this.targetX < this.tileX) {
         newFacing = 0;
      } else if (this.targetY > this.tileY) {
         newFacing = 1;
      } else {
         if (this.targetY >= this.tileY) {
            return;
         }

         newFacing = 3;
      }

      this.facing = newFacing;
   }

   public final void update() {
      animation: {
         // The timer counts 3, 2, 1, 0. The pose is read at 3, and at 0 the frame advances and the
         // timer reloads, so each pose lasts 4 updates.
         if (this.timer > 0) {
            if (this.timer == 3) {
               this.pose = patterns[this.kind][this.state][this.frame];
            }

            --this.timer;
         } else {
            // The last frame wraps back to frame 0.
            if (this.timer != 0 || this.frame >= patterns[this.kind][this.state].length - 1) {
               if (this.timer != 0) {
                  break animation;
               }

               this.frame = 0;
            } else {
               ++this.frame;
            }

            this.timer = 3;
         }
      }

      if (this.targetX != -1) {
         // Both axes step 8 pixels every call with no per-axis stop. A one-tile move takes 4
         // updates, and the snap below settles the final position.
         this.pixelX += (this.targetX > this.tileX ? 1 : (this.targetX == this.tileX ? 0 : -1)) * 8;
         this.pixelY += (this.targetY > this.tileY ? 1 : (this.targetY == this.tileY ? 0 : -1)) * 8;
         // The move finishes only when both axes have covered their distance. Kinds below 3 also
         // write their tile into profile (leaderX, leaderY).
         if (Math.abs(this.pixelX - this.tileX * 32) >= Math.abs((this.targetX - this.tileX) * 32) && Math.abs(this.pixelY - this.tileY * 32) >= Math.abs((this.targetY - this.tileY) * 32)) {
            this.tileX = this.targetX;
            this.tileY = this.targetY;
            if (this.kind < 3) {
               this.game.game.profile.leaderX = this.tileX;
               this.game.game.profile.leaderY = this.tileY;
            }

            this.pixelX = this.tileX * 32;
            this.pixelY = this.tileY * 32;
            this.targetX = -1;
            this.targetY = -1;
         }

         this.game.centerCamera(this.pixelX, this.pixelY);
      }

   }

   public final void draw() {
      if (this.visible) {
         // When animated, the column is (pose + animOffset) % 4 times the width, and the row is
         // facing times the height. Otherwise the column is fixed at one frame width.
         DrawUtil.drawClippedImage(this.game.game.graphics,
                 this.game.charMoveImages[this.kind], this.animated ? (this.pose
                         + this.animOffset) % 4 * sizes[this.kind][0] : sizes[this.kind][0], this.facing * sizes[this.kind][1],
                 this.pixelX - sizes[this.kind][2] - this.game.cameraX,
                 this.pixelY - sizes[this.kind][3] - this.game.cameraY, sizes[this.kind][0], sizes[this.kind][1]);
      }
   }

   public final void drawShadow() {
      // Same frame as draw, placed at screen x 18 and at a y based on the screen height and half
      // the frame height, ignoring the camera.
      DrawUtil.drawClippedImage(this.game.game.graphics,
              this.game.charMoveImages[this.kind], this.animated ? (this.pose
                      + this.animOffset) % 4 * sizes[this.kind][0] : sizes[this.kind][0], this.facing * sizes[this.kind][1], 18,
              GameConfig.screenHeight - 34 - sizes[this.kind][1] / 2 + 18, sizes[this.kind][0], sizes[this.kind][1]);
   }
}
