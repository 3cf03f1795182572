/*
 * Runs one turn-based battle between a three-member party and one to three enemies, one frame per
 * call to update(), which renders and then, unless the canvas is waiting on frames, runs
 * updateState() for input and turn logic. The constructor loads images, builds the party from the
 * profile and the enemies from a random count and LevelData, then advanceTurn() picks the first
 * living unit. The state field drives everything: 1 is the command menu, 3 is target choice or an
 * enemy's countdown, 5 follows a chosen attack, 8 is defeat and 9 is victory. menuIndex, target,
 * attackDelay and the text queue are shared between the state logic and render(). updateState()
 * returns 1 to stay on this screen, 2 when the defeat screen is left with key 262144, and 8 once
 * the victory text is dismissed.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Index 0 starts target selection and index 1 ends the turn at once through advanceTurn(). The
     * array length sets the wrap of menuIndex in state 1.
     */
    static final String[] commandLabels = new String[]{"攻击", "防御"};
    /**
     * Holds three x,y pairs, one per party position; createParty() reads entries i*2 and i*2+1.
     */
    static final int[] partySlots = new int[]{54, 182, 28, 156, 28, 198};
    /**
     * Holds one x,y pair, used for a lone enemy and for the first of three.
     */
    static final int[] leftSlots = new int[]{102, 183};
    /**
     * Holds two x,y pairs, used for both enemies of a pair and for the second and third of three.
     */
    static final int[] rightSlots = new int[]{110, 161, 126, 189};
    GameCanvas canvas;
    Monster[] enemies;
    /**
     * Serves both as the highlighted menu row in state 1 and as the index into enemies or team in
     * state 3; setState() resets it to 0.
     */
    int menuIndex = 0;
    Monster[] team;
    /**
     * Unit ids: 0 to 2 index team, 3 and up index enemies at id - 3. Every order built in
     * createEnemies() lists the enemies before the party, so enemies act first in each cycle.
     */
    byte[] turnOrder;
    /**
     * The steps must run in this order, because advanceTurn() reads turnOrder, team and enemies.
     * turnCounter starts at -1 so that the first advance lands on index 0.
     */
    public BattleScreen(GameCanvas canvas) {
        this.targetsTeam = false;
        this.turnCounter = -1;
        this.hitsAll = false;
        this.queue = new Vector();
        this.canvas = canvas;
        this.loadImages();
        this.createParty();
        this.createEnemies();
        this.advanceTurn();
    }

    /**
     * Steps turnCounter around turnOrder and skips units with health 0 or less; the loop ends only
     * on a living unit. For example, with order {3, 0, 1, 2} and counter 3, the next index is (3 +
     * 1) % 4 = 0, so id 3 gives enemies[0]. A party member then gets the command menu. An enemy
     * instead gets a countdown in state 3.
     */
    private void advanceTurn() {
        this.hitsAll = false;
        do {
            this.turnCounter = (this.turnCounter + 1) % this.turnOrder.length;
            if (this.turnOrder[this.turnCounter] < 3) {
                this.current = this.team[this.turnOrder[this.turnCounter]];
            } else {
                this.current = this.enemies[this.turnOrder[this.turnCounter] - 3];
            }
        }
        while (this.current.health <= 0);

        // Party classIds are 0 to 2 and enemy classIds come from enemyKind, which is at least 3,
        // so kind tells the two sides apart.
        if (this.current.kind < 3) {
            this.current.setAction((byte) 0);
            this.setState((byte) 1);
        } else {
            // updateState() counts this down one per frame, so an enemy attacks 20 logic frames
            // after its turn begins.
            this.attackDelay = 20;
            this.setState((byte) 3);
        }
    }

    /**
     * menuIndex is reset for every state. For state 3 the loop picks the first living unit on the
     * opposing side: party members aim at enemies, and enemies aim at the team. For example, if
     * enemies[0] is dead and enemies[1] lives, it stops with menuIndex 1. Nothing in the enemy
     * branch of updateState() changes this choice, so an enemy always hits the lowest-indexed
     * living party member.
     */
    private void setState(byte state) {
        this.menuIndex = 0;
        this.state = state;
        if (this.state == 3) {
            if (this.current.kind < 3) {
                while (true) {
                    this.target = this.enemies[this.menuIndex];
                    if (this.enemies[this.menuIndex].health > 0) {
                        return;
                    }
                    this.menuIndex = (this.menuIndex + 1) % this.enemies.length;
                }
            } else {
                while (true) {
                    this.target = this.team[this.menuIndex];
                    if (this.team[this.menuIndex].health > 0) {
                        return;
                    }
                    this.menuIndex = (this.menuIndex + 1) % this.team.length;
                }
            }
        } else if (this.state == 9) {
            // 胜利结算：迷之心按敌人数量下降
            this.queue.addElement("战 斗 胜 利");
            // The empty string takes one row in the victory box and one 6-frame step of the
            // reveal.
            this.queue.addElement("");
            this.queue.addElement(new StringBuffer().append("迷之心下降").append(this.enemies.length).toString());
            // Example: 3 enemies with funds 2 gives -1, which the next check clamps to 0.
            this.canvas.profile.funds -= this.enemies.length;
            if (this.canvas.profile.funds < 0) {
                this.canvas.profile.funds = 0;
            }
        }
    }

    /**
     * Drops the pointer, hero, background and shadow image references so the images can be
     * collected, then requests a collection.
     */
    public final void releaseResources() {
        this.pointerImg = null;
        if (this.heroPics != null) {
            for (int i = 0; i < this.heroPics.length; i++) {
                this.heroPics[i] = null;
            }
        }
        this.background = null;
        this.shadowImg = null;
        System.gc();
    }

    /**
     * Each frame runs in a fixed order: key handling for the end states, then the damageTick
     * countdown that checks for a win or loss and passes the turn, then player input or the enemy
     * countdown, then update() on every unit not flagged dead.
     */
    private byte updateState() {
        if (this.state == 8) {
            // 游戏失败状态
            if (this.canvas.isKeyPressed(131072, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true)) {
                // Confirm keys call selectLevel(1). 262144 instead drops this screen and returns 2.
                this.canvas.midlet.selectLevel(1);
            } else if (this.canvas.isKeyPressed(262144, true)) {
                this.canvas.battleScreen = null;
                return 2;
            }
        } else if (this.state == 9) {
            // 胜利状态
            if (this.canvas.isKeyPressed(131072, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true)) {
                // A reveal takes 6 frames per queued line, so 3 lines need 18. A press before that
                // jumps the reveal to the end, and a press after it counts the battle and leaves.
                if (this.attackDelay >= this.queue.size() * 6) {
                    this.canvas.profile.battles++;
                    return 8;
                }
                this.attackDelay = this.queue.size() * 6;
            }
        }

        // Once damageTick is positive, it climbs one per frame and resolves at 12, so a value of 1
        // resolves 11 frames later. The win check runs before the loss check, so a moment that
        // empties both sides counts as a victory.
        if (this.damageTick > 0) {
            this.damageTick++;
            if (this.damageTick == 12) {
                this.damageTick = 0;

                // 检查敌人是否全死
                int allDead = 1;
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i].health > 0) {
                        allDead = 0;
                        break;
                    }
                }
                if (allDead == 1) {
                    // 胜利！
                    this.setState((byte) 9);
                    this.canvas.sound.play((byte) 4);
                    // Returning here skips the input and unit updates for this frame.
                    return 1;
                }

                // 检查我方是否全死
                int partyDead = 1;
                for (int i = 0; i < this.team.length; i++) {
                    if (this.team[i].health > 0) {
                        partyDead = 0;
                        break;
                    }
                }
                if (partyDead == 1) {
                    // 失败...
                    this.setState((byte) 8);
                    this.canvas.sound.play((byte) 5);
                    return 1;
                }

                // This is reached only when both sides still have a living unit, so the skip loop
                // in advanceTurn() can stop.
                this.advanceTurn();
            }
        }

        if (this.current.kind < 3) {
            switch (this.state) {
                // Rows wrap both ways. For example, up from row 0 gives (0 - 1 + 2) % 2 = 1.
                case 1:  // 主菜单
                    if (this.canvas.isKeyPressed(1024, true) || this.canvas.isKeyPressed(4, true)) {
                        // 向上
                        this.menuIndex = (this.menuIndex - 1 + commandLabels.length) % commandLabels.length;
                    } else if (this.canvas.isKeyPressed(16384, true) || this.canvas.isKeyPressed(256, true)) {
                        // 向下
                        this.menuIndex = (this.menuIndex + 1) % commandLabels.length;
                    } else if (this.canvas.isKeyPressed(131072, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true)) {
                        // 确认
                        if (this.menuIndex == 0) {
                            // 攻击
                            this.setState((byte) 3);
                            // hitsAll is set after setState, and advanceTurn clears it, so the
                            // all-targets highlight lasts only for this kind-2 unit's turn.
                            if (this.current.kind == 2) {
                                this.hitsAll = true;  // 魔法师：标记全体目标
                            }
                        } else if (this.menuIndex == 1) {
                            // 防御
                            this.advanceTurn();
                        }
                    }
                    break;
                // Targets cycle only through enemies and skip any with health 0 or less. For
                // example, with 3 enemies, menuIndex 0 and enemies[2] dead, the back key tries (0
                // - 1 + 3) % 3 = 2, which is dead, and then settles on 1.
                case 3:  // 选择目标
                    if (this.canvas.isKeyPressed(1024, true) || this.canvas.isKeyPressed(4, true) || this.canvas.isKeyPressed(2048, true) || this.canvas.isKeyPressed(16, true)) {
                        do {
                            this.menuIndex = (this.menuIndex - 1 + this.enemies.length) % this.enemies.length;
                            this.target = this.enemies[this.menuIndex];
                        } while (this.enemies[this.menuIndex].health <= 0);
                    } else if (this.canvas.isKeyPressed(16384, true) || this.canvas.isKeyPressed(256, true) || this.canvas.isKeyPressed(8192, true) || this.canvas.isKeyPressed(64, true)) {
                        do {
                            this.menuIndex = (this.menuIndex + 1) % this.enemies.length;
                            this.target = this.enemies[this.menuIndex];
                        } while (this.enemies[this.menuIndex].health <= 0);
                    } else if (this.canvas.isKeyPressed(131072, true) || this.canvas.isKeyPressed(4096, true) || this.canvas.isKeyPressed(32, true)) {
                        // 确认攻击
                        this.current.setAction((byte) 1);
                        // State 5 has no input case here, so keys are ignored in it. In this
                        // class, only the damageTick countdown above moves the turn on.
                        this.setState((byte) 5);
                    } else if (this.canvas.isKeyPressed(262144, true)) {
                        // 返回菜单
                        this.setState((byte) 1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // AI回合
            if (this.state == 3 && this.attackDelay > 0) {
                // Counts down from the 20 set in advanceTurn(). At zero, the enemy attacks the
                // target that setState(3) chose.
                this.attackDelay--;
                if (this.attackDelay == 0) {
                    this.current.setAction((byte) 1);
                    this.setState((byte) 5);
                }
            }
        }

        // 更新所有存活角色
        for (int i = 0; i < this.team.length; i++) {
            // The dead flag is separate from the health <= 0 test that turn order and targeting
            // use.
            if (!this.team[i].dead) {
                this.team[i].update();
            }
        }
        for (int i = 0; i < this.enemies.length; i++) {
            if (!this.enemies[i].dead) {
                this.enemies[i].update();
            }
        }
        return 1;
    }

    /**
     * Stats come from profile arrays indexed by classId, not by position. With leader 3 the order
     * is 2, 0, 1.
     */
    private void createParty() {
        this.team = new Monster[3];
        for (int i = 0; i < 3; i++) {
            // Rotates the class in each party position: leader 1 gives classes 0, 1, 2 and leader
            // 2 gives 1, 2, 0. Positions come from partySlots in pairs at i*2 and i*2+1.
            int classId = (i + this.canvas.profile.leader - 1) % 3;
            // Member names are read at classId + 1.
            this.team[i] = new Monster(this, classId, GameConfig.memberNames[classId + 1],
                    this.canvas.profile.health[classId], this.canvas.profile.maxHealth[classId],
                    this.canvas.profile.attack[classId],
                    this.canvas.profile.battleAttack[classId], this.canvas.profile.battleDefense[classId],
                    partySlots[i * 2], partySlots[i * 2 + 1]);
        }
    }

    private void createEnemies() {
        // enemyCount is 1 to 5: 1 or 2 give one enemy, 3 or 4 give two, 5 gives three. The first
        // battle (stage 0, round 1) forces 2, so exactly one enemy.
        int enemyCount = Math.abs(this.canvas.random.nextInt()) % 5 + 1;
        if (this.canvas.profile.stage == 0 && this.canvas.profile.round == 1) {
            enemyCount = 2;
        }

        int classId;
        if (enemyCount <= 2) {
            // Each turnOrder holds every enemy id and then the three party ids, so its length is
            // always the enemy count plus 3.
            this.turnOrder = new byte[]{3, 0, 1, 2};
            this.enemies = new Monster[1];
            // enemyKind must be at least 3, since it indexes LevelData tables at enemyKind - 3.
            // Spawn column 0 fills both positions that take health and maxHealth in createParty, so
            // enemies start at full health.
            classId = this.canvas.enemyKind;
            // A lone enemy stands at leftSlots.
            this.enemies[0] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], leftSlots[0], leftSlots[1]);
        } else if (enemyCount <= 4) {
            this.turnOrder = new byte[]{3, 4, 0, 1, 2};
            this.enemies = new Monster[2];
            classId = this.canvas.enemyKind;
            this.enemies[0] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], rightSlots[0], rightSlots[1]);
            // nextInt() % 4 lies in -3..3. Below -1 means -3 or -2, about a 1 in 4 chance of
            // swapping to the other kind (enemyKind 3 gives 4, anything else gives 3).
            if (this.canvas.random.nextInt() % 4 < -1) {
                classId = (this.canvas.enemyKind == 3) ? 4 : 3;
            }
            this.enemies[1] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], rightSlots[2], rightSlots[3]);
        } else {
            this.turnOrder = new byte[]{3, 4, 5, 0, 1, 2};
            this.enemies = new Monster[3];
            classId = this.canvas.enemyKind;
            this.enemies[0] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], leftSlots[0], leftSlots[1]);
            // The second of three uses the same roll as in the two-enemy case, and a hit leaves
            // classId switched for the third.
            if (this.canvas.random.nextInt() % 4 < -1) {
                classId = (this.canvas.enemyKind == 3) ? 4 : 3;
            }
            this.enemies[1] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], rightSlots[0], rightSlots[1]);
            // Below 1 covers 0, -1, -2 and -3, about 5 chances in 8. classId still holds the
            // second enemy's kind, so the third is the other kind if either the second swapped or
            // this roll hits, about 23 chances in 32.
            if (this.canvas.random.nextInt() % 4 < 1) {
                classId = (this.canvas.enemyKind == 3) ? 4 : 3;
            }
            this.enemies[2] = new Monster(this, classId, LevelData.monsterNames[classId - 3],
                    LevelData.spawnTable[classId - 3][0], LevelData.spawnTable[classId - 3][0],
                    LevelData.spawnTable[classId - 3][1], LevelData.spawnTable[classId - 3][2],
                    LevelData.spawnTable[classId - 3][3], rightSlots[2], rightSlots[3]);
        }
    }

    /**
     * If any load throws, the fields after it stay unset. The heroPics array is created, but its
     * slots are left null here.
     */
    private void loadImages() {
        try {
            this.background = Image.createImage("/res/battlebg1.png");
            this.pointerImg = Image.createImage("/res/button.png");
            this.effectImg = Image.createImage("/res/sword_flash.png");
            this.shadowImg = Image.createImage("/res/shadow.png");
            this.heroPics = new Image[5];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drawing order: black fill and background, units from lowest to highest posY, the sword
     * flash, the status band, then the overlay for the current state. Defeat (state 8) skips the
     * battlefield and draws only its own screen.
     */
    private void render() {
        if (this.state != 8) {
            this.drawBackground();

            // Sort all units by Y for proper depth rendering
            Monster[] allUnits = new Monster[this.team.length + this.enemies.length];
            for (int i = 0; i < this.team.length; i++) {
                allUnits[i] = this.team[i];
            }
            for (int i = 0; i < this.enemies.length; i++) {
                allUnits[this.team.length + i] = this.enemies[i];
            }

            // Bubble sort by Y position (ascending - lower Y drawn first)
            for (int i = 0; i < allUnits.length - 1; i++) {
                for (int j = i + 1; j < allUnits.length; j++) {
                    // The pair swaps whenever a later unit has a smaller posY, so after pass i the
                    // slot i holds the smallest remaining posY.
                    if (allUnits[j].posY < allUnits[i].posY) {
                        Monster temp = allUnits[i];
                        allUnits[i] = allUnits[j];
                        allUnits[j] = temp;
                    }
                }
            }

            for (int i = 0; i < allUnits.length; i++) {
                allUnits[i].draw();
            }

            // 剑气闪光效果
            if (this.flashTick > 0) {
                DrawUtil.drawClippedImage(this.canvas.graphics, this.effectImg,
                        (this.flashTick - 1) / 4 * 37, 0, this.strikeX, this.strikeY, 37, 25);
                this.flashTick++;
                if (this.flashTick == 13) {
                    this.flashTick = 0;
                }
            }

            this.drawStatus();
        }

        switch (this.state) {
            case 1:  // 主菜单
                this.current.drawAura();
                // Draw menu (non-selected items first)
                for (int i = commandLabels.length - 1; i >= 0; i--) {
                    if (i != this.menuIndex) {
                        this.canvas.drawBox(this.canvas.graphics,
                                68 + i * 10 - 39, 60 + i * 20 - 18, 78, 36, GameConfig.boxColors[0]);
                        this.canvas.graphics.setColor(0x111111);
                        this.canvas.graphics.drawString(commandLabels[i],
                                68 + i * 10, 60 + i * 20 - GameConfig.fontHeight / 2, 17);
                    }
                }
                // Draw selected item
                this.canvas.drawBox(this.canvas.graphics,
                        68 + this.menuIndex * 10 - 39, 60 + this.menuIndex * 20 - 18,
                        78, 36, GameConfig.boxColors[1]);
                this.canvas.graphics.setColor(0xec6d10);
                this.canvas.graphics.drawString(commandLabels[this.menuIndex],
                        68 + this.menuIndex * 10, 60 + this.menuIndex * 20 - GameConfig.fontHeight / 2, 17);
                // Draw cursor
                this.canvas.graphics.drawImage(this.canvas.cursorImage,
                        68 + this.menuIndex * 10 - 39 - this.canvas.cursorImage.getWidth() -
                                (int) (this.canvas.frameCount / 3L) % 2 * 2,
                        60 + this.menuIndex * 20 - this.canvas.cursorImage.getHeight() / 2, 20);
                break;
            case 3:  // 选择目标
                // When hitsAll is set, every living unit on one side is highlighted; targetsTeam
                // chooses which side. Otherwise only target is highlighted.
                if (this.hitsAll) {
                    // 显示所有存活目标
                    if (this.targetsTeam) {
                        for (int i = 0; i < this.team.length; i++) {
                            if (this.team[i].health > 0) {
                                this.team[i].drawAura();
                            }
                        }
                    } else {
                        for (int i = 0; i < this.enemies.length; i++) {
                            if (this.enemies[i].health > 0) {
                                this.enemies[i].drawAura();
                            }
                        }
                    }
                } else {
                    this.target.drawAura();
                }
                break;
            case 8:  // 游戏失败
                this.canvas.graphics.setColor(0x000000);
                this.canvas.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                this.canvas.graphics.setColor(0xffffff);
                // Anchor 33 is HCENTER|BOTTOM and anchor 17 is HCENTER|TOP, so the title sits just
                // above the centre line and the question just below it.
                this.canvas.graphics.drawString("游 戏 失 败", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 33);
                this.canvas.graphics.drawString("要否原地复活", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 + 20, 17);
                // Anchor 36 (LEFT|BOTTOM) and anchor 40 (RIGHT|BOTTOM) pin the two answers to the
                // bottom corners.
                this.canvas.graphics.drawString("是", 0, GameConfig.screenHeight, 36);
                this.canvas.graphics.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                break;
            case 9:  // 胜利
                int boxWidth = GameConfig.screenWidth - 20;
                // The box grows by fontHeight + 4 per queued line, on top of both margins.
                int boxHeight = GameConfig.margins[0] + GameConfig.margins[1] +
                        this.queue.size() * (GameConfig.fontHeight + 4);
                // Subtraction binds tighter than a shift, so this is (screenHeight - boxHeight) /
                // 4, which places the box a quarter of the way down the free space. The x on the
                // next lines is centred the same way with >> 1.
                int boxY = GameConfig.screenHeight - boxHeight >> 2;
                this.canvas.graphics.setColor(255, 239, 134);
                this.canvas.graphics.fillRect(GameConfig.screenWidth - boxWidth >> 1, boxY, boxWidth, boxHeight);
                this.canvas.graphics.setColor(0x000000);
                this.canvas.graphics.drawRect(GameConfig.screenWidth - boxWidth >> 1, boxY, boxWidth, boxHeight);
                // attackDelay doubles as the reveal clock here. It gains one per drawn frame up to
                // 6 per line, and each full 6 shows one more line.
                this.attackDelay++;
                if (this.attackDelay > this.queue.size() * 6) {
                    this.attackDelay = this.queue.size() * 6;
                }
                this.canvas.graphics.setColor(0x111111);
                for (int i = 0; i < this.attackDelay / 6; i++) {
                    this.canvas.graphics.drawString((String) this.queue.elementAt(i),
                            GameConfig.screenWidth >> 1,
                            boxY + GameConfig.margins[0] + 2 + i * (GameConfig.fontHeight + 4), 17);
                }
                break;
        }
    }

    private void drawBackground() {
        this.canvas.graphics.setColor(0x000000);
        this.canvas.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Anchor 36 (LEFT|BOTTOM) aligns the image's bottom edge with the screen's bottom edge.
        this.canvas.graphics.drawImage(this.background, 0, GameConfig.screenHeight, 36);
    }

    /**
     * Fills a 35-pixel band with the acting unit's stats: labels at the left with anchor 20,
     * values at the right edge with anchor 24.
     */
    private void drawStatus() {
        this.canvas.graphics.setColor(255, 239, 134);
        this.canvas.graphics.fillRect(0, 0, GameConfig.screenWidth, 35);
        this.canvas.graphics.setColor(0x111111);
        this.canvas.graphics.drawString(this.current.name, 10, 1, 20);
        this.canvas.graphics.drawString(new StringBuffer().append("攻击 ").append(this.current.attack).toString(), GameConfig.screenWidth - 1, 1, 24);
        this.canvas.graphics.drawString(new StringBuffer().append("生命 ").append(this.current.health).append("/").
                append(this.current.maxHealth).toString(), 10, 16, 20);
        this.canvas.graphics.drawString(new StringBuffer().append("防御 ").append(this.current.defense).toString(), GameConfig.screenWidth - 1, 16, 24);
    }

    public final byte update() {
        // Track 7 is restarted whenever it stops, except in the defeat and victory states.
        if (this.canvas.profile.musicOn && this.state != 8 && this.state != 9) {
            if (!this.canvas.sound.isPlaying((byte) 7)) {
                this.canvas.sound.play((byte) 7);
            }
        }
        this.render();
        // Rendering continues while waitFrames is positive, but the battle logic is paused.
        if (this.canvas.waitFrames > 0) {
            return 1;
        }
        return this.updateState();
    }

    Monster current;
    int state;
    /**
     * Counts up from any positive value to 12; at 12, updateState() checks the outcome and passes
     * the turn.
     */
    byte damageTick;
    int turnCounter;
    Image background;
    /**
     * Any positive value plays the three-frame flash that render() advances.
     */
    byte flashTick;
    Image shadowImg;
    Image effectImg;
    Image pointerImg;
    Monster target;
    /**
     * Used in two ways: as the enemy attack countdown in state 3, and as the line-reveal clock in
     * state 9.
     */
    int attackDelay;
    /**
     * Position where the flash image is drawn.
     */
    int strikeX;
    int strikeY;
    boolean hitsAll;
    Image[] heroPics;
    boolean targetsTeam;
    /**
     * Holds the text lines of the victory box, filled by setState(9).
     */
    Vector queue;
}
