/*
 * Maps HTML colour names and the text of align, valign and style attributes to values an HtmlNode
 * keeps: colours become RGB ints and alignment becomes bit flags. applyStyle splits the attribute
 * into declarations and runs every value through parseColor. It then stores a colour, ORs the
 * align bits from parseAlign or parseValign into the node, or adds bold or italic to its font. All
 * members are static, and colors is filled once in the static initializer before any call can read
 * it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * HTML colour names, align and valign values, and the style attribute.
 */
public final class StyleParser {

    /** Lower-case HTML colour name to its RGB value as an Integer. */
    public static Hashtable colors = new Hashtable();

    static {
        // The two arrays pair up by index, so a name added here needs its value at the same
        // position in values below.
        String[] names = {"black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
            "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};
        int[] values = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
            0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};
        for (int i = 0; i < names.length; i++) {
            colors.put(names[i], new Integer(values[i]));
        }
    }

    /**
     * With only a private constructor, no instance can be created and everything is reached
     * through the class.
     */
    private StyleParser() {
    }

    /**
     * @return 4 for left, 1 for center, 2 for right, 0 otherwise
     */
    public static int parseAlign(String s) {
        // Input is trimmed and lower-cased, so " Center " returns 1; these numbers, and those of
        // parseValign, are the same bits TextElement.paint tests in its flags.
        s = s.trim().toLowerCase();
        if ("left".equals(s)) {
            return 4;
        } else if ("center".equals(s)) {
            return 1;
        } else if ("right".equals(s)) {
            return 2;
        }
        return 0;
    }

    /**
     * @return 8 for top, 32 for middle, 16 for bottom or baseline, 0 otherwise
     */
    public static int parseValign(String s) {
        // Both bottom and baseline map to 16, so they align alike.
        s = s.trim().toLowerCase();
        if ("top".equals(s)) {
            return 8;
        } else if ("middle".equals(s)) {
            return 32;
        } else if ("bottom".equals(s) || "baseline".equals(s)) {
            return 16;
        }
        return 0;
    }

    /**
     * Applies the "property: value;" pairs of a style attribute: color, background-color,
     * text-align, vertical-align, font-weight bold and font-style italic. Unknown properties and
     * values are ignored.
     */
    public static void applyStyle(HtmlNode n, String css) {
        int start = 0;
        // A trailing ';' sets start to css.length() and ends the loop; an empty css runs no
        // iteration at all.
        while (start < css.length()) {
            int end = css.indexOf(';', start);
            if (end < 0) {
                end = css.length();
            }
            String pair = css.substring(start, end);
            start = end + 1;
            int i = pair.indexOf(':');
            // Empty pieces, such as the one between ";;", and pieces without a colon are skipped.
            if (i < 0) {
                continue;
            }
            String name = pair.substring(0, i).trim().toLowerCase();
            // The value is everything after the first colon, so "background: url(a:b)" keeps
            // "url(a:b)"; lower-casing lets "RED" and "#FF0000" both match.
            String value = pair.substring(i + 1).trim().toLowerCase();
            // The colour is parsed before the name is checked, so for a property such as
            // text-align it is usually null and simply unused.
            Integer color = parseColor(value);
            if ("color".equals(name) && color != null) {
                n.color = color.intValue();
            } else if (("background-color".equals(name) || "background".equals(name)) && color != null) {
                n.bgColor = color.intValue();
            } else if ("text-align".equals(name)) {
                // Horizontal and vertical values share one int: "text-align: center;
                // vertical-align: middle" gives 1 | 32 = 33.
                n.align |= parseAlign(value);
            } else if ("vertical-align".equals(name)) {
                n.align |= parseValign(value);
            } else if (n.font != null && "font-weight".equals(name) && "bold".equals(value)) {
                // Bold is added to the current style with face and size kept; a node without a
                // font ignores the declaration.
                n.font = Font.getFont(n.font.getFace(), n.font.getStyle() | Font.STYLE_BOLD, n.font.getSize());
            } else if (n.font != null && "font-style".equals(name) && "italic".equals(value)) {
                n.font = Font.getFont(n.font.getFace(), n.font.getStyle() | Font.STYLE_ITALIC, n.font.getSize());
            }
        }
    }

    /** A colour name or "#rrggbb"; null when neither. */
    private static Integer parseColor(String value) {
        // Only the six-digit form is read: "#ff0000" gives 0xFF0000, while "#f00" has length 4,
        // falls through to the name lookup and yields null.
        if (value.startsWith("#") && value.length() == 7) {
            try {
                return new Integer(Integer.parseInt(value.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return (Integer) colors.get(value);
    }
}
