/*
 * Runs one combatant in a BattleScreen: animation, the approach to the target, damage and drawing.
 * setAction picks a row of patterns, and update steps through its poses every 4 calls. When action
 * 1 reaches pose 2, kinds 1 and 2 strike at once with action 5, while the other kinds first walk
 * beside battle.target. Action 5 puts the targets into action 2. After 10 updates in action 2, the
 * target takes damage from battle.current and shows a floating number. When the number expires,
 * the target goes back to action 0 or to the death action 4. Turn state is shared through
 * BattleScreen: target, current, hitsAll and heroPics.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle unit. Kinds below 3 are party members whose health is mirrored into profile.health.
 */
public final class Monster {
   /**
    * patterns[kind][action] lists the sprite cell shown at each step, and each step lasts four
    * updates. Pose 2 in action 1 triggers the attack, and pose 0 in action 5 ends it.
    */
   static final byte[][][] patterns = new byte[][][]{
           {{0, 1}, {1, 2}, {4}, {0, 1, 2}, {0}, {2, 3, 2, 3, 0}},
           {{0, 1, 0, 0, 1}, {1, 2}, {4}, {0, 1, 2}, {0}, {2, 3, 3, 3, 0}},
           {{0, 0, 1, 0, 1}, {1, 2}, {4}, {0, 1, 2}, {0}, {2, 3, 3, 3, 0}},
           {{0, 1}, {1, 2}, {4}, {0, 1, 2}, {0}, {2, 3, 2, 3, 0}},
           {{0, 1}, {1, 2}, {4}, {0, 1, 2}, {0}, {2, 3, 2, 3, 0}}};
   /**
    * sizes[kind][0] and [1] are the frame width and height. The width times the pose gives the
    * horizontal offset into the sprite strip.
    */
   static final int[][] sizes = new int[][]{{23, 26, 3, 1}, {26, 28, 2, 6}, {20, 29, 3, 5}, {28, 26, 10, 6}, {22, 25, 10, 6}};
   int maxHealth;
   int posX;
   int health;
   int idleTimer;
   byte floatTimer;
   byte frameTimer;
   String name = "";
   int kind;
   boolean attacking;
   BattleScreen battle;
   byte frameIndex;
   boolean dead;
   int attack;
   int startX;
   int startY;
   int posY;
   int defense;
   byte action;
   int pose;
   int lastDamage;

   /**
    * A unit created with health at or below 0 starts dead. A dead party member loads its die
    * sprite first, so the attack sprite load below is skipped for it because the slot is already
    * filled.
    */
   public Monster(BattleScreen battle, int kind, String name, int health, int maxHealth, int reserved, int attack, int defense, int posX, int posY) {
      this.attacking = false;
      this.health = 0;
      this.maxHealth = 0;
      this.idleTimer = 0;
      this.pose = 0;
      this.dead = false;
      this.battle = battle;
      this.kind = kind;
      this.name = name;
      this.health = health;
      if (this.health <= 0) {
         this.dead = true;
      }

      this.maxHealth = maxHealth;
      this.attack = attack;
      this.defense = defense;
      this.posX = posX;
      this.startX = posX;
      this.posY = posY;
      this.startY = posY;
      if (this.dead && this.kind < 3) {
         this.reloadImage();
      }

      if (this.battle.heroPics[this.kind] == null) {
         try {
            // A failed load is swallowed and leaves the slot null.
            this.battle.heroPics[this.kind] = Image.createImage((new StringBuffer()).append("/res/charattack").append(this.kind + 1).append(".png").toString());
         } catch (Exception e) {
         }
      }

      this.frameTimer = 4;
   }

   /**
    * amount is signed: negative values damage and positive values heal. Health is clamped to the
    * range 0 to maxHealth; for example, 5 with -8 gives 0. lastDamage keeps the unclamped amount
    * for the floating number.
    */
   private void applyDamage(int amount) {
      this.health += amount;
      if (this.health <= 0) {
         this.health = 0;
      } else if (this.health > this.maxHealth) {
         this.health = this.maxHealth;
      }

      if (this.kind < 3) {
         this.battle.canvas.profile.health[this.kind] = this.health;
      }

      this.battle.damageTick = 1;
      // Starts the count that update runs up to 12, after which the unit returns to idle or dies.
      this.floatTimer = 1;
      this.lastDamage = amount;
   }

   /**
    * Action 2 resets idleTimer, so the hit lands 10 updates later. Action 5 puts its targets into
    * action 2: every opposing unit when hitsAll is set, otherwise only target.
    */
   public final void setAction(byte newAction) {
      this.action = newAction;
      this.frameTimer = 4;
      this.frameIndex = 0;
      // Every action change restarts the pattern at step 0 with a full 4-update timer.
      if (this.action == 2) {
         this.idleTimer = 0;
      } else if (this.action == 5) {
         int index;
         // A party member hits every enemy and an enemy hits every team member. Null slots are
         // skipped.
         if (this.battle.hitsAll) {
            if (this.kind < 3) {
               for (index = 0; index < this.battle.enemies.length; ++index) {
                  if (this.battle.enemies[index] != null) {
                     this.battle.enemies[index].setAction((byte) 2);
                  }
               }

               return;
            }

            for (index = 0; index < this.battle.team.length; ++index) {
               if (this.battle.team[index] != null) {
                  this.battle.team[index].setAction((byte) 2);
               }
            }

            return;
         }

         this.battle.target.setAction((byte) 2);
      } else if (this.action == 4 && this.kind < 3) {
         this.reloadImage();
      }

   }

   public final void update() {
      if (this.floatTimer > 0) {
         ++this.floatTimer;
         // The number shows for 11 updates after applyDamage. A unit whose health ended at 0 is
         // then marked dead.
         if (this.floatTimer == 12) {
            this.floatTimer = 0;
            if (this.health > 0) {
               this.setAction((byte) 0);
            } else {
               this.setAction((byte) 4);
               this.dead = true;
            }
         }
      }

      if (this.attacking) {
         // step towards a spot beside the target, 10 pixels per frame
         int targetX = this.battle.target.posX + (sizes[this.battle.target.kind][0] + sizes[this.battle.current.kind][0]) / 2 - 6;
         int targetY = this.battle.target.posY + 1;
         if (this.kind < 3) {
            targetX = this.battle.target.posX - (sizes[this.battle.target.kind][0] + sizes[this.battle.current.kind][0]) / 2 + 6;
         }

         int distance;
         // distance is the Manhattan distance. At 0 the unit has arrived and switches to the
         // strike action.
         if ((distance = Math.abs(targetY - this.posY) + Math.abs(targetX - this.posX)) == 0) {
            this.setAction((byte) 5);
            this.attacking = false;
         } else {
            if (targetX > this.posX) {
               // Each axis gets its share of a 10-pixel step, using integer division. For example,
               // dx 30 and dy 10 (distance 40) move 7 on x and 2 on y. The clamp stops any
               // overshoot past the target.
               this.posX += 10 * (targetX - this.posX) / distance;
               if (targetX < this.posX) {
                  this.posX = targetX;
               }
            }

            if (targetX < this.posX) {
               this.posX += 10 * (targetX - this.posX) / distance;
               if (targetX > this.posX) {
                  this.posX = targetX;
               }
            }

            if (targetY < this.posY) {
               this.posY += 10 * (targetY - this.posY) / distance;
               if (targetY > this.posY) {
                  this.posY = targetY;
               }
            }

            if (targetY > this.posY) {
               this.posY += 10 * (targetY - this.posY) / distance;
               if (targetY < this.posY) {
                  this.posY = targetY;
               }
            }
         }
      } else if (this.frameTimer > 0) {
         // The pose is read only at the start of each 4-update step.
         if (this.frameTimer == 4) {
            this.pose = patterns[this.kind][this.action][this.frameIndex];
            // Kinds 1 and 2 attack from where they stand. The other kinds set attacking, which
            // replaces the frame stepping with movement until they arrive.
            if (this.action == 1 && this.pose == 2) {
               if (this.kind != 1 && this.kind != 2) {
                  this.attacking = true;
               } else {
                  this.setAction((byte) 5);
               }
            }
         }

         --this.frameTimer;
         // After the last step the pattern loops to index 0. Actions repeat until something calls
         // setAction.
         if (this.frameTimer == 0 && this.frameIndex < patterns[this.kind][this.action].length - 1) {
            ++this.frameIndex;
            this.frameTimer = 4;
         } else if (this.frameTimer == 0) {
            this.frameIndex = 0;
            this.frameTimer = 4;
         }
      }

      // The strike pattern ends on pose 0, so reaching pose 0 finishes the attack: the unit goes
      // back to idle at its starting spot.
      if (this.action == 5 && this.pose == 0) {
         this.setAction((byte) 0);
         this.pose = patterns[this.kind][0][0];
         this.posX = this.startX;
         this.posY = this.startY;
      } else if (this.action == 2) {
         ++this.idleTimer;
         // Damage lands once, on the tenth update after action 2 began.
         if (this.idleTimer == 10) {
            // at least one point of damage: attacker's value minus this unit's (halved unless dead)
            int damage = -Math.max(1, this.battle.current.attack - this.defense / (this.dead ? 1 : 2));
            this.applyDamage(damage);
         }
      }

   }

   /**
    * The old image is released and garbage collection is requested before the die sprite loads. A
    * load failure leaves the slot null.
    */
   private void reloadImage() {
      this.battle.heroPics[this.kind] = null;
      System.gc();

      try {
         this.battle.heroPics[this.kind] = Image.createImage((new StringBuffer()).append("/res/die").append(this.kind + 1).append(".png").toString());
      } catch (Exception e) {
      }

   }

   public final void draw() {
      Graphics graphics;
      Image image;
      int drawX;
      int drawY;
      int anchor;
      // Dead enemies draw nothing. A dead party member draws its shadow and the die image, with
      // anchor 36 (BOTTOM|LEFT).
      if (this.dead) {
         if (this.kind < 3) {
            graphics = this.battle.canvas.graphics;
            image = this.battle.shadowImg;
            drawX = this.posX - this.battle.shadowImg.getWidth() / 2 - 1 - 10;
            drawY = this.posY - 5 - 75 + 32;
            anchor = 20;
            graphics.drawImage(image, drawX, drawY, anchor);
            graphics = this.battle.canvas.graphics;
            image = this.battle.heroPics[this.kind];
            drawX = this.posX - sizes[this.kind][0] / 2 - 10;
            drawY = this.posY - 75 + 32;
            anchor = 36;
            graphics.drawImage(image, drawX, drawY, anchor);
         }

      } else {
         graphics = this.battle.canvas.graphics;
         image = this.battle.shadowImg;
         drawX = this.posX - this.battle.shadowImg.getWidth() / 2 - 1 - 10;
         drawY = this.posY - 5 - 75 + 32;
         anchor = 20;
         graphics.drawImage(image, drawX, drawY, anchor);
         // A living unit in action 3 or 4 draws only its shadow.
         switch (this.action) {
            case 0:
            case 1:
            case 5:
               DrawUtil.drawClippedImage(this.battle.canvas.graphics, this.battle.heroPics[this.kind], this.pose * sizes[this.kind][0], 0,
                       this.posX - sizes[this.kind][0] / 2 - 10, this.posY - sizes[this.kind][1] - 75 + 32, sizes[this.kind][0], sizes[this.kind][1]);
               break;
            // nextInt() % 2 is -1, 0 or 1, so the sprite jitters by at most a pixel on each axis.
            case 2:
               // shake while being hit
               DrawUtil.drawClippedImage(this.battle.canvas.graphics, this.battle.heroPics[this.kind], this.pose * sizes[this.kind][0], 0,
                       this.posX - sizes[this.kind][0] / 2 + this.battle.canvas.random.nextInt() % 2 - 10,
                       this.posY - sizes[this.kind][1] + this.battle.canvas.random.nextInt() % 2 - 75 + 32, sizes[this.kind][0], sizes[this.kind][1]);
         }

         // The number rises one pixel per update as floatTimer grows. The textColors row is 0 for
         // zero, 1 for damage and 2 for healing.
         if (this.floatTimer > 0) {
            byte colorIndex = 0;
            String text;
            if (this.lastDamage == 0) {
               text = "0";
            } else if (this.lastDamage > 0) {
               text = (new StringBuffer()).append("+").append(this.lastDamage).toString();
               colorIndex = 2;
            } else {
               text = (new StringBuffer()).append("-").append(Math.abs(this.lastDamage)).toString();
               colorIndex = 1;
            }

            DrawUtil.drawOutlinedString(this.battle.canvas.graphics, 16777215, GameConfig.textColors[colorIndex][0], text, this.posX - 6 - 13, this.posY - sizes[this.kind][1] - this.floatTimer - 75 + 32, 20);
         }

      }
   }

   public final void drawAura() {
      // The pointer bobs 2 pixels every 4 frames and is anchored BOTTOM|HCENTER (33) above the
      // unit's head.
      this.battle.canvas.graphics.drawImage(this.battle.pointerImg, this.posX - 10, this.posY - sizes[this.kind][1] - 2 * (int) (Math.abs(this.battle.canvas.frameCount / 4L) % 2L) - 75 + 32, 33);
   }
}
