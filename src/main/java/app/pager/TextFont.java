package app.pager;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the phone in one colour, which wraps and draws text in boxes. A line takes
 * height + lineSpacing, which is also ascent + descent.
 */
public final class TextFont {

    public Font font;
    public int color;
    public int ascent;
    public int descent;
    public int height;
    public int lineSpacing = 1;

    public TextFont(Font font, int color) {
        this.font = font;
        this.color = color;
        height = font.getHeight();
        ascent = font.getBaselinePosition();
        descent = height + lineSpacing - ascent;
    }

    public int measureWidth(char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    /**
     * Splits the text into lines no wider than width, as inclusive [start, end] ranges. Lines break
     * at '\n' and at spaces; a word wider than the line is cut.
     */
    public short[][] wrap(char[] chars, int width) {
        short[][] lines = new short[chars.length + 1][];
        int count = 0;
        int start = 0;
        while (start <= chars.length) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.length && chars[end] != '\n') {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                if (font.charsWidth(chars, start, end - start + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            if (end < chars.length && chars[end] != '\n' && lastSpace >= start) {
                // Too wide: break at the last space, which is left out of both lines
                lines[count++] = new short[]{(short) start, (short) (lastSpace - 1)};
                start = lastSpace + 1;
            } else {
                lines[count++] = new short[]{(short) start, (short) (end - 1)};
                start = end < chars.length && chars[end] == '\n' ? end + 1 : end;
                if (end >= chars.length) {
                    break;
                }
            }
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    // One line at (x, y) with the Graphics anchor
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        drawWrapped(g, chars, x, y, width, height, anchor, wrap(chars, width));
    }

    public void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        drawString(g, text, x, y, width, height, anchor);
    }

    /**
     * Draws the wrapped lines in the box: anchor 4 left, 1 centre, 8 right; 16 top, 2 middle, 32
     * bottom.
     */
    public void drawWrapped(Graphics g, char[] chars, int x, int y, int width, int height, int anchor, short[][] lines) {
        int lineHeight = ascent + descent;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (height - lines.length * lineHeight) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - lines.length * lineHeight;
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            int length = lines[i][1] - lines[i][0] + 1;
            if (length <= 0) {
                continue;
            }
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (width - font.charsWidth(chars, lines[i][0], length)) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += width - font.charsWidth(chars, lines[i][0], length);
            }
            g.drawChars(chars, lines[i][0], length, lineX, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawLayout(Graphics g, char[] chars, int x, int y, int width, int height, int anchor, short[][] lines) {
        drawWrapped(g, chars, x, y, width, height, anchor, lines);
    }
}
