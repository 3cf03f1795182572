/*
 * Fixed values for a 240 by 320 screen: the one font, paddings, box and text colours, party names
 * and stats, and the unit step for each direction.
 */
package app.game;

import javax.microedition.lcdui.Font;

/**
 * Static layout values. Paddings are {top, bottom, left, right}; directions are 0 left, 1 right,
 * 2 up, 3 down.
 */
public final class GameConfig {
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final int fontHeight = font.getHeight();
    /**
     * Lines are spaced by the font's own height, with no extra leading.
     */
    static final int lineHeight = fontHeight;
    static final int[] margins = {5, 5, 5, 5};
    static final int[] textMargin = {6, 6, 5, 5};
    /**
     * The same array object as textMargin, so a change to one changes the other.
     */
    static final int[] textPadding = textMargin;
    static final int[] boxPadding = {4, 4, 8, 8};
    static final int[] menuPadding = {4, 4, 8, 8};
    static final int[] boxColors = {0xbc8cbf, 0xffef86};
    // Per colour index 0 to 2, [0] is the outline.
    static final int[][] textColors = {{0x111111}, {0xc00000}, {0x008000}};
    // Index 0 is unused; 1 to 3 are the warrior, the archer and the mage.
    static final String[] memberNames = {"", "\u51ef\u6069", "\u8389\u5a1c", "\u5965\u5179"};
    // Per member: health, attack, defence, move speed on the map.
    static final int[][] charStats = {{60, 10, 10, 4}, {50, 20, 20, 4}, {35, 30, 30, 3}};
    /**
     * Indexed by direction: direction 3, down, moves by (0, +1).
     */
    static final int[] dirX = {-1, 1, 0, 0};
    static final int[] dirY = {0, 0, -1, 1};
}
