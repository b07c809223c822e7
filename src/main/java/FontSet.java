import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap fonts. Each font is a one-row glyph sheet from the "font" section: glyphs side by
 * side, each as wide as its metrics say, all on one baseline; the sheet's height is the line
 * height.
 */
public final class FontSet {

    static FontSet renderer = null;

    Image[] sheets;
    String[] characters;
    short[][] glyphX;
    byte[][] glyphWidths;
    int[] spacing;
    int[] shiftY;

    /** Gives the renderer, made once with room for count fonts. */
    static FontSet create(int count) {
        // Later calls return the same renderer and ignore count.
        if (renderer == null) {
            renderer = new FontSet();
            renderer.sheets = new Image[count];
            renderer.characters = new String[count];
            renderer.glyphX = new short[count][];
            renderer.glyphWidths = new byte[count][];
            renderer.spacing = new int[count];
            renderer.shiftY = new int[count];
        }
        return renderer;
    }

    /**
     * Installs a font: the sheet, its metrics line ("characters TAB width width ..."), the extra
     * space between glyphs and a vertical shift.
     */
    void setFont(int font, Image sheet, String metrics, int offsetX, int offsetY) {
        // The metrics must hold a tab. Without one, indexOf gives -1 and substring throws.
        int tab = metrics.indexOf('\t');
        String chars = metrics.substring(0, tab);
        short[] xs = new short[chars.length()];
        byte[] widths = new byte[chars.length()];
        int x = 0;
        int pos = tab + 1;
        for (int i = 0; i < chars.length(); i++) {
            int end = metrics.indexOf(' ', pos);
            if (end < 0) {
                end = metrics.length();
            }
            // A width must fit in a byte (up to 127).
            widths[i] = (byte) Integer.parseInt(metrics.substring(pos, end));
            // Glyphs sit side by side on the sheet. For example, widths "5 3 6" give x positions
            // 0, 5 and 8.
            xs[i] = (short) x;
            x += widths[i];
            pos = end + 1;
        }
        sheets[font] = sheet;
        characters[font] = chars;
        glyphX[font] = xs;
        glyphWidths[font] = widths;
        spacing[font] = offsetX;
        shiftY[font] = offsetY;
    }

    int lineHeight(int font) {
        return sheets[font].getHeight();
    }

    /** A character the sheet lacks is drawn as '?'. */
    private int glyph(int font, char c) {
        int index = characters[font].indexOf(c);
        // The sheet must hold '?'. Otherwise an unknown character gives index -1 and the array
        // read throws.
        return index >= 0 ? index : characters[font].indexOf('?');
    }

    int stringWidth(int font, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Spacing follows every glyph, the last one too. For example, "ab" with widths 5 and 3
            // and spacing -1 is 6 px wide.
            width += glyphWidths[font][glyph(font, text.charAt(i))] + spacing[font];
        }
        return width;
    }

    /** Draws text with y as its bottom; anchor 0 centres it on x, 1 starts it at x, 2 ends it at x. */
    void drawString(Graphics g, int font, String text, int x, int y, int anchor) {
        if (anchor == 0) {
            x -= stringWidth(font, text) / 2;
        } else if (anchor == 2) {
            x -= stringWidth(font, text);
        }
        // Y is the bottom of the line, so the glyph row starts one sheet height above it. ShiftY
        // moves it down.
        int top = y - lineHeight(font) + shiftY[font];
        for (int i = 0; i < text.length(); i++) {
            int index = glyph(font, text.charAt(i));
            g.drawRegion(sheets[font], glyphX[font][index], 0, glyphWidths[font][index], lineHeight(font), 0, x, top, Graphics.TOP | Graphics.LEFT);
            x += glyphWidths[font][index] + spacing[font];
        }
    }

    /** Breaks text into lines no wider than width, at spaces; a longer word stands on its own line. */
    Vector wrap(int font, String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int pos = 0;
        while (pos < text.length()) {
            // Two spaces in a row give an empty word, which adds an extra space to the line.
            int end = text.indexOf(' ', pos);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(pos, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word is never broken. On an empty line it is kept even when it is wider than
            // width.
            if (line.length() > 0 && stringWidth(font, joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            pos = end + 1;
        }
        // Empty text gives no lines.
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }
}
