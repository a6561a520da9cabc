package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the game's fonts. The glyph art of the .ajo font files is missing, so the text is
 * drawn in white with the platform font, medium for the medium fonts and large for the others. The
 * big fonts keep the 36 px line height that the screen's rows and touch areas are laid out for, and
 * their glyphs are centred in it. Anchors are Graphics bits; a box aligns its wrapped lines by them.
 */
public final class BitmapFont
{
    public int lineHeight;
    public int lineGap = 4;
    public int charSpacing = 2;
    private Font plain;
    private Font bold;
    private Font font;

    public BitmapFont(byte[] data, int offset, String name)
    {
        int size = name.indexOf("medium") != -1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        font = plain;
        lineHeight = size == Font.SIZE_MEDIUM ? font.getHeight() : 36;
    }

    /** 0 plain, 1 bold. */
    public void setStyle(int style)
    {
        font = style == 1 ? bold : plain;
    }

    public int charsWidth(char[] text)
    {
        return font.charsWidth(text, 0, text.length);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        drawString(g, text.toCharArray(), x, y, anchor);
    }

    public void drawString(Graphics g, char[] text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawLines(g, text, new short[][] { { 0, (short) text.length } }, x, y, 0, anchor, 0, 1);
    }

    public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor)
    {
        drawText(g, text.toCharArray(), x, y, width, height, anchor);
    }

    /** Wraps the text into the box and aligns the block of lines in it by the anchor. */
    public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor)
    {
        short[][] lines = wrap(text, width);
        int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (height - blockHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - blockHeight;
        }
        drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
    }

    /** Draws the lines first to first + count - 1, each aligned in the width by align. */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int align, int first, int count)
    {
        g.setColor(0xffffff);
        g.setFont(font);
        for (int i = first; i < first + count && i < lines.length; i++) {
            int lineWidth = font.charsWidth(text, lines[i][0], lines[i][1]);
            int lineX = x;
            if ((align & Graphics.HCENTER) != 0) {
                lineX = x + (width - lineWidth) / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                lineX = x + width - lineWidth;
            }
            g.drawChars(text, lines[i][0], lines[i][1], lineX, y + (lineHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + lineGap;
        }
    }

    /** Line breaks for the width: each line is { start, length }, broken at spaces and '\n'. */
    public short[][] wrap(char[] text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int space = -1;
            while (end < text.length && text[end] != '\n'
                    && (end == start || font.charsWidth(text, start, end - start + 1) <= width)) {
                if (text[end] == ' ') {
                    space = end;
                }
                end++;
            }
            int next = end;
            if (end < text.length && text[end] == '\n') {
                next = end + 1;
            } else if (end < text.length) {
                if (text[end] == ' ') {
                    space = end;
                }
                if (space > start) {
                    end = space;
                    next = space + 1;
                }
            }
            lines.addElement(new short[] { (short) start, (short) (end - start) });
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
