/*
 * Paints a gradient as one solid line per pixel row or column, each line coloured by linear
 * interpolation between the two end colours. Rounded fills shorten the lines near both ends, and
 * any direction other than 1 is drawn top to bottom.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Two-colour gradient fills (colours 0xRRGGBB). Direction 0 blends top to bottom, 1 left to right.
 */
public final class Gradient {

    public static void fill(Graphics g, int fromRgb, int toRgb, int x, int y, int width, int height, int direction) {
        fillRounded(g, fromRgb, toRgb, x, y, width, height, direction, 0);
    }

    /**
     * Same as fill, with the corners cut back by arc pixels.
     */
    public static void fillRounded(Graphics g, int fromRgb, int toRgb, int x, int y, int width, int height, int direction, int arc) {
        int steps = direction == 1 ? width : height;
        for (int i = 0; i < steps; i++) {
            // edge is the distance to the nearer end line; with arc 3 the first and last lines are
            // inset 3, then 2, then 1, and after that lines run full length.
            int edge = Math.min(i, steps - 1 - i);
            int inset = edge < arc ? arc - edge : 0;
            g.setColor(blend(fromRgb, toRgb, i, steps - 1));
            if (direction == 1) {
                g.drawLine(x + i, y + inset, x + i, y + height - 1 - inset);
            } else {
                g.drawLine(x + inset, y + i, x + width - 1 - inset, y + i);
            }
        }
    }

    private static int blend(int from, int to, int pos, int max) {
        // A gradient one line long has max 0, which would divide by zero below, so it takes the
        // start colour.
        if (max <= 0) {
            return from;
        }
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            // Each channel is interpolated on its own, multiplying before dividing to keep
            // precision: red from 0 to 255 at pos 1 of max 2 gives 127.
            rgb |= (a + (b - a) * pos / max) << shift;
        }
        return rgb;
    }
}
