/*
 * Runs one map screen of a turn-based maze game. Each frame, update() draws the map, units, bars,
 * menus and story text, then hands the keys to one layer through handleInput: result screen,
 * pause, message, story, menu, or map. On player turns the cursor opens unit or system menus,
 * floodReach marks where a unit can go, findPath gives its walk, and battles start on a chosen
 * enemy. Monster turns run the same phases 10 to 13 automatically in updateUnitAction. phase, the
 * menu flags, activeUnit, the reachable grid and the game profile are shared by all these methods,
 * so the order of setPhase calls against the loaders matters. update() returns 1 to stay here; 2,
 * and 10 after a battle is started, go back to the caller.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MazeScreen
{

    /**
     * Owning canvas that supplies graphics, key polling, the profile, sound, messages and battles.
     */
    GameCanvas game;
    Image sceneBackground;
    Image mapBackground;
    Image directImage;
    Image maskImage;
    /**
     * Five slots. Slots 0-2 are indexed by leader - 1, and slots 3 and 4 are filled by loadImages.
     */
    Image[] charMoveImages;
    Image[] enemyMoveImages;
    Image buttonImage;
    Image portraitImage;
    Image gameOverImage;
    /**
     * Map cursor. Its tileX/tileY and pixelX/pixelY pick a cell, and targetX and targetY both -1
     * mean it is not moving.
     */
    Cursor camera;
    /**
     * {column, row} of the active unit before its walk. Action 8 and the back key put the unit
     * back here.
     */
    int selectedCell[];
    /**
     * {column, row} the unit walks to in phase 12. Standing on it ends the walk.
     */
    int targetCell[];
    /**
     * Cells as short[]{row, column}, with the start first and the target last, as built by
     * findPath.
     */
    Vector path;
    /**
     * Counts the path cells handed to the walking unit so far. It is capped at path.size().
     */
    int pathIndex;
    /**
     * Tile ids indexed [row][column]. The ids are 1-based into the stage's tile sheet.
     */
    int tileMap[][];
    int mapRows;
    int mapCols;
    /**
     * Same [row][column] shape as tileMap. It holds moves left after floodReach, or 1 for cells
     * inside attack range. 0 means unmarked.
     */
    byte reachable[][];
    /**
     * Unit now acting. setPhase(9) sets it to null.
     */
    Unit activeUnit;
    /**
     * Built with a single slot, allies[0], which is the current leader.
     */
    Unit allies[];
    Unit enemies[];
    /**
     * Receiving side of the last battle started: the chosen enemy on a player turn, or the
     * attacked ally on a monster turn.
     */
    Unit defender;
    /**
     * Scroll offset in pixels: column c is drawn at c * 32 - cameraX. cameraY goes down to
     * -topBarHeight, so row 0 can sit just under the top bar.
     */
    int cameraX;
    int cameraY;
    int topBarHeight;
    /**
     * Two text lines plus padding, but never below 63. The panel fill starts 24 pixels below
     * screenHeight - bottomPanelHeight.
     */
    int bottomPanelHeight;
    int viewHeight;
    /**
     * The values used are 7 to 15. 9 is the result screen, 10 browsing, 11 choosing a move cell,
     * 12 walking or the post-move menu, and 13 choosing an attack target. Phase 8 draws a black
     * screen with a centred message.
     */
    int phase;
    /**
     * Story row being shown. [2] is its portrait index, [3] indexes storyLines, and [4] is the
     * next row; [0] equal to 1 lets the end of the row follow [4].
     */
    int[] chapterRow;
    int chapterRows[][];
    /**
     * While true, handleInput drives the enemies through updateUnitAction and ignores the cursor
     * keys.
     */
    boolean monsterTurn;
    boolean soundSettingOpen;
    /**
     * Scripted cursor destinations as {row, column}. A new one is started each time the cursor is
     * idle, until autoMoveIndex reaches the end.
     */
    int autoMoves[][];
    int autoMoveIndex;
    boolean paused;
    /**
     * Texts picked by element [0] of each menu item.
     */
    String menuLabels[];
    /**
     * Each entry is byte[]{label index, action code}, and handleInput switches on the action code.
     */
    Vector menuItems;
    boolean menuOpen;
    int[] pendingRow;
    /**
     * Typewriter state. lineOffset is the first wrapped line of the current two-line page,
     * lineIndex (0 or 1) is the line being revealed, and charIndex is its last shown character.
     */
    byte charIndex;
    byte lineIndex;
    byte lineOffset;
    /**
     * Frames left before an automatic message hides. While it is positive, update reads no keys.
     */
    byte messageTimer;
    /**
     * Rows of three texts for the result screen, picked by rewardIndex. Row 0 is empty.
     */
    String rewardInfo[][];
    byte rewardIndex;
    /**
     * Every text line of the loaded chapter. Rows point into it through element [3].
     */
    Vector storyLines;
    Vector wrappedLines;
    String currentText;
    /**
     * Becomes true once the current page is fully shown. The next story key then turns the page or
     * follows the row.
     */
    boolean textRevealed;
    /**
     * While true, story text is drawn and story keys are read before any menu or map input.
     */
    boolean storyActive;
    /**
     * Row to load on the next update. 0 means no row is waiting.
     */
    int nextRow;
    int rowIndex;
    /**
     * Last chapter passed to loadChapter. It decides what follows when the chapter's rows run out.
     */
    int chapterId;
    /**
     * Set for each menu kind from the width of a sample string plus the side padding.
     */
    int menuWidth;
    /**
     * Set when chapter 10 is loaded at the final exit. Together with storyActive it changes the
     * top bar text and draws the scene image.
     */
    boolean exitReached;
    /**
     * Highlighted menu item. setPhase resets it to 0.
     */
    int menuIndex;
/**
 * Loads /res/char<n>.png, or clears the portrait for index 0. If the load fails, the previous
 * portrait stays.
 */
private void loadPortrait(int portraitIndex)
    {
        if(portraitIndex == 0)
        {
            portraitImage = null;
            return;
        }
        try
        {
            portraitImage = Image.createImage((new StringBuffer()).append("/res/char").append(portraitIndex).append(".png").toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
/**
 * Switches the leader to the next of the three characters and reloads its walking sheet.
 */
private void advanceCharacter()
    {
        // The old sheet is released and collected before the new one loads, so the two are not
        // held at once.
        charMoveImages[game.profile.leader - 1] = null;
        System.gc();
        // Cycles leader 1 → 2 → 3 → 1 (3 % 3 + 1 = 1).
        game.profile.leader = (byte)(game.profile.leader % 3 + 1);
        // allies[0] is changed in place, so its position stays. memberNames is indexed by
        // leader itself, while charStats and kind use leader - 1.
        allies[0].kind = game.profile.leader - 1;
        allies[0].label = GameConfig.memberNames[game.profile.leader];
        allies[0].moveSpeed = GameConfig.charStats[game.profile.leader - 1][3];
        try
        {
            charMoveImages[game.profile.leader - 1] = Image.createImage((new StringBuffer()).append("/res/charmov").append(game.profile.leader).append(".png").toString());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

/**
 * Scrolls so the 32-pixel cell at the given pixels is centred, then clamps to the map edges. For
 * example, with screenWidth 240 and x 64, 64 - 104 = -40 is clamped to 0. Vertically the offset
 * also subtracts topBarHeight, so the cell is centred in the area below the bar.
 */
public void centerCamera(int centerPixelX, int centerPixelY)
    {
        cameraX = centerPixelX - (GameConfig.screenWidth - 32) / 2;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraX + GameConfig.screenWidth > mapCols * 32)
            cameraX = mapCols * 32 - GameConfig.screenWidth;
        cameraY = centerPixelY - (viewHeight - 32) / 2 - topBarHeight;
        // -topBarHeight is the top limit, and with it row 0 is drawn at y = topBarHeight.
        if(cameraY < -topBarHeight)
            cameraY = -topBarHeight;
        if(cameraY + viewHeight > mapRows * 32 - topBarHeight)
            cameraY = mapRows * 32 - viewHeight - topBarHeight;
    }
/**
 * Prepares pendingRow for display. It swaps the portrait only when the index differs from the row
 * shown before, then fetches and wraps the text and restarts the typewriter.
 */
private void loadChapterText()
    {
        if(chapterRow[2] != pendingRow[2])
            loadPortrait(pendingRow[2]);
        currentText = (String)storyLines.elementAt(pendingRow[3]);
        // Commas become full-width commas before wrapping, so wrapText's break set sees no ASCII
        // comma and breaks at spaces and colons.
        currentText = DrawUtil.replace(currentText, ",", "\uFF0C");
        // This width equals buttonX in drawStoryText minus the left padding where text starts, so
        // wrapped lines end where the button is drawn.
        wrappedLines = DrawUtil.wrapText(currentText, GameConfig.font, 27 + GameConfig.screenWidth - GameConfig.textPadding[2] - GameConfig.textPadding[3] - 9 - 50, " ,:");
        lineOffset = lineIndex = charIndex = 0;
        textRevealed = false;
        // rowIndex and chapterRow now point at the shown row. The next portrait check and the
        // story key handling read them.
        rowIndex = nextRow;
        chapterRow = ChapterData.rows[rowIndex];
        // nextRow 0 means no row is waiting. update() loads a row only while it is
        // non-zero, so row 0 is never shown this way.
        nextRow = 0;
    }

private void enterStage(int stage)
    {
        // profile.stage holds the 0-based stage index. portalTable[stage] gives the leader's start
        // values in [0] and [1] and the exit cell in [2] and [3].
        game.profile.stage = stage;
        game.profile.leaderX = LevelData.portalTable[game.profile.stage][0];
        game.profile.leaderY = LevelData.portalTable[game.profile.stage][1];
        rewardIndex = 0;
        // This must follow the profile updates, because loadStageData reads stage, leaderX and
        // leaderY.
        loadStageData();
    }

/**
 * Ends the current unit's action and picks what acts next. During a monster turn it hands control
 * to the next enemy that can still act. Once none is left, the player's round begins. It always
 * ends in phase 10.
 */
public void startPlayerTurn()
    {
        // The unit that just acted loses its action, and the cursor is placed on its cell.
        if(activeUnit != null)
        {
            activeUnit.animated = false;
            camera.pixelX = activeUnit.pixelX;
            camera.pixelY = activeUnit.pixelY;
            camera.tileX = activeUnit.tileX;
            camera.tileY = activeUnit.tileY;
        }
        if(monsterTurn)
        {
            // true here means no visible enemy still has its action. If one has, it becomes
            // activeUnit and the monster turn goes on.
            boolean hasAnimating = true;
            for(int i = 0; i < enemies.length; i++)
                if(enemies[i].visible && enemies[i].animated)
                {
                    activeUnit = enemies[i];
                    hasAnimating = false;
                    break;
                }

            if(hasAnimating)
            {
                // All units get their action back, round counts the new round, and the cursor
                // moves to the first visible ally.
                activateUnits();
                monsterTurn = false;
                game.profile.round++;
                for(int j = 0; j < allies.length; j++)
                {
                    if(!allies[j].visible)
                        continue;
                    camera.tileX = allies[j].tileX;
                    camera.tileY = allies[j].tileY;
                    camera.pixelX = allies[j].pixelX;
                    camera.pixelY = allies[j].pixelY;
                    centerCamera(camera.pixelX, camera.pixelY);
                    break;
                }

                game.messageVisible = true;
                messageTimer = 20;
                game.message = (new StringBuffer()).append("\u7B2C").append(game.profile.round).append("\u56DE\u5408\uFF0C\u6211\u65B9\u884C\u52A8").toString();
            }
        }
        // On a player turn this leaves the player browsing. On a monster turn updateUnitAction
        // then moves the cursor to the chosen enemy.
        setPhase((byte)10);
    }

/**
 * Changes phase and resets menuIndex. Entering 9 also frees the map images, forgets activeUnit and
 * defender, loads the result image and applies the stage reward to the profile's health.
 */
private void setPhase(byte newPhase)
    {
        menuIndex = 0;
        phase = newPhase;
        if(phase == 9)
        {
            clearImages();
            defender = null;
            activeUnit = null;
            // If the result image fails to load, the error is ignored and gameOverImage keeps its
            // previous value.
            try
            {
                gameOverImage = Image.createImage("/res/getover.png");
            }
            catch(Exception ex) { }
            // On stage 0, every health is set to maxHealth and reward row 1 is shown.
            if(game.profile.stage == 0)
            {
                rewardIndex = 1;
                for(int i = 0; i < 3; i++)
                    game.profile.health[i] = game.profile.maxHealth[i];

                return;
            }
            // Later stages give the reward only if the leader's health is full. Then every health
            // gains 10, capped at maxHealth, so 85 with maxHealth 90 becomes 90.
            if(game.profile.health[game.profile.leader - 1] != game.profile.maxHealth[game.profile.leader - 1])
                return;

            rewardIndex = 2;
            int j = 0;
            do
            {
                if(j >= 3)
                    break;
                game.profile.health[j] += 10;
                if(game.profile.health[j] > game.profile.maxHealth[j])
                    game.profile.health[j] = game.profile.maxHealth[j];
                j++;
            } while(true);
        }
    }

/**
 * Returns the visible unit on the cell, checking allies first. Units with visible false are
 * skipped.
 */
private Unit findUnitAt(int cellX, int cellY)
    {
        for(int i = 0; i < allies.length; i++)
            if(allies[i].visible && allies[i].tileX == cellX && allies[i].tileY == cellY)
                return allies[i];

        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].visible && enemies[i].tileX == cellX && enemies[i].tileY == cellY)
                return enemies[i];

        return null;
    }

/**
 * True when a visible unit other than activeUnit stands on the cell. The active unit's own cell
 * counts as free, so staying in place is a valid move. activeUnit must be non-null.
 */
private boolean isCellOccupied(int cellX, int cellY)
    {
        if(activeUnit.tileX == cellX && activeUnit.tileY == cellY)
            return false;
        for(int i = 0; i < allies.length; i++)
            if(allies[i].visible && allies[i].tileX == cellX && allies[i].tileY == cellY)
                return true;

        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].visible && enemies[i].tileX == cellX && enemies[i].tileY == cellY)
                return true;

        return false;
    }

/**
 * Sets every cell of reachable to 0 before a new move or range marking.
 */
private void clearReachable()
    {
        for(int i = 0; i < mapCols; i++)
            for(int j = 0; j < mapRows; j++)
                reachable[j][i] = 0;

    }

/**
 * Public wrapper around clearImages.
 */
public void releaseImages()
    {
        clearImages();
    }

    // Spreads the remaining movement points over the grid; excludeDir is the side the step came from.
private void floodReach(byte reachGrid[][], int cellY, int cellX, int remainingMoves, int excludeDir)
    {
        // A cell is rewritten only when it is reached with more points than it holds, which both
        // stops repeat visits and keeps the best value. excludeDir 2 skips left, 3 right, 0 up and
        // 1 down, and each step passes the code of the side it came from. For example, moveSpeed 3
        // on cost-1 tiles gives 3 at the start, 2 and 1 outward; cells reached with 0 stay
        // unmarked since 0 > 0 fails. Unit positions are not consulted.
        if(remainingMoves > reachGrid[cellY][cellX])
        {
            reachGrid[cellY][cellX] = (byte)remainingMoves;
            if(excludeDir != 2)
            {
                // Off-map cells cost 100, so nextMoves turns negative and no index outside the
                // grid is used while moves stay below 100.
                int nextMoves = remainingMoves - tileCost(cellY, cellX - 1);
                if(nextMoves >= 0)
                    floodReach(reachGrid, cellY, cellX - 1, nextMoves, 3);
            }
            if(excludeDir != 3)
            {
                int nextMoves = remainingMoves - tileCost(cellY, cellX + 1);
                if(nextMoves >= 0)
                    floodReach(reachGrid, cellY, cellX + 1, nextMoves, 2);
            }
            if(excludeDir != 0)
            {
                int nextMoves = remainingMoves - tileCost(cellY - 1, cellX);
                if(nextMoves >= 0)
                    floodReach(reachGrid, cellY - 1, cellX, nextMoves, 1);
            }
            if(excludeDir != 1)
            {
                int nextMoves = remainingMoves - tileCost(cellY + 1, cellX);
                if(nextMoves >= 0)
                    floodReach(reachGrid, cellY + 1, cellX, nextMoves, 0);
            }
        }
    }
    // Walks back from the target cell towards the highest reach value until the start is met.
private Vector findPath(int endX, int endY, int curX, int curY)
    {
        // Callers pass the start as (endX, endY) and the target as (curX, curY), each as (row,
        // column), so X is the row here and left means column - 1. The recursion goes from the
        // target toward the start, and each return appends its cell, so the Vector lists the start
        // first and the target last.
        Vector result = null;
        short curCell[] = {
            (short)curX, (short)curY
        };
        // This is the end of the recursion, reached at the start cell. The target must be marked
        // in reachable for the walk to get here.
        if(endX == curX && endY == curY)
        {
            result = new Vector();
            result.addElement(curCell);
            return result;
        }
        // Neighbours off the grid count as 0. Every marked cell except the start has a neighbour
        // holding more, the one it was reached from, so the highest neighbour rises step by step
        // to the start. For example, 1 → 2 → 3 for a target two steps from a start of 3. On ties
        // the order is left, right, up, down.
        int reachLeft = 0;
        int reachRight = 0;
        int reachUp = 0;
        int reachDown = 0;
        if(curY > 0)
            reachLeft = reachable[curX][curY - 1];
        if(curY < mapCols - 1)
            reachRight = reachable[curX][curY + 1];
        if(curX > 0)
            reachUp = reachable[curX - 1][curY];
        if(curX < mapRows - 1)
            reachDown = reachable[curX + 1][curY];
        int maxReach = Math.max(Math.max(reachLeft, reachRight), Math.max(reachUp, reachDown));
        if(maxReach == reachLeft)
            result = findPath(endX, endY, curX, curY - 1);
        else
        if(maxReach == reachRight)
            result = findPath(endX, endY, curX, curY + 1);
        else
        if(maxReach == reachUp)
            result = findPath(endX, endY, curX - 1, curY);
        else
        if(maxReach == reachDown)
            result = findPath(endX, endY, curX + 1, curY);
        result.addElement(curCell);
        return result;
    }

/**
 * Sets animated on every unit. The code reads animated as "may still act this turn".
 */
private void activateUnits()
    {
        for(int i = 0; i < enemies.length; i++)
            enemies[i].animated = true;

        for(int i = 0; i < allies.length; i++)
            allies[i].animated = true;

    }
/**
 * Ends the story: it drops the text, the portrait and the button image and empties the chapter
 * data held here.
 */
private void clearStory()
    {
        storyActive = false;
        wrappedLines.removeAllElements();
        buttonImage = null;
        portraitImage = null;
        chapterRows = null;
        storyLines.removeAllElements();
        System.gc();
    }
/**
 * Drops the map and unit sheets so they can be collected. loadImages and ensureCharacterLoaded
 * load them again.
 */
private void clearImages()
    {
        maskImage = null;
        mapBackground = null;
        directImage = null;
        if(charMoveImages != null)
        {
            for(int i = 0; i < charMoveImages.length; i++)
                charMoveImages[i] = null;

        }
        if(enemyMoveImages != null)
        {
            for(int i = 0; i < enemyMoveImages.length; i++)
                enemyMoveImages[i] = null;

        }
        System.gc();
    }
/**
 * Reads the keys for one frame. The layers are tried in order: result screen, pause, message,
 * story, menu, then map. The first active layer takes the frame, so an open message or story
 * blocks the menu and map beneath it. It returns 1 to stay, 2 to leave, and 10 after a battle has
 * been started.
 */
private byte handleInput()
    {
        if(phase == 9)
        {
            // On the result screen, a confirm key on stage 3 returns 2. On other stages it resets
            // the per-stage counters and starts the next stage.
            if(game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true))
            {
                if(game.profile.stage == 3)
                    return 2;
                game.profile.battles = 0;
                game.profile.wins = 0;
                game.profile.round = 1;
                game.profile.rank = 0;
                game.profile.playTime = 0;
                game.profile.explores = 0;
                // enterStage runs while phase is still 9, so ensureCharacterLoaded rebuilds
                // allies[0] at the new start. loadImages then restores the sheets that setPhase(9)
                // dropped, and only after that does setPhase(10) leave the result screen.
                enterStage(game.profile.stage + 1);
                loadImages();
                setPhase((byte)10);
            }
            return 1;
        }
        if(paused)
        {
            if(game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true))
                setPaused(false);
            return 1;
        }
        if(game.messageVisible)
        {
            // The system menu's action 5 is its last item, so a message raised while the last item
            // is highlighted is read as that confirmation. Confirm returns 2, and back closes both
            // the message and the menu. Other messages close on confirm.
            if(menuIndex == menuItems.size() - 1)
            {
                if(game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true))
                {
                    game.messageVisible = false;
                    game.setSoftKeys("", "");
                    return 2;
                }
                if(game.isKeyPressed(0x40000, true))
                {
                    game.messageVisible = false;
                    game.setSoftKeys("", "");
                    menuOpen = false;
                }
            } else
            if(game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true))
            {
                game.messageVisible = false;
                game.setSoftKeys("", "");
            }
            return 1;
        }
        if(storyActive)
        {
            // The confirm, back and down keys all advance the story.
            if(game.isKeyPressed(0x40000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true) || game.isKeyPressed(16384, true) || game.isKeyPressed(256, true))
            {
                if(textRevealed)
                {
                    textRevealed = false;
                    if(lineOffset + lineIndex + 1 < wrappedLines.size())
                    {
                        lineOffset += 2;
                        lineIndex = 0;
                        charIndex = 0;
                    } else
                    if(chapterRow[0] == 1)
                    {
                        // A non-zero nextRow is loaded by update() on the next frame. When it is 0
                        // the chapter ends. Odd chapters 3-9, played at the first turn end, go on
                        // into the monster turn; even chapters 4-10, played at the exit, open the
                        // result screen.
                        nextRow = chapterRow[4];
                        if(chapterRow[0] == 1)
                        {
                            nextRow = chapterRow[4];
                            if(nextRow == 0)
                                if(chapterId == 3 || chapterId == 5 || chapterId == 7 || chapterId == 9)
                                {
                                    clearStory();
                                    monsterTurn = true;
                                    game.messageVisible = true;
                                    messageTimer = 20;
                                    game.message = "\u8F6C\u5165\u602A\u7269\u884C\u52A8";
                                    startPlayerTurn();
                                    activateUnits();
                                    setPhase((byte)10);
                                    menuOpen = false;
                                } else
                                if(chapterId == 4 || chapterId == 6 || chapterId == 8 || chapterId == 10)
                                {
                                    clearStory();
                                    setPhase((byte)9);
                                }
                        }
                    }
                } else
                {
                    // A key pressed while text is still appearing shows the whole page at once.
                    // For example, with 3 lines at offset 2, min(1, 3 - 2 - 1) = 0 keeps the page
                    // to its single line.
                    lineIndex = 1;
                    lineIndex = lineIndex <= wrappedLines.size() - lineOffset - 1 ? lineIndex : (byte)(wrappedLines.size() - lineOffset - 1);
                    charIndex = 0;
                    textRevealed = true;
                }
            }
            return 1;
        }
        if(menuOpen)
        {
            // While the sound dialog is open, left or right toggles music and back closes it.
            // Confirm falls through to the block below, which also closes it.
            if(soundSettingOpen)
            {
                if(game.isKeyPressed(0x40000, true))
                {
                    soundSettingOpen = false;
                    game.setSoftKeys("", "");
                } else
                if(game.isKeyPressed(2048, true) || game.isKeyPressed(16, true) || game.isKeyPressed(8192, true) || game.isKeyPressed(64, true))
                {
                    game.profile.musicOn = !game.profile.musicOn;
                    if(game.profile.musicOn)
                        game.sound.play((byte)1);
                    else
                        game.sound.stop();
                }
            }
            if(game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true))
            {
                if(game.messageVisible)
                {
                    game.messageVisible = false;
                } else
                if(soundSettingOpen)
                {
                    soundSettingOpen = false;
                    game.setSoftKeys("", "");
                } else
                {
                    // Element [1] of the highlighted item is its action code.
                    switch(((byte[])menuItems.elementAt(menuIndex))[1])
                    {
                    case 0: // '\0'
                        // Action 0 marks the reachable cells around the unit and moves to phase 11
                        // to choose a destination.
                        clearReachable();
                        floodReach(reachable, activeUnit.tileY, activeUnit.tileX, activeUnit.moveSpeed, -1);
                        setPhase((byte)11);
                        menuOpen = false;
                        break;

                    case 1: // '\001'
                        // For action 1, range is the Manhattan attack range, and the cursor
                        // jumps to the first enemy in range. Without one, the unit simply ends its
                        // action.
                        boolean enemyInRange = false;
                        for(int i = 0; i < enemies.length; i++)
                        {
                            if(!enemies[i].visible || Math.abs(activeUnit.tileX - enemies[i].tileX) + Math.abs(activeUnit.tileY - enemies[i].tileY) > activeUnit.range)
                                continue;
                            enemyInRange = true;
                            camera.setTarget(enemies[i].tileY, enemies[i].tileX);
                            break;
                        }

                        if(enemyInRange)
                        {
                            clearReachable();
                            // Cells at distances 1 to range are marked 1. The unit's own cell
                            // stays 0.
                            for(int i = 0; i < mapCols; i++)
                            {
                                for(int j = 0; j < mapRows; j++)
                                    if(Math.abs(activeUnit.tileX - i) + Math.abs(activeUnit.tileY - j) <= activeUnit.range && Math.abs(activeUnit.tileX - i) + Math.abs(activeUnit.tileY - j) != 0)
                                        reachable[j][i] = 1;

                            }

                            setPhase((byte)13);
                        } else
                        {
                            activeUnit.animated = false;
                            setPhase((byte)10);
                        }
                        menuOpen = false;
                        break;

                    // Action 2 ends this unit's action, and startPlayerTurn then puts the cursor
                    // back on it.
                    case 2: // '\002'
                        activeUnit.animated = false;
                        startPlayerTurn();
                        menuOpen = false;
                        break;

                    case 3: // '\003'
                        menuOpen = false;
                        break;

                    case 4: // '\004'
                        // The first turn end on stages 0-3 (round 1) plays chapter 2 × stage
                        // + 3 first. When that story ends, the monster turn starts.
                        if(game.profile.stage == 0 && game.profile.round == 1 || game.profile.stage == 1 && game.profile.round == 1 || game.profile.stage == 2 && game.profile.round == 1 || game.profile.stage == 3 && game.profile.round == 1)
                        {
                            if(game.profile.stage == 0)
                                loadChapter(3);
                            else
                            if(game.profile.stage == 1)
                                loadChapter(5);
                            else
                            if(game.profile.stage == 2)
                                loadChapter(7);
                            else
                            if(game.profile.stage == 3)
                                loadChapter(9);
                            menuOpen = false;
                        } else
                        {
                            // Otherwise the monster turn starts at once. startPlayerTurn marks the
                            // current unit done and picks the first visible enemy with animated
                            // set. activateUnits then sets the flag on every unit again, including
                            // the one just marked.
                            monsterTurn = true;
                            game.messageVisible = true;
                            messageTimer = 20;
                            game.message = "\u8F6C\u5165\u602A\u7269\u884C\u52A8";
                            startPlayerTurn();
                            activateUnits();
                            setPhase((byte)10);
                            menuOpen = false;
                        }
                        break;

                    // Action 5 only raises the confirmation message. The message layer above reads
                    // the answer.
                    case 5: // '\005'
                        game.messageVisible = true;
                        game.message = "\u9000\u51FA\u540E\u4E0B\u6B21\u5C06\u56DE\u5230\u8FF7\u5BAB\u8D77\u70B9\uFF0C\u786E\u5B9A\u9000\u51FA\u5417\uFF1F";
                        game.setSoftKeys("\u662F", "\u5426");
                        break;

                    // Action 6 opens the sound dialog handled at the top of this block.
                    case 6: // '\006'
                        soundSettingOpen = true;
                        game.setSoftKeys("\u786E\u5B9A", "");
                        break;

                    case 7: // '\007'
                        // Action 7 saves the profile and shows a message until confirm.
                        game.profile.save();
                        game.message = "\u5B58\u6863\u5B8C\u6BD5";
                        game.messageVisible = true;
                        game.setSoftKeys("\u786E\u5B9A", "");
                        break;

                    case 8: // '\b'
                        // Action 8 works only in phase 12. It puts the unit and the cursor back on
                        // selectedCell, the cell the walk began from.
                        if(phase == 12)
                        {
                            setPhase((byte)10);
                            activeUnit.tileX = camera.tileX = selectedCell[0];
                            activeUnit.tileY = camera.tileY = selectedCell[1];
                            activeUnit.pixelX = camera.pixelX = selectedCell[0] * 32;
                            activeUnit.pixelY = camera.pixelY = selectedCell[1] * 32;
                            centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                        }
                        menuOpen = false;
                        break;

                    // Action 9 switches the leader, as in advanceCharacter.
                    case 9: // '\t'
                        advanceCharacter();
                        menuOpen = false;
                        break;

                    case 10: // '\n'
                        // Action 10 ends the unit's action first; the random event and its message
                        // follow.
                        activeUnit.animated = false;
                        startPlayerTurn();
                        menuOpen = false;
                        // Math.abs of nextInt() % 100 gives 0 to 99. Below 5 sets the leader's
                        // health to maxHealth, 5-14 halves it, 15-24 halves all three, and the rest
                        // changes nothing.
                        int randomValue = Math.abs(game.random.nextInt() % 100);
                        if(randomValue < 5)
                        {
                            game.message = "\u9886\u961F\u627E\u5230\u4E00\u4E9B\u6D46\u679C\uFF0C\u5077\u5077\u5403\u4E0B\u540E\uFF0C\u9886\u961F\u751F\u547D\u5168\u6EE1\u3002";
                            game.profile.health[game.profile.leader - 1] = game.profile.maxHealth[game.profile.leader - 1];
                        } else
                        if(randomValue < 15)
                        {
                            game.message = "\u9886\u961F\u627E\u5230\u5947\u602A\u7684\u8611\u83C7,\u81EA\u5DF1\u5403\u4E0B\u540E\u4E2D\u6BD2,\u9886\u961F\u751F\u547D\u51CF\u534A\u3002";
                            // (x + 1) / 2 rounds up, so 7 becomes 4 and 1 stays 1. A positive
                            // health never drops to 0.
                            game.profile.health[game.profile.leader - 1] = (game.profile.health[game.profile.leader - 1] + 1) / 2;
                        } else
                        if(randomValue < 25)
                        {
                            game.message = "\u53D1\u73B0\u4E9B\u5947\u602A\u7684\u7BB1\u5B50\uFF0C\u6253\u5F00\u540E\u53D1\u751F\u4E86\u7206\u70B8\uFF0C\u5168\u5458\u751F\u547D\u51CF\u534A\u3002";
                            for(int i = 0; i < 3; i++)
                                game.profile.health[i] = (game.profile.health[i] + 1) / 2;

                        } else
                        {
                            game.message = "\u4EC0\u4E48\u90FD\u6CA1\u6709\u627E\u5230,\u5929\u4E0B\u6CA1\u6709\u767D\u5403\u7684\u5348\u9910\uFF0C\u7EE7\u7EED\u63A2\u9669\u5427\u3002";
                        }
                        game.setSoftKeys("\u786E\u5B9A", "");
                        game.messageVisible = true;
                        // explores grows by one per use of action 10 and is shown on the result
                        // screen.
                        game.profile.explores++;
                        break;
                    }
                }
            } else
            if(game.isKeyPressed(16384, true) || game.isKeyPressed(256, true))
                menuIndex = (menuIndex + 1) % menuItems.size();
            else
            if(game.isKeyPressed(1024, true) || game.isKeyPressed(4, true))
                menuIndex = (menuItems.size() + menuIndex - 1) % menuItems.size();
            else
            if(game.isKeyPressed(0x40000, true))
            {
                // backing out of the post-move menu puts the unit back where it started
                if(((byte[])menuItems.elementAt(menuItems.size() - 1))[1] == 8)
                {
                    setPhase((byte)10);
                    camera.tileX = activeUnit.tileX = selectedCell[0];
                    camera.tileY = activeUnit.tileY = selectedCell[1];
                    camera.pixelX = activeUnit.pixelX = selectedCell[0] * 32;
                    camera.pixelY = activeUnit.pixelY = selectedCell[1] * 32;
                    centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                } else
                {
                    setPhase((byte)10);
                }
                menuOpen = false;
            }
            return 1;
        }
        // Map layer: a scripted cursor move starts whenever the cursor is idle, then the cursor
        // and the visible units advance one step before any key is read.
        if(autoMoveIndex < autoMoves.length && camera.targetX == -1 && camera.targetY == -1)
        {
            camera.setTarget(autoMoves[autoMoveIndex][0], autoMoves[autoMoveIndex][1]);
            autoMoveIndex++;
        }
        camera.update();
        for(int i = 0; i < allies.length; i++)
            if(allies[i].visible)
                allies[i].update();

        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].visible)
                enemies[i].update();

        // During a monster turn the keys are ignored, except confirm in phase 8, which deletes the
        // save store and returns 2.
        if(monsterTurn)
        {
            if(updateUnitAction() == 10)
                return 10;
            if(phase == 8 && (game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true)))
            {
                SaveData.deleteStore();
                return 2;
            }
        } else
        if(game.isKeyPressed(0x40000, true))
        {
            // The back key acts only in phases 11 and 13. It cancels the move or target choice and
            // reopens the unit's menu; after a move that is the post-move menu, back in phase 12,
            // where its undo (action 8, last) still acts.
            if(phase != 11)
            {
                if(phase != 13)
                    return 1;
            }
            setPhase(phase == 13 && ((byte[])menuItems.elementAt(menuItems.size() - 1))[1] == 8 ? (byte)12 : (byte)10);
            camera.tileX = activeUnit.tileX;
            camera.tileY = activeUnit.tileY;
            camera.pixelX = activeUnit.pixelX;
            camera.pixelY = activeUnit.pixelY;
            centerCamera(activeUnit.pixelX, activeUnit.pixelY);
            menuOpen = true;
        } else
        switch(phase)
        {
        default:
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 13: // '\r'
            // Direction keys are polled with false and only steer the cursor. Confirm counts only
            // once the cursor has stopped moving.
            if(game.isKeyPressed(1024, false) || game.isKeyPressed(4, false))
                camera.chooseTarget((byte)2);
            else
            if(game.isKeyPressed(16384, false) || game.isKeyPressed(256, false))
                camera.chooseTarget((byte)3);
            else
            if(game.isKeyPressed(2048, false) || game.isKeyPressed(16, false))
                camera.chooseTarget((byte)0);
            else
            if(game.isKeyPressed(8192, false) || game.isKeyPressed(64, false))
                camera.chooseTarget((byte)1);
            else
            if((game.isKeyPressed(0x20000, true) || game.isKeyPressed(4096, true) || game.isKeyPressed(32, true)) && camera.targetX == -1 && camera.targetY == -1)
            {
                if(phase == 10)
                {
                    // The cursor must be on an ally that still has its action. Otherwise
                    // noAlliesVisible stays true and the system menu opens instead.
                    boolean noAlliesVisible = true;
                    for(int i = 0; i < allies.length; i++)
                    {
                        if(camera.tileX != allies[i].tileX || camera.tileY != allies[i].tileY || !allies[i].animated)
                            continue;
                        activeUnit = allies[i];
                        menuItems.removeAllElements();
                        // Action 1, which leads to a battle, is listed first only when a visible
                        // enemy is within Manhattan range. The other entries are fixed.
                        for(int j = 0; j < enemies.length; j++)
                            if(enemies[j].visible && Math.abs(activeUnit.tileX - enemies[j].tileX) + Math.abs(activeUnit.tileY - enemies[j].tileY) <= activeUnit.range)
                            {
                                menuItems.addElement(new byte[] {
                                    0, 1
                                });
                                break;
                            }

                        menuItems.addElement(new byte[] {
                            2, 0
                        });
                        menuItems.addElement(new byte[] {
                            10, 9
                        });
                        menuItems.addElement(new byte[] {
                            11, 10
                        });
                        menuItems.addElement(new byte[] {
                            4, 2
                        });
                        menuItems.addElement(new byte[] {
                            3, 3
                        });
                        menuWidth = GameConfig.font.stringWidth("\u8981\u56DB\u4E2A\u5B57") + GameConfig.menuPadding[2] + GameConfig.menuPadding[3];
                        menuOpen = true;
                        menuIndex = 0;
                        noAlliesVisible = false;
                        break;
                    }

                    if(noAlliesVisible)
                    {
                        menuItems.removeAllElements();
                        menuItems.addElement(new byte[] {
                            6, 4
                        });
                        menuItems.addElement(new byte[] {
                            7, 6
                        });
                        menuItems.addElement(new byte[] {
                            8, 7
                        });
                        menuItems.addElement(new byte[] {
                            3, 3
                        });
                        menuItems.addElement(new byte[] {
                            9, 5
                        });
                        menuWidth = GameConfig.font.stringWidth("\u8FD9\u6709\u516D\u4E2A\u5B57\u5BBD") + GameConfig.menuPadding[2] + GameConfig.menuPadding[3];
                        menuOpen = true;
                        menuIndex = 0;
                    }
                    break;
                }
                if(phase == 11)
                {
                    // The destination must be marked and free. The active unit's own cell passes
                    // isCellOccupied, so picking it gives a one-cell path and the post-move menu
                    // opens at once.
                    if(reachable[camera.tileY][camera.tileX] > 0 && !isCellOccupied(camera.tileX, camera.tileY))
                    {
                        selectedCell[0] = activeUnit.tileX;
                        selectedCell[1] = activeUnit.tileY;
                        targetCell[0] = camera.tileX;
                        targetCell[1] = camera.tileY;
                        // findPath takes (row, column) pairs with the start first, hence the
                        // swapped indexes.
                        path = findPath(selectedCell[1], selectedCell[0], targetCell[1], targetCell[0]);
                        pathIndex = 0;
                        setPhase((byte)12);
                    }
                    break;
                }
                if(phase != 13)
                    break;
                // An attack needs the cursor on a visible enemy inside the marked range. That
                // enemy is hidden and stored in defender before 10 is returned.
                for(int i = 0; i < enemies.length; i++)
                    if(enemies[i].visible && camera.tileX == enemies[i].tileX && camera.tileY == enemies[i].tileY && reachable[enemies[i].tileY][enemies[i].tileX] > 0)
                    {
                        defender = enemies[i];
                        game.startBattle(defender.kind);
                        defender.visible = false;
                        activeUnit.animated = false;
                        return 10;
                    }

                break;
            } else
            if(game.isKeyPressed(0x40000, false) && (phase == 11 || phase == 13))
            {
                camera.tileX = activeUnit.tileX;
                camera.tileY = activeUnit.tileY;
                camera.pixelX = activeUnit.pixelX;
                camera.pixelY = activeUnit.pixelY;
                menuOpen = true;
                menuIndex = 0;
            }
            break;

        case 12: // '\f'
            // Phase 12 on a player turn. Once the unit stands on targetCell, either the stage exit
            // is handled or the post-move menu opens.
            if(activeUnit.tileX == targetCell[0] && activeUnit.tileY == targetCell[1])
            {
                // portalTable[stage][2] and [3] are the exit column and row.
                if(activeUnit.tileX == LevelData.portalTable[game.profile.stage][2] && activeUnit.tileY == LevelData.portalTable[game.profile.stage][3])
                {
                    if(game.profile.stage == 0 || game.profile.stage == 1 || game.profile.stage == 2 || game.profile.stage == 3)
                    {
                        if(game.profile.stage == 0)
                            loadChapter(4);
                        else
                        if(game.profile.stage == 1)
                            loadChapter(6);
                        else
                        if(game.profile.stage == 2)
                            loadChapter(8);
                        else
                        if(game.profile.stage == 3)
                        {
                            loadChapter(10);
                            if(chapterId == 10)
                                exitReached = true;
                        }
                        menuOpen = false;
                    } else
                    {
                        setPhase((byte)9);
                    }
                    break;
                }
                // Despite its name, the flag is set by any visible enemy within range, not only a
                // neighbouring one.
                boolean hasAdjacentEnemy = false;
                for(int i = 0; i < enemies.length; i++)
                    if(enemies[i].visible && Math.abs(activeUnit.tileX - enemies[i].tileX) + Math.abs(activeUnit.tileY - enemies[i].tileY) <= activeUnit.range)
                    {
                        hasAdjacentEnemy = true;
                        break;
                    }

                if(hasAdjacentEnemy)
                {
                    menuItems.removeAllElements();
                    menuItems.addElement(new byte[] {
                        0, 1
                    });
                } else
                {
                    menuItems.removeAllElements();
                }
                menuItems.addElement(new byte[] {
                    11, 10
                });
                menuItems.addElement(new byte[] {
                    4, 2
                });
                // Undo (action 8) goes last. Other code recognises the post-move menu by checking
                // that its last item has action 8.
                menuItems.addElement(new byte[] {
                    5, 8
                });
                menuWidth = GameConfig.font.stringWidth("\u6709\u56DB\u4E2A\u5B57") + GameConfig.menuPadding[2] + GameConfig.menuPadding[3];
                menuOpen = true;
                menuIndex = 0;
                break;
            }
            // While walking, the next path cell is handed over each time the unit stops. For
            // example, with 3 cells, pathIndex 1, 2, 3 picks elements 0, 1, 2, and later frames
            // stay on the last cell.
            if(activeUnit.targetX == -1 && activeUnit.targetY == -1)
            {
                pathIndex++;
                if(pathIndex > path.size())
                    pathIndex = path.size();
                short cellPos[] = (short[])path.elementAt(pathIndex - 1);
                activeUnit.setTarget(cellPos[0], cellPos[1]);
            }
            break;
        }
        return 1;
    }
/**
 * Draws only the tiles that overlap the view. Columns left of it are skipped, and the first column
 * past the right edge ends the loop; rows do the same, allowing for the top bar.
 */
private void drawMap()
    {
        for(int column = 0; column < mapCols; column++)
        {
            if((column + 1) * 32 - cameraX < 0)
                continue;
            if(column * 32 > cameraX + GameConfig.screenWidth)
                break;
            for(int row = 0; row < mapRows; row++)
            {
                if((row + 1) * 32 - cameraY - topBarHeight < 0)
                    continue;
                if(row * 32 > (cameraY + topBarHeight) + viewHeight)
                    break;
                // Tile ids are 1-based indexes into a sheet with tilesPerRow[stage] tiles per row.
                // With 8 per row, id 10 is cut from (9 % 8 * 32, 9 / 8 * 32) = (32, 32).
                DrawUtil.drawClippedImage(game.graphics, mapBackground, (tileMap[row][column] - 1) % LevelData.tilesPerRow[game.profile.stage] * 32, (tileMap[row][column] - 1) / LevelData.tilesPerRow[game.profile.stage] * 32, column * 32 - cameraX, row * 32 - cameraY, 32, 32);
                // In phase 11 the mask image marks each reachable cell, inset by 2 pixels. Anchor
                // 20 is TOP|LEFT.
                if(phase == 11 && reachable[row][column] > 0)
                    game.graphics.drawImage(maskImage, column * 32 - cameraX + 2, row * 32 - cameraY + 2, 20);
            }
        }
    }
    // Drives the active monster during the enemy turn.
private byte updateUnitAction()
    {
        // Runs one frame of the enemy turn through the same phases as the player, returning 10
        // once a battle starts and 1 otherwise. Each phase waits for the cursor to stop before
        // acting, so the cursor travels to each choice on screen.
        switch(phase)
        {
        default:
            break;

        case 10: // '\n'
            if(camera.targetX != -1 || camera.targetY != -1)
                break;
            if(camera.tileX == activeUnit.tileX && camera.tileY == activeUnit.tileY)
            {
                // The search takes, among reachable free cells (the enemy's own cell included),
                // the one nearest any visible ally by Manhattan distance. It scans rows then
                // columns, so the first cell found wins a tie. For example, with range 1 and an
                // ally at (5,5), the marked cell (5,4) has distance 1 ≤ 1 and ends the search.
                clearReachable();
                floodReach(reachable, activeUnit.tileY, activeUnit.tileX, activeUnit.moveSpeed, -1);
                setPhase((byte)11);
                int nearestDist = 100;
                int nearestMapX = 0;
                int nearestMapY = 0;
                for(int i = 0; i < reachable.length && nearestDist != 0; i++)
                {
                    for(int j = 0; j < reachable[0].length && nearestDist != 0; j++)
                        for(int k = 0; k < allies.length; k++)
                        {
                            if(reachable[i][j] <= 0 || !allies[k].visible || isCellOccupied(j, i) || Math.abs(allies[k].tileY - i) + Math.abs(allies[k].tileX - j) >= nearestDist)
                                continue;
                            nearestDist = Math.abs(allies[k].tileY - i) + Math.abs(allies[k].tileX - j);
                            nearestMapX = j;
                            nearestMapY = i;
                            // Being within range of an ally ends the search. nearestDist 0 also
                            // stops both outer loops through their conditions, since this break
                            // leaves only the ally loop.
                            if(nearestDist <= activeUnit.range)
                            {
                                nearestDist = 0;
                                break;
                            }
                        }

                }

                camera.setTarget(nearestMapY, nearestMapX);
            } else
            {
                // The cursor first travels to the enemy. The next idle frame then finds it on the
                // enemy's cell and plans the move.
                camera.setTarget(activeUnit.tileY, activeUnit.tileX);
            }
            break;

        case 11: // '\013'
            if(camera.targetX != -1 || camera.targetY != -1)
                break;
            // Once the cursor reaches the chosen cell, the walk is planned exactly as on a player
            // move.
            selectedCell[0] = activeUnit.tileX;
            selectedCell[1] = activeUnit.tileY;
            targetCell[0] = camera.tileX;
            targetCell[1] = camera.tileY;
            path = findPath(selectedCell[1], selectedCell[0], targetCell[1], targetCell[0]);
            pathIndex = 0;
            setPhase((byte)12);
            break;

        case 12: // '\f'
            // On arrival the first visible ally within range gets the cursor, and the range cells
            // are marked as for a player attack. Without one, the enemy is done and
            // startPlayerTurn picks the next.
            if(activeUnit.tileX == targetCell[0] && activeUnit.tileY == targetCell[1])
            {
                boolean hasAdjacentAlly = false;
                for(int i = 0; i < allies.length; i++)
                    if(allies[i].visible && Math.abs(activeUnit.tileX - allies[i].tileX) + Math.abs(activeUnit.tileY - allies[i].tileY) <= activeUnit.range)
                    {
                        hasAdjacentAlly = true;
                        camera.setTarget(allies[i].tileY, allies[i].tileX);
                        break;
                    }

                if(hasAdjacentAlly)
                {
                    clearReachable();
                    for(int i = 0; i < mapCols; i++)
                    {
                        for(int j = 0; j < mapRows; j++)
                            if(Math.abs(activeUnit.tileX - i) + Math.abs(activeUnit.tileY - j) <= activeUnit.range && Math.abs(activeUnit.tileX - i) + Math.abs(activeUnit.tileY - j) != 0)
                                reachable[j][i] = 1;

                    }

                    setPhase((byte)13);
                } else
                {
                    activeUnit.animated = false;
                    startPlayerTurn();
                    setPhase((byte)10);
                }
            } else
            if(activeUnit.targetX == -1 && activeUnit.targetY == -1)
            {
                pathIndex++;
                if(pathIndex > path.size())
                    pathIndex = path.size();
                short cellPos[] = (short[])path.elementAt(pathIndex - 1);
                activeUnit.setTarget(cellPos[0], cellPos[1]);
            }
            break;

        case 13: // '\r'
            // Waits for the cursor to reach the ally before the battle starts.
            if(camera.targetX == -1 && camera.targetY == -1)
            {
                // The battle starts with the monster's kind and the attacked ally stored in
                // defender. The monster itself is hidden.
                for(int i = 0; i < allies.length; i++)
                    if(allies[i].visible && camera.tileX == allies[i].tileX && camera.tileY == allies[i].tileY && reachable[allies[i].tileY][allies[i].tileX] > 0)
                    {
                        defender = allies[i];
                        game.startBattle(activeUnit.kind);
                        activeUnit.visible = false;
                        activeUnit.animated = false;
                        return 10;
                    }

                break;
            }
            break;
        }
        return 1;
    }

/**
 * Loads the leader's walking sheet when its slot is empty.
 */
public void ensureCharacterLoaded()
    {
        if(charMoveImages[game.profile.leader - 1] == null)
            try
            {
                charMoveImages[game.profile.leader - 1] = Image.createImage((new StringBuffer()).append("/res/charmov").append(game.profile.leader).append(".png").toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        // allies[0] is rebuilt when missing or while phase is 9, placed from profile.leaderX and
        // leaderY. The cursor is scripted to walk to the same pair of values.
        if(allies[0] == null || phase == 9)
        {
            allies[0] = new Unit(this, game.profile.leader - 1, GameConfig.memberNames[game.profile.leader], GameConfig.charStats[game.profile.leader - 1][3], game.profile.leaderX, game.profile.leaderY);
            autoMoves = new int[1][];
            autoMoves[0] = (new int[] {
                game.profile.leaderY, game.profile.leaderX
            });
            autoMoveIndex = 0;
        }
    }
/**
 * Starts a story chapter. It reads /res/txt<n>.config as a short count followed by that many UTF
 * strings, then /res/<n>.chap as a short row count followed by five ints per row. The rows become
 * ChapterData.rows, where update() and loadChapterText read them.
 */
private void loadChapter(int chapter)
    {
        DataInputStream din;
        chapterId = chapter;
        storyActive = true;
        try
        {
            din = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/res/txt").append(chapter).append(".config").toString()));
            short count = din.readShort();
            if(storyLines == null)
                storyLines = new Vector();
            else
                storyLines.removeAllElements();
            for(int i = 0; i < count; i++)
                storyLines.addElement(din.readUTF());
            din.close();

            din = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(chapter).append(".chap").toString()));
            short rowCount = din.readShort();
            chapterRows = new int[rowCount][5];
            for(int row = 0; row < rowCount; row++)
                for(int col = 0; col < 5; col++)
                    chapterRows[row][col] = din.readInt();

            ChapterData.rows = chapterRows;
            din.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        // Row 0 only seeds chapterRow for the portrait comparison. Setting nextRow to 1
        // makes update() show row 1 on the next frame. If reading failed, the previous
        // ChapterData.rows is used.
        chapterRow = ChapterData.rows[0];
        nextRow = 1;
        try
        {
            buttonImage = Image.createImage("/res/button.png");
        }
        catch(Exception ex) { }
    }
/**
 * Replaces the enemy list with new units from the current stage's table. The old array is emptied
 * first.
 */
private void createUnits()
    {
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; i++)
                enemies[i] = null;

        }
        // Each enemyTables row is {kind + 1, move speed, two start values}. The first value also
        // indexes monsterNames at - 4, so it must be at least 4, putting enemy kinds at 3 and up,
        // past the three characters.
        enemies = new Unit[LevelData.enemyTables[game.profile.stage].length];
        for(int i = 0; i < enemies.length; i++)
            enemies[i] = new Unit(this, LevelData.enemyTables[game.profile.stage][i][0] - 1, LevelData.monsterNames[LevelData.enemyTables[game.profile.stage][i][0] - 4], LevelData.enemyTables[game.profile.stage][i][1], LevelData.enemyTables[game.profile.stage][i][2], LevelData.enemyTables[game.profile.stage][i][3]);

    }
/**
 * Points tileMap at the current stage and sizes reachable to match. mapCols comes from row 0, so
 * every row is read as that long. ensureCharacterLoaded then makes allies[0], and createUnits
 * makes the enemies.
 */
private void loadStageData()
    {
        tileMap = LevelData.tileMaps[game.profile.stage];
        mapRows = tileMap.length;
        mapCols = tileMap[0].length;
        reachable = new byte[mapRows][mapCols];
        ensureCharacterLoaded();
        createUnits();
    }
/**
 * Loads the scene image shown at the exit story. render calls it only while sceneBackground is
 * null.
 */
private void loadSceneImage()
    {
        try
        {
            sceneBackground = Image.createImage("/res/scene1.png");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
public void loadImages()
    {
        try
        {
            // All loads share one try, so one failure skips the rest. Slots 3 and 4 hold the enemy
            // sheets, and slots 0-2 hold the character sheets by leader - 1.
            directImage = Image.createImage("/res/direct.png");
            mapBackground = Image.createImage("/res/mapbg1.png");
            maskImage = Image.createImage("/res/mask1.png");
            charMoveImages[3] = Image.createImage("/res/enmmov1.png");
            charMoveImages[4] = Image.createImage("/res/enmmov2.png");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    // Movement cost of a tile; cells outside the map are effectively impassable.
private int tileCost(int cellY, int cellX)
    {
        // Tile id 10 costs 6 moves. Every other id, listed or not, costs 1, and cells off the map
        // cost 100.
        int cost = 0;
        if(cellY < 0 || cellX < 0 || cellY >= mapRows || cellX >= mapCols)
            cost = 100;
        else
        switch(tileMap[cellY][cellX])
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            cost = 1;
            break;

        case 10: // '\n'
            cost = 6;
            break;

        default:
            cost = 1;
            break;
        }
        return cost;
    }
/**
 * Draws one frame. Phase 9 shows only the result screen, with the round, explore and battle counts
 * and the reward. Otherwise it draws the map, the units with activeUnit last so it sits on top,
 * the cursor outside phases 7, 12 and 14, both bars, the unit info unless a story runs, the menu,
 * and at the exit story the scene image.
 */
private void render()
    {
        if(phase == 9)
        {
            game.graphics.drawImage(gameOverImage, 0, 0, 20);
            game.graphics.setColor(0xffffff);
            // Anchor 17 is TOP|HCENTER, so the stage number is centred on x 99.
            game.graphics.drawString((new StringBuffer()).append("").append(game.profile.stage + 1).toString(), 99, 20 - GameConfig.fontHeight / 2 - 3, 17);
            int fontHeight = GameConfig.fontHeight;
            int infoStartY = 30;
            int labelColumnX = 18 + GameConfig.font.stringWidth("\u56DE\u5408\u603B\u6570\u7A7A");
            DrawUtil.drawOutlinedString(game.graphics, 0xffffff, 0x111111, "\u56DE\u5408\u603B\u6570", 18, infoStartY, 20);
            game.graphics.setColor(0x111111);
            game.graphics.drawString((new StringBuffer()).append("").append(game.profile.round).toString(), labelColumnX, infoStartY, 20);
            infoStartY += fontHeight;
            DrawUtil.drawOutlinedString(game.graphics, 0xffffff, 0x111111, "\u63A2\u7D22\u6B21\u6570", 18, infoStartY, 20);
            game.graphics.setColor(0x111111);
            game.graphics.drawString((new StringBuffer()).append("").append(game.profile.explores).toString(), labelColumnX, infoStartY, 20);
            infoStartY += fontHeight;
            DrawUtil.drawOutlinedString(game.graphics, 0xffffff, 0x111111, "\u6218\u6597\u6B21\u6570", 18, infoStartY, 20);
            game.graphics.setColor(0x111111);
            game.graphics.drawString((new StringBuffer()).append("").append(game.profile.battles).toString(), labelColumnX, infoStartY, 20);
            // rewardIndex picks the reward row. Row 0 is empty and is never drawn.
            if(rewardIndex > 0)
            {
                infoStartY += fontHeight;
                labelColumnX = 18 + GameConfig.font.stringWidth("\u5956\u52B1:");
                game.graphics.setColor(0x111111);
                game.graphics.drawString(rewardInfo[rewardIndex][0], labelColumnX, infoStartY, 20);
                infoStartY += fontHeight;
                game.graphics.setColor(0x111111);
                game.graphics.drawString(rewardInfo[rewardIndex][1], labelColumnX, infoStartY, 20);
                infoStartY += fontHeight;
                DrawUtil.drawOutlinedString(game.graphics, 0xffffff, 0x111111, "\u6548\u679C:", 18, infoStartY, 20);
                game.graphics.setColor(0x111111);
                game.graphics.drawString(rewardInfo[rewardIndex][2], labelColumnX, infoStartY, 20);
            }
            if(game.profile.stage == 2)
                game.graphics.setColor(0x111111);
            return;
        }
        drawMap();
        for(int i = 0; i < allies.length; i++)
            if(!allies[i].equals(activeUnit))
                allies[i].draw();

        for(int i = 0; i < enemies.length; i++)
            if(!enemies[i].equals(activeUnit))
                enemies[i].draw();

        if(activeUnit != null)
            activeUnit.draw();
        if(phase != 14 && phase != 12 && phase != 7)
            camera.draw();
        switch(phase)
        {
        case 8: // '\b'
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            game.graphics.setColor(0xffffff);
            game.graphics.drawString("\u6E38 \u620F \u5931 \u8D25", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
            break;
        }
        game.graphics.setColor(122, 204, 200);
        game.graphics.fillRect(0, 0, GameConfig.screenWidth, 20);
        game.graphics.setColor(0, 0, 255);
        game.graphics.drawRect(0, 0, GameConfig.screenWidth, 20);
        game.graphics.setColor(0x111111);
        // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT. Since - binds before >>, y = (20 -
        // fontHeight) >> 1 centres text in the 20-pixel bar; for example, fontHeight 14 gives 3.
        if(exitReached && storyActive)
        {
            game.graphics.drawString("\u8FF7\u5BAB\u51FA\u53E3", 6, 20 - GameConfig.fontHeight >> 1, 20);
        } else
        {
            game.graphics.drawString((new StringBuffer()).append("\u7B2C").append(game.profile.stage + 1).append("\u5C42").toString(), 6, 20 - GameConfig.fontHeight >> 1, 20);
            game.graphics.drawString((new StringBuffer()).append("\u8FF7\u4E4B\u5FC3 ").append(game.profile.funds).toString(), GameConfig.screenWidth - 6, 20 - GameConfig.fontHeight >> 1, 24);
        }
        game.graphics.setColor(122, 204, 200);
        // The panel's fill starts 24 pixels below screenHeight - bottomPanelHeight, matching the
        // 24 added to viewHeight in the constructor.
        game.graphics.fillRect(0, GameConfig.screenHeight - bottomPanelHeight + 24, GameConfig.screenWidth, bottomPanelHeight - 24);
        game.graphics.setColor(0, 0, 255);
        game.graphics.drawRect(0, GameConfig.screenHeight - bottomPanelHeight + 24, GameConfig.screenWidth, bottomPanelHeight - 24);
        if(!storyActive)
            drawUnitInfo();
        if(menuOpen)
        {
            int menuHeight = menuItems.size() * GameConfig.fontHeight + GameConfig.menuPadding[0] + GameConfig.menuPadding[1];
            // The menu opens right of the cursor cell. If it would overflow the screen, it moves
            // left of the cell, but never so far left that the pointer image falls off-screen.
            int menuDrawX = camera.pixelX + 32 - cameraX;
            if(menuDrawX + menuWidth > GameConfig.screenWidth)
            {
                menuDrawX = camera.pixelX - 32 - menuWidth - cameraX;
                if(menuDrawX - game.cursorImage.getWidth() < 0)
                    menuDrawX = game.cursorImage.getWidth();
            }
            int menuDrawY = camera.pixelY - cameraY;
            // Normally the menu top is level with the cell top. If it would pass viewHeight, its
            // bottom lines up with the cell's bottom instead, clamped at 0.
            if(menuDrawY + menuHeight > viewHeight)
            {
                menuDrawY = camera.pixelY + 32 - menuHeight - 1 - cameraY;
                if(menuDrawY < 0)
                    menuDrawY = 0;
            }
            game.drawBox(game.graphics, menuDrawX, menuDrawY, menuWidth, menuHeight, GameConfig.boxColors[0]);
            for(int i = 0; i < menuItems.size(); i++)
            {
                if(i == menuIndex)
                    game.graphics.setColor(0xec6d10);
                else
                    game.graphics.setColor(0x111111);
                game.graphics.drawString(menuLabels[((byte[])menuItems.elementAt(i))[0]], menuDrawX + menuWidth / 2, menuDrawY + GameConfig.menuPadding[0] + i * GameConfig.fontHeight, 17);
            }
            if(soundSettingOpen)
            {
                int dialogWidth = GameConfig.font.stringWidth("\u58F0\u97F3\u8BBE\u7F6E: < \u5173 > ") + GameConfig.menuPadding[2] + GameConfig.menuPadding[3];
                int dialogHeight = GameConfig.fontHeight + GameConfig.menuPadding[0] + GameConfig.menuPadding[1];
                game.drawBox(game.graphics, GameConfig.screenWidth - dialogWidth >> 1, GameConfig.screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight, GameConfig.boxColors[0]);
                game.graphics.setColor(0x111111);
                game.graphics.drawString((new StringBuffer()).append("\u58F0\u97F3\u8BBE\u7F6E: < ").append(game.profile.musicOn ? "\u5F00" : "\u5173").append(" > ").toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.fontHeight >> 1, 17);
            } else
            {
                // The pointer shifts 2 pixels left on alternate 3-frame spans. Subtracting (0 -
                // height) / 2 moves it down by half its height.
                game.graphics.drawImage(game.cursorImage, menuDrawX - game.cursorImage.getWidth() - (int)(game.frameCount / 3L) % 2 * 2, (menuDrawY + GameConfig.menuPadding[0] + menuIndex * GameConfig.fontHeight) - (0 - game.cursorImage.getHeight()) / 2, 20);
            }
        }
        if(exitReached && storyActive)
        {
            if(sceneBackground == null)
                loadSceneImage();
            game.graphics.drawImage(sceneBackground, 0, 20, 0);
        }
    }

/**
 * Draws the portrait, the shown lines of the page and, once the page is revealed, the button. The
 * typewriter advances here, so the text speed is set in frames.
 */
private void drawStoryText()
    {
        if(portraitImage != null)
        {
            game.graphics.drawImage(portraitImage, GameConfig.screenWidth, GameConfig.screenHeight - (bottomPanelHeight + portraitImage.getHeight()) / 2 + 10, 24);
        }
        game.graphics.setColor(0x111111);
        for(int i = 0; i < lineIndex + 1; i++)
        {
            String line = (String)wrappedLines.elementAt(lineOffset + i);
            if(!textRevealed && i == lineIndex)
                try
                {
                    // substring throws once charIndex + 1 passes the line length. The exception is
                    // swallowed, and the full line is drawn.
                    line = line.substring(0, charIndex + 1);
                }
                catch(Exception ex) { }
            game.graphics.drawString(line, GameConfig.textPadding[2], GameConfig.screenHeight - bottomPanelHeight + GameConfig.textPadding[0] + i * (GameConfig.fontHeight + 3) + 21, 20);
        }

        // typewriter effect: reveal one more character every other frame
        if(!textRevealed)
        {
            // One more character appears on every even frame.
            if(game.frameCount % 2L == 0L)
                charIndex++;
            // At the end of a line the page is done if that was its second line or the last
            // wrapped line. Otherwise revealing moves on to the second line.
            if(charIndex == ((String)wrappedLines.elementAt(lineOffset + lineIndex)).length())
                if(lineIndex == 1 || lineIndex == wrappedLines.size() - 1 - lineOffset)
                    textRevealed = true;
                else
                {
                    lineIndex++;
                    charIndex = 0;
                }
        }
        if(textRevealed && !paused)
        {
            // frameCount / 6 % 2 lifts the button by 0 or 2 pixels, switching every 6 frames.
            int buttonY = GameConfig.screenHeight - GameConfig.textPadding[1] - 10 - 2 * (int)(game.frameCount / 2L / 3L % 2L);
            int buttonX = 27 + GameConfig.screenWidth - GameConfig.textPadding[3] - 9 - 50;
            game.graphics.drawImage(buttonImage, buttonX, buttonY, 20);
        }
    }
/**
 * Fills the bottom panel. In the listed phases it shows the unit under the cursor, or else the
 * tile and its terrainTypes name. In other phases it shows activeUnit.
 */
private void drawUnitInfo()
    {
        Unit unit;
        if(phase == 10 || phase == 11 || phase == 13 || phase == 15 || phase == 14 || phase == 7)
        {
            if((unit = findUnitAt(camera.tileX, camera.tileY)) != null)
            {
                unit.drawShadow();
                // Only kinds 0-2 show health[kind].
                game.graphics.drawString((new StringBuffer()).append(unit.label).append(unit.kind < 3 ? (new StringBuffer()).append(" \u751F\u547D").append(game.profile.health[unit.kind]).toString() : "").toString(), 50, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2 + 18, 20);
            } else
            {
                DrawUtil.drawClippedImage(game.graphics, mapBackground, (tileMap[camera.tileY][camera.tileX] - 1) % LevelData.tilesPerRow[game.profile.stage] * 32, (tileMap[camera.tileY][camera.tileX] - 1) / LevelData.tilesPerRow[game.profile.stage] * 32, 16, GameConfig.screenHeight - 35, 32, 32);
                game.graphics.setColor(0x111111);
                game.graphics.drawString(LevelData.terrainTypes[game.profile.stage][tileMap[camera.tileY][camera.tileX]], 60, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2 + 18, 20);
            }
        } else
        {
            activeUnit.drawShadow();
            game.graphics.drawString((new StringBuffer()).append(activeUnit.label).append(activeUnit.kind < 3 ? (new StringBuffer()).append("\u751F\u547D").append(game.profile.health[activeUnit.kind]).toString() : "").toString(), 50, GameConfig.screenHeight - 35 - GameConfig.fontHeight / 2 + 18, 20);
        }
    }

public void setPaused(boolean paused)
    {
        this.paused = paused;
    }
/**
 * Runs one frame. It keeps sound 6 playing, loads a waiting story row, draws, then reads keys
 * unless the canvas asks to wait or a message timer is running.
 */
public byte update()
    {
        if(game.profile.musicOn && phase != 8 && !paused && phase != 9 && !game.sound.isPlaying((byte)6))
            game.sound.play((byte)6);
        if(storyActive && nextRow != 0)
        {
            // The row is loaded before drawing, so its text shows in the same frame.
            pendingRow = ChapterData.rows[nextRow];
            loadChapterText();
        }
        if(paused)
        {
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            game.graphics.setColor(0xffffff);
            game.graphics.drawString("\u6682\u505C\u4E2D,\u6309\u786E\u8BA4\u952E\u7EE7\u7EED", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
        } else
        if(phase == 8)
        {
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            game.graphics.setColor(0xffffff);
            game.graphics.drawString("\u6E38 \u620F \u5931 \u8D25", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
        } else
        {
            render();
            if(storyActive)
                drawStoryText();
        }
        // While game.waitFrames is positive, input is skipped for the frame.
        if(game.waitFrames > 0)
            return 1;
        // A timer of 20 takes 20 frames, hiding the message on the last of them, and keys are read
        // again on the 21st.
        if(messageTimer > 0)
        {
            messageTimer--;
            if(messageTimer == 0)
                game.messageVisible = false;
            return 1;
        } else
        {
            return handleInput();
        }
    }

/**
 * Sets the layout and starting state, loads the shared sheets, then the stage. A positive
 * canvas.startStage is a 1-based stage to jump to and is cleared once used; otherwise the
 * profile's stage is loaded. The cursor is made after the stage, and the round message starts with
 * a 20-frame timer.
 */
public MazeScreen(GameCanvas canvas)
    {
        sceneBackground = null;
        charMoveImages = new Image[5];
        enemyMoveImages = new Image[4];
        topBarHeight = 20;
        allies = new Unit[1];
        selectedCell = new int[2];
        targetCell = new int[2];
        monsterTurn = false;
        soundSettingOpen = false;
        paused = false;
        // Replaced during construction, because loadStageData calls ensureCharacterLoaded while
        // allies[0] is still null.
        autoMoves = (new int[][] {
            {
                9, 4
            }
        });
        autoMoveIndex = 0;
        menuLabels = (new String[] {
            "\u653B  \u51FB", "\u6CBB  \u7597", "\u79FB  \u52A8", "\u53D6  \u6D88", "\u5F85  \u673A", "\u64A4  \u6D88", "\u7ED3\u675F\u5F53\u524D\u56DE\u5408", "\u7CFB\u7EDF\u8BBE\u7F6E", "\u6570\u503C\u4FDD\u5B58", "\u8FD4\u56DE\u4E3B\u83DC\u5355", 
            "\u5207\u6362\u9886\u961F", "\u63A2  \u7D22"
        });
        menuItems = new Vector();
        menuOpen = false;
        messageTimer = 0;
        storyActive = false;
        rewardInfo = (new String[][] {
            new String[0], {
                "\u65B0\u4EBA\u9F13\u52B1\u5956", "\u8FF7\u5BAB\u63A2\u7D22\u7B2C\u4E00\u4EBA", "\u5168\u5458\u6062\u590D\u751F\u547D"
            }, {
                "\u575A\u5B9A\u9886\u8896\u5956", "\u4F18\u79C0\u7684\u9886\u961F\u4EBA", "\u6062\u590D\u751F\u547D10"
            }
        });
        currentText = "";
        game = canvas;
        // For example, fontHeight 16 with paddings 8 and 8 gives 48, which is raised to 63.
        bottomPanelHeight = 2 * GameConfig.fontHeight + GameConfig.textPadding[0] + GameConfig.textPadding[1];
        bottomPanelHeight = bottomPanelHeight < 63 ? 63 : bottomPanelHeight;
        // The 24 pixels added back match the offset where render starts the bottom panel's fill.
        viewHeight = GameConfig.screenHeight - topBarHeight - bottomPanelHeight + 24;
        loadImages();
        if(canvas.startStage > 0)
        {
            enterStage(canvas.startStage - 1);
            canvas.startStage = 0;
        } else
        {
            loadStageData();
        }
        // The cursor starts on column 6, row 6, as the constructor arguments give.
        camera = new Cursor(this, 6, 6);
        setPhase((byte)10);
        canvas.messageVisible = true;
        messageTimer = 20;
        canvas.message = (new StringBuffer()).append("\u7B2C").append(canvas.profile.round).append("\u56DE\u5408\uFF0C\u5DF1\u65B9\u884C\u52A8").toString();
    }
}
