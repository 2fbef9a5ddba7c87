/*
 * Wraps one content container as child 0 and shows a pageX by pageY window of it, offset by offX
 * and offY. invalidate sizes the window, lays the content out at full size and re-clamps the
 * offset through moveTo. Keys scroll through SlideEffects run by CanvasScreen, and getX and getY
 * report the scroll offset, which CanvasScreen.setFocus uses to bring the focused widget into
 * view. paint shifts the content by the offset and draws the scrollbar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling viewport around one content container. The content is laid out at the viewport
 * size or larger and painted shifted by the scroll offset.
 */
public class Cursor extends ComponentContainer {

    /** Bit 1 scrolls vertically; bit 0x100 makes LEFT and RIGHT scroll horizontally by pageX. */
    public int mode;
    /** UP and DOWN scroll step. */
    public int stepY;
    /** Viewport width and height. */
    public int pageX;
    public int pageY;
    /** The size the content container reports as its own content size. */
    public int contentWidth;
    public int contentHeight;
    /** Draws a scrollbar when set. */
    public boolean scrollable;
    /** As a popup: takes all key and pointer input. */
    public boolean modal;
    /** As a popup: closes after one of its widgets fires a command. */
    public boolean autoClose;

    /**
     * Scroll offsets into the content, kept in range by moveTo.
     */
    private int offX;
    private int offY;

    public Cursor(ComponentContainer content, int mode, boolean scrollable) {
        add(content);
        this.mode = mode;
        this.scrollable = scrollable;
        // One step is one line of the theme's "font".
        stepY = CanvasScreen.getResources().getFont("font").getHeight();
    }

    /**
     * The viewport takes the requested size, or the content size of this Cursor; the content is
     * laid out afterwards and keeps the scroll offset in range.
     */
    public void invalidate() {
        int[] size;
        if ((size = getRequestedSize()) == null) {
            size = getContentSize();
        }
        // The viewport and the reported content size are the same, so the surrounding layout gives
        // this Cursor just the window.
        pageX = contentWidth = size[0];
        pageY = contentHeight = size[1];
        // Lays out at the window size first; the content's own invalidate below then gives it its
        // full size.
        super.invalidate();
        // MaxSizeLayout sized the content to the viewport; its own layout gives it its full size
        getChild(0).invalidate();
        // Re-clamps the old offset against the new content size, so a shorter page pulls the
        // offset back.
        moveTo(offX, offY);
    }

    /**
     * Keys go to the content, which moves the focus and scrolls this Cursor past either end. With
     * nothing focusable the arrow keys scroll directly.
     */
    public void fireEvent(int keyCode) {
        ComponentContainer content = (ComponentContainer) getChild(0);
        // Only when the content has no focusable widget do arrow keys scroll here; otherwise the
        // content moves the focus.
        if (content.getFocusables(true).size() == 0) {
            int gameAction = CanvasScreen.getInstance().getGameAction(keyCode);
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                scrollY(gameAction == Canvas.UP ? -stepY : stepY);
                return;
            }
            if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                int d = (gameAction == Canvas.LEFT) ? -1 : 1;
                // The mode 257 that BrowserEngine passes has this bit, so there LEFT and RIGHT
                // move by one viewport width.
                if ((mode & 0x100) == 0x100) {
                    scrollX(d * pageX);
                } else {
                    // Without the bit, LEFT and RIGHT page up and down by one viewport height.
                    scrollY(d * pageY);
                }
                return;
            }
        }
        content.fireEvent(keyCode);
    }

    public void scrollX(int dx) {
        // Animated from the current offset; the target is not clamped here.
        CanvasScreen.getInstance().runEffect(this, new SlideEffect(this, offX, offY, offX + dx, offY));
    }

    public void scrollY(int dy) {
        CanvasScreen.getInstance().runEffect(this, new SlideEffect(this, offX, offY, offX, offY + dy));
    }

    /**
     * Sets the scroll offset, kept between 0 and the content size less the viewport.
     */
    public void moveTo(int x, int y) {
        if (size() == 0) { // its page went into a new Cursor, as when the browser shows the page again
            return;
        }
        Widget content = getChild(0);
        // Example: content 400 high, viewport 100: y 350 becomes 300 and y -20 becomes 0; content
        // shorter than the viewport always gives 0.
        if (x > content.w - pageX) {
            x = content.w - pageX;
        }
        if (y > content.h - pageY) {
            y = content.h - pageY;
        }
        offX = (x < 0) ? 0 : x;
        offY = (y < 0) ? 0 : y;
        repaint();
    }

    /** Horizontal scroll offset. */
    public int getX() {
        return offX;
    }

    /** Vertical scroll offset. */
    public int getY() {
        return offY;
    }

    /**
     * Drops the cached focus order, so the focus is worked out afresh.
     */
    public void setSelection(int a, int b) {
        focusables = null;
        ((ComponentContainer) getChild(0)).focusables = null;
    }

    public void paint(Graphics g) {
        if (size() == 0) { // as in moveTo
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.clipRect(0, 0, w, h);
        // Shifting by the negative offset puts the window's corner at this widget's origin.
        g.translate(-offX, -offY);
        super.paint(g);
        g.translate(offX, offY);
        g.setClip(cx, cy, cw, ch);

        Widget content = getChild(0);
        if (scrollable && content.h > h) {
            g.setColor(fgColor);
            // Thumb position and length scale by h/content.h: with h 100, content 400 and offset
            // 150 the thumb starts at 37 and is 25 long, in a 2-pixel strip at the right edge.
            g.fillRect(w - 2, offY * h / content.h, 2, h * h / content.h);
        }
    }
}
