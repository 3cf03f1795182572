/*
 * Draws screen-transition wipes, clipped pieces of images, outlined text and word-wrapped text,
 * and does plain string replacement. drawTransition keeps its progress in the static frame
 * counter, so each call draws one step and the caller repeats it until it returns false. Each
 * piece it paints is either a black fill, when no image is given, or goes through
 * drawClippedImage. drawWrappedText draws the lines that wrapText computes with the graphics'
 * current font.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Step counter shared by every transition type. It is incremented once per unfinished
     * drawTransition call and set back to 0 when one finishes, so only one transition can run at a
     * time and its progress lives here rather than with the caller.
     */
    static int frame = 0;

    // Draws one frame of a strip transition; returns false once it has finished.
    public static boolean drawTransition(Graphics g, Image img, int x, int y, int w, int h, byte type) {
        // Each type paints pieces of the area that grow by 2 pixels per frame. With img the pieces
        // show that image placed so its pixel (0,0) lands on (x,y); without it they are filled
        // black. A type with no case below paints nothing and returns true on each call.
        int xOffset = 0;
        int yOffset = 0;

        switch (type) {
            // Type 0: eight vertical strips, each w/8 wide, with strip i starting to grow at frame
            // i, so they open one after another from left to right.
            case 0:
                for (int i = 0; i < 8; i++) {
                    if ((xOffset = (frame - i) * 2) < 0) {
                        xOffset = 0;
                    }

                    // The cap is w/8, raised by 2 when w is not a multiple of 8 so the strips also
                    // cover the leftover columns. For w = 130, w/8 is 16 and 16*8 = 128 < 130, so
                    // each strip stops at 18. The second test only runs once the offset has passed
                    // w/8.
                    if (xOffset > w / 8 && (xOffset = w / 8) * 8 < w) {
                        xOffset += 2;
                    }

                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(x + i * w / 8, y, xOffset, h);
                    } else {
                        drawClippedImage(g, img, i * w / 8, 0, x + i * w / 8, y, xOffset, h);
                    }
                }

                // Finished once (frame - 8) * 16 exceeds w, which is late enough for strip 7,
                // started at frame 7, to reach its cap; for w = 176 that is frame 20. The
                // finishing call still draws but does not advance frame.
                if ((frame - 8) * 2 * 8 > w) {
                    frame = 0;
                    return false;
                }
                break;
            // Type 1: eight strips that all grow together, leftward from the right edge of each
            // eighth at i*w/8, to 2*frame pixels wide. It finishes once 2*frame*8 exceeds w, i.e.
            // once each strip is wider than w/8.
            case 1:
                for (int i = 1; i <= 8; i++) {
                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(x + i * w / 8 - frame * 2, y, frame * 2, h);
                    } else {
                        drawClippedImage(g, img, i * w / 8 - frame * 2, 0, x + i * w / 8 - frame * 2, y, frame * 2, h);
                    }
                }

                if (frame * 2 * 8 > w) {
                    frame = 0;
                    return false;
                }
                break;
            // Type 2: the staggered growth of type 0 turned sideways, with eight horizontal strips
            // h/8 tall, finishing by h.
            case 2:
                for (int i = 0; i < 8; i++) {
                    if ((yOffset = (frame - i) * 2) < 0) {
                        yOffset = 0;
                    }

                    if (yOffset > h / 8 && (yOffset = h / 8) * 8 < h) {
                        yOffset += 2;
                    }

                    // Keeps strip i from reaching past the bottom edge, which the raised cap could
                    // do. For h = 130, strip 7 starts at 113, and 113 + 18 would pass 130, so it
                    // is cut to 17.
                    if (i * h / 8 + yOffset > h) {
                        yOffset = h - i * h / 8;
                    }

                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(x, y + i * h / 8, w, yOffset);
                    } else {
                        drawClippedImage(g, img, 0, i * h / 8, x, y + i * h / 8, w, yOffset);
                    }
                }

                if ((frame - 8) * 2 * 8 > h) {
                    frame = 0;
                    return false;
                }
                break;
            // Type 3: the columns of type 0, each split into cells stacked every w/8 pixels down
            // its length. Each cell is drawn xOffset by xOffset from its own top-left corner and
            // cut at the bottom edge, so the area fills as a grid. It finishes by h, not w.
            case 3:
                for (int i = 0; i < 8; i++) {
                    if ((xOffset = (frame - i) * 2) < 0) {
                        xOffset = 0;
                    }

                    if (xOffset > w / 8 && (xOffset = w / 8) * 8 < w) {
                        xOffset += 2;
                    }

                    for (int j = 0; j <= h;) {
                        yOffset = j + xOffset > h ? h - j : xOffset;

                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(x + i * w / 8, y + j, xOffset, yOffset);
                        } else {
                            drawClippedImage(g, img, i * w / 8, j, x + i * w / 8, y + j, xOffset, yOffset);
                        }

                        j += w / 8;
                    }
                }

                if ((frame - 8) * 2 * 8 > h) {
                    frame = 0;
                    return false;
                }
                break;
            // Type 4: a brick pattern of columns w/16 wide over rows h/8 tall, with column i
            // starting at frame i. Odd rows are shifted w/32 to the left, so their columns start
            // at -w/32, and a seventeenth column is needed to reach the right edge.
            case 4:
                int lineHeight = h / 8;

                for (int i = 0; i < 17; i++) {
                    if ((xOffset = (frame - i) * 2) < 0) {
                        xOffset = 0;
                    }

                    if (xOffset > w / 16 && (xOffset = w / 16) * 16 < w) {
                        xOffset += 2;
                    }

                    // Rows run while their top is within h, and the last row is cut to what
                    // remains of h. For h = 160, rows are 20 tall and row 8 starts at 160 with
                    // height 0.
                    for (int j = 0; j * lineHeight <= h; j++) {
                        yOffset = (j + 1) * lineHeight > h ? h - j * lineHeight : lineHeight;

                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(x + (2 * i - j % 2) * w / 32, y + j * lineHeight, xOffset, yOffset);
                        } else {
                            drawClippedImage(g, img, (2 * i - j % 2) * w / 32, j * lineHeight, x + (2 * i - j % 2) * w / 32, y + j * lineHeight, xOffset, yOffset);
                        }
                    }
                }

                // Finished once (frame - 16) * 32 exceeds h; for h = 160 that is frame 22.
                if ((frame - 16) * 2 * 16 > h) {
                    frame = 0;
                    return false;
                }
                break;
            // Type 5: columns w/16 wide split into cells h/8 tall, with odd columns shifted up by
            // h/16. yOffset does not depend on i, so every cell grows downward at the same time.
            // Each cell is cut at the bottom edge by segment.
            case 5:
                int lineWidth = w / 16;

                for (int i = 0; i < 9; i++) {
                    if ((yOffset = frame * 2) < 0) {
                        yOffset = 0;
                    }

                    if (yOffset > h / 8 && (yOffset = h / 8) * 8 < h) {
                        yOffset += 2;
                    }

                    for (int j = 0; j * lineWidth <= w; j++) {
                        int segment = (2 * i - j % 2) * h / 16 + yOffset > h ? h - (2 * i - j % 2) * h / 16 : yOffset;

                        if (img == null) {
                            g.setColor(0);
                            g.fillRect(x + j * lineWidth, y + (2 * i - j % 2) * h / 16, lineWidth, segment);
                        } else {
                            drawClippedImage(g, img, j * lineWidth, (2 * i - j % 2) * h / 16, x + j * lineWidth, y + (2 * i - j % 2) * h / 16, lineWidth, segment);
                        }
                    }
                }

                // Finished by the same test as type 2.
                if ((frame - 8) * 2 * 8 > h) {
                    frame = 0;
                    return false;
                }
        }

        // Only unfinished frames advance the counter, so the next call draws the following step.
        frame++;
        return true;
    }

    /**
     * Draws the part of img that starts at (srcX, srcY) into the w by h rectangle at (x, y). The
     * clip limits drawing to that rectangle, and the image is anchored TOP | LEFT (0x14) at (x -
     * srcX, y - srcY), so the chosen pixel lands on (x, y). Afterwards the clip is set to the
     * whole GameConfig screen, not restored to the caller's clip.
     */
    static void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h) {
        if (img != null) {
            g.setClip(x, y, w, h);
            g.drawImage(img, x - srcX, y - srcY, 0x14);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }

    /**
     * Replaces every occurrence, each pass searching on after the text just put in, so a
     * replacement that holds the searched string is not replaced again. An empty searched string
     * replaces nothing. Any exception returns source unchanged.
     */
    public static String replace(String source, String replace, String replaceWith) {
        try {
            String result = source;
            int index = 0;

            while (replace.length() > 0 && (index = result.indexOf(replace, index)) >= 0) {
                result = result.substring(0, index) + replaceWith + result.substring(index + replace.length());
                // Replacing "a" with "aa" in "aa" first gives "aaa" with the search resuming at 2,
                // then "aaaa" with the search at 4, which finds nothing, so each original "a" is
                // doubled once.
                index += replaceWith.length();
            }

            return result;
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Draws text four times in outlineColor, shifted one pixel right, left, down and up, then once
     * in color on top, leaving a one-pixel border. The graphics color stays set to color
     * afterwards.
     */
    public static void drawOutlinedString(Graphics g, int color, int outlineColor, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps text to width using the graphics' current font, breaking at a space, comma, '?' or
     * '!', and draws line i at y plus i font heights, each with the same anchor.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor, int color) {
        g.setColor(color);
        Vector lines = wrapText(text, g.getFont(), width, " ,?!");

        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, x, y + g.getFont().getHeight() * i, anchor);
        }
    }

    // Splits text into lines no wider than width, preferring to break after one of breakChars.
    public static Vector wrapText(String text, Font font, int width, String breakChars) {
        Vector lines = new Vector();
        String remaining = text;
        // Length of the previous line, used as the starting guess for the next one; starting at 1
        // makes the first search grow up from one character.
        int lastLength = 1;

        try {
            while (!remaining.equals("")) {
                int breakIndex;

                // a newline ends the line only if the text before it fits
                if ((breakIndex = remaining.indexOf("\n")) > 0 && font.stringWidth(remaining.substring(0, breakIndex)) > width) {
                    breakIndex = -1;
                }

                if (breakIndex == -1) {
                    // the search starts from the previous line's length, or all that remains
                    // when that is shorter, whose glyphs may still be too wide
                    breakIndex = lastLength > remaining.length() ? remaining.length() : lastLength;
                    // step is -1 when the starting guess already overflows, so the search shrinks,
                    // and +1 otherwise, so it grows.
                    int step = font.stringWidth(remaining.substring(0, breakIndex)) > width ? -1 : 1;

                    // When the guess already covers all that remains and fits, no search runs and
                    // the whole rest becomes the last line.
                    if (breakIndex < remaining.length() || step == -1) {
                        // start from the previous line's length and move until the text just fits
                        while ((font.stringWidth(remaining.substring(0, breakIndex)) > width || font.stringWidth(remaining.substring(0, breakIndex + 1)) <= width) && (breakIndex += step) != remaining.length()) {
                        }
                    }

                    // An empty breakChars keeps the plain width cut.
                    if (!breakChars.equals("")) {
                        int fitIndex = breakIndex;

                        // Runs only when text remains after the cut. The walk checks the character
                        // just before breakIndex and moves left until it finds one of breakChars,
                        // so that character ends the current line. If the widest fitting prefix of
                        // "hello world again" is "hello worl" and space is a break char, the walk
                        // stops just after the space, giving "hello " and leaving "world again". A
                        // line with no break char keeps the cut at fitIndex.
                        if (breakIndex < remaining.length()) {
                            boolean found = false;

                            do {
                                if (breakChars.indexOf(remaining.substring(breakIndex - 1, breakIndex)) != -1) {
                                    found = true;
                                    break;
                                }
                            } while (--breakIndex != 0);

                            if (!found) {
                                breakIndex = fitIndex;
                            }
                        }
                    }
                }

                lastLength = breakIndex;
                lines.addElement(remaining.substring(0, breakIndex));

                if (breakIndex == remaining.length()) {
                    remaining = "";
                } else {
                    remaining = remaining.substring(breakIndex);

                    // A cut made right before a newline drops that newline and adds an empty line,
                    // so a newline after fitting text leaves a blank line between the two parts. A
                    // newline at index 0 gives breakIndex 0 above, which adds an empty line there
                    // as well as this one.
                    if (remaining.substring(0, 1).equals("\n")) {
                        lines.addElement("");
                        remaining = remaining.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the wrapping; the message is printed and the lines found so far
            // are returned.
            System.out.println("getSubsection:" + e);
        }

        return lines;
    }
}
