/*
 * Breaks a string into lines that fit a pixel width and paints them with per-line alignment, also
 * serving as a selectable menu row. invalidate must run after the text, width or font changes,
 * because getContentSize, getContentHeight, getLastLineWidth and paint all read the lines it
 * fills. Only the first line is narrowed by firstLineX, so a layout can continue text after other
 * elements on the same line. The inherited flags, size, colours and focus decide how paint places
 * and highlights the lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text, also used as a menu row. The first line starts firstLineX pixels in, so the
 * text can continue a line that other elements began; later lines start at 0.
 */
public class TextElement extends Widget {

    /** The wrapped lines. */
    public Vector lines = new Vector();
    /** 2 marks a menu row, highlighted across its whole width when focused. */
    public int style;
    /** Extra pixels above the text. */
    public int extra;

    private String text;
    private int maxWidth;
    /**
     * Pixels already taken on the first line; it reduces only that line's available width.
     */
    private int firstLineX;

    public TextElement(String text, int width) {
        this(text, width, 0);
    }

    public TextElement(String text, int width, int firstLineX) {
        this.text = text;
        this.maxWidth = width;
        this.firstLineX = firstLineX;
    }

    /**
     * Falls back to the default font when none was set, so measuring and painting always have one.
     */
    private Font font() {
        return (font != null) ? font : Font.getDefaultFont();
    }

    /**
     * Wraps the text at spaces, or inside a word too long for a line. When not even one character
     * fits after firstLineX, the first line stays empty.
     */
    public void invalidate() {
        Font f = font();
        lines.removeAllElements();
        int start = 0;
        int len = text.length();
        // Example with 6-pixel characters, maxWidth 30 and firstLineX 0: "hello world" stops at
        // index 5, a space, so "hello" is kept, the space skipped and "world" follows. "hi there"
        // stops at 'e', backs up to the space at 2 and gives "hi" and "there".
        int avail = maxWidth - firstLineX;
        while (start < len) {
            int end = start;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n' && f.substringWidth(text, start, end - start + 1) <= avail) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // lastSpace must lie beyond start so a break never makes an empty line from a leading
            // space; a word that fills the line alone is cut where measuring stopped.
            if (end < len && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            // Forcing one character guarantees progress for a glyph wider than the line, except
            // that the first line stays empty when firstLineX leaves no room. A '\n' at start also
            // yields an empty line, so "a\n\nb" gives "a", "" and "b".
            if (end == start && text.charAt(end) != '\n' && (lines.size() > 0 || firstLineX == 0)) {
                end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // One separating space or newline is consumed so the next line does not begin with it;
            // any further spaces stay.
            if (start < len && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
            // From the second line on, the full maxWidth is available.
            avail = maxWidth;
        }
        super.invalidate();
    }

    private int lineX(int i) {
        return (i == 0) ? firstLineX : 0;
    }

    public int getContentHeight() {
        return lines.size() * font().getHeight() + extra;
    }

    public int[] getContentSize() {
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            // The first line's width includes firstLineX, so the result is the extent measured
            // from the widget's left edge.
            int lw = lineX(i) + font().stringWidth((String) lines.elementAt(i));
            if (lw > width) {
                width = lw;
            }
        }
        return new int[]{width, getContentHeight()};
    }

    /**
     * The width of the last line, which is where the text leaves the line cursor.
     */
    public int getLastLineWidth() {
        if (lines.size() == 0) {
            return 0;
        }
        // The last line's text width alone, without firstLineX; 0 when invalidate produced no
        // lines.
        return font().stringWidth((String) lines.lastElement());
    }

    public int getLastLineHeight() {
        return font().getHeight();
    }

    /**
     * Aligns by flags: 1 centre, 2 right, else left; 32 middle, 16 bottom, else top.
     */
    public void paint(Graphics g) {
        Font f = font();
        int fh = f.getHeight();
        int top = extra;
        // Example: h 40 and content height 30 move the text down by 5 for middle and by 10 for
        // bottom, both added to extra.
        if ((flags & 32) == 32) {
            top += (h - getContentHeight()) / 2;
        } else if ((flags & 16) == 16) {
            top += h - getContentHeight();
        }
        int textColor = bgColor;
        // A bgColor of 0xff000000 is replaced by the resources' "bg.color" value for the focused
        // text colour.
        if (textColor == 0xff000000) {
            textColor = CanvasScreen.getResources().getColor("bg.color");
        }
        g.setFont(f);
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            int lw = f.stringWidth(s);
            int lx = lineX(i);
            // Centre or right alignment overrides lineX, so firstLineX has no effect then; with w
            // 100 and a 40-pixel line, centre gives x 30 and right gives x 60.
            if ((flags & 1) == 1) {
                lx = (w - lw) / 2;
            } else if ((flags & 2) == 2) {
                lx = w - lw;
            }
            int ly = top + i * fh;
            // Focus inverts the colours: a box is filled in fgColor, across the full width for a
            // menu row or just under the text otherwise, and the text is drawn over it in
            // textColor.
            if (focused) {
                g.setColor(fgColor);
                if (style == 2) {
                    g.fillRect(0, ly, w, fh);
                } else {
                    g.fillRect(lx, ly, lw, fh);
                }
                g.setColor(textColor);
            } else {
                g.setColor(fgColor);
            }
            g.drawString(s, lx, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
