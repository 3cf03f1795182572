/*
 * Static story tables shared by the game: scene rows, choice groups and each character's portrait
 * side. scenes, rows and choices start null, as Java leaves them, while the default arrays hold
 * fixed values.
 */
package app.game;

/**
 * Story tables. A row is {type, scene image id, character id, text index, next row}; row 0 only
 * seeds. scenes holds the story's chapter, rows the maze's.
 */
public final class ChapterData {
    static int[][] scenes;
    static int[][] rows;
    // Chapter 0 takes its text from GameCanvas.nextText() instead of a dialog table.
    static final int[][] defaultScenes = {{0, 0, 0, 0, 0}, {1, 1, 0, 0, 0}};
    // A choice group holds choiceStride entries a choice, the first the row that choice leads to.
    static int[][] choices;
    static final int[][] defaultChoices = {{}};
    /**
     * With a stride of 1, a choice's only entry is the row it leads to.
     */
    static final int choiceStride = 1;
    // Per character id: the side of the screen the portrait stands on, -1 left or 1 right.
    static final int[] charSide = {1, 1, 1, 1};
}
