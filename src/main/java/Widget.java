import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Defines the basic UI building block widget. In Web terms, the widget
 * represents the graphical representation of a DOM element (no matter the
 * visibility attribute). Subclasses of this widget can be used by containing
 * widgets to show themselves and their contents in a series of visual
 * primitives.
 */
public class Widget {

    /**
     * The parent container for this graphical widget. Used for coordinate
     * translation.
     */
    public Widget parent;
    public String label;
    public int x;
    public int y;
    public int w;
    public int h;
    /** The font that is used as the base font for this widget. */
    public Font font;
    /**
     * Stores font manipulation info, alignment, styles, etc. Use bitwise
     * operations to flag the relative flags you need.
     */
    public int flags;
    public int fgColor;
    public int bgColor;
    //flags
    public boolean bold = false;
    public boolean laidOut;
    public boolean visible = true;
    public AnimationEffect effect = null;
    public boolean focused;
    private int reqWidth = -1;
    private int reqHeight = -1;
    /**
     * The handler that handles commands related to this item.
     *
     * @see Command
     */
    public CommandHandler handler;
    /**
     * The handler that handles events related to this item.
     *
     * @see IndexListener
     */
    public IndexListener listener;
    /**
     * The handler that handles commands related to event notifications of item
     * states.
     *
     * @see ItemListener
     */
    public ItemListener itemHandler;
    /** The command associated with this widget. */
    public Command command;
    /** The left soft key command of this widget. */
    public Command leftCommand;
    /** The right soft key command of this widget. */
    public Command rightCommand;

    /**
     * Constructs a new widget.
     */
    public Widget() {
        // Needs the CanvasScreen bundle to be available, because every widget reads its default
        // colors from it.
        ResourceBundle rb = CanvasScreen.getResources();
        bgColor = rb.getColor("bg.color");
        fgColor = rb.getColor("fg.color");
    }

    /**
     * Notifies a visual update required.
     *
     * @param g graphics context
     */
    public void paint(Graphics g) {
    }

    /**
     * Sets the focus state of the widget.
     *
     * @param state the widget's focus state
     */
    public void setFocused(boolean state) {
        this.focused = state;
    }

    /**
     * Marks the widget as laid out. A plain widget has nothing to lay out; containers lay out
     * their children first.
     */
    public void invalidate() {
        laidOut = true;
    }

    /**
     * Sets the <code>height</code> of this <code>Widget</code>.
     *
     * @param h the height to set (must be non-negative)
     * @throws IllegalArgumentException if h is negative
     */
    public final void setHeight(final int h) {
        // Zero is accepted, and only negative heights are rejected.
        if (h < 0) {
            throw new IllegalArgumentException("Height cannot be negative.");
        }
        this.h = h;
    }

    /**
     * Sets the <code>width</code> of this <code>Widget</code>.
     *
     * @param w the width to set (must be non-negative)
     * @throws IllegalArgumentException if w is negative
     */
    public final void setWidth(final int w) {
        if (w < 0) {
            throw new IllegalArgumentException("Width cannot be negative.");
        }
        this.w = w;
    }

    /**
     * Associates a command with this widget.
     *
     * @param command the <code>Command</code> object to be associated
     */
    public final void setCommand(final Command command) {
        this.command = command;
        // commandsSet is sticky. Once true it stays true, even if later calls pass null.
        commandsSet = commandsSet || handler != null || listener != null || itemHandler != null || this.command != null;
    }

    /**
     * Sets the <code>CommandHandler</code> for this widget, replacing any
     * previous one.
     *
     * @param handler the new <code>CommandHandler</code> to be used
     */
    public final void setCommandListener(final CommandHandler handler) {
        this.handler = handler;
        commandsSet = commandsSet || this.handler != null || listener != null || itemHandler != null || this.command != null;
    }

    /**
     * Sets an event listener for this widget.
     *
     * @param listener the new event handler
     */
    public final void setEventListener(final IndexListener listener) {
        this.listener = listener;
        commandsSet = commandsSet || this.handler != null || this.listener != null || itemHandler != null || this.command != null;
    }
    public boolean commandsSet;

    /**
     * Checks if a event handler was set for this widget.
     *
     * @return true if set, false otherwise
     */
    public boolean hasCommands() {
        return commandsSet;
    }

    /**
     * Checks whether this item {@link #contains} a point relative to the
     * widget's own origin, specified by coordinates x and y.
     *
     * @param x x-coordinate of the reference point
     * @param y y-coordinate of the reference point
     * @return true if the points cuts the interior of this Widget
     */
    public boolean contains(final int x, final int y) {
        // x and y are relative to this widget's origin. w and h are exclusive bounds.
        return (x >= 0 && y >= 0 && x < w && y < h);
    }

    /**
     * Checks whether this item intersects another rectangle.
     *
     * @param x x-coordinate of the reference rectangle
     * @param y y-coordinate of the reference rectangle
     * @param w width of the reference rectangle
     * @param h height of the reference rectangle
     * @return true if the two rectangles intersect
     */
    public final boolean intersects(final int x, final int y, final int w, final int h) {
        // Returns true only when the two rectangles overlap by at least one pixel. Separated or
        // edge-touching rectangles give false, as does any zero or negative size. Example: this at
        // (0,0,10,10) against (10,0,5,5) gives false.
        int mine_w = this.w;
        int mine_h = this.h;
        if (w <= 0 || h <= 0 || mine_w <= 0 || mine_h <= 0) {
            // Width or height of elements is zero
            return false;
        }
        int mine_x1 = this.x;
        int mine_y1 = this.y;
        int x2 = x + w;
        int y2 = y + h;
        // Check collision between rectangles (simple version)
        int mine_x2 = mine_x1 + mine_w;
        int mine_y2 = mine_y1 + mine_h;
        // Check edges
        if ((x2 >= x && x2 <= mine_x1) || (y2 >= y && y2 <= mine_y1) || (mine_x2 >= mine_x1 && mine_x2 <= x) || (mine_y2 >= mine_y1 && mine_y2 <= y)) {
            return false;
        }
        return true;
    }

    /**
     * Forces a repainting of the widget space by invoking the
     * {@link #repaintRegion(int, int, int, int)} method.
     */
    public final void repaint() {
        repaintRegion(0, 0, w, h);
    }

    /**
     * Forces a repainting of (part of) the widget by asking the widget's
     * parent to do it.
     *
     * @param x x-coordinate of the region to repaint
     * @param y y-coordinate of the region to repaint
     * @param w width of the region to repaint
     * @param h height of the region to repaint
     */
    public final void repaintRegion(final int x, final int y, final int w, final int h) {
        if (parent != null) {
            // Offsets accumulate up the parent chain. The topmost widget hands the region to
            // CanvasScreen in its coordinates.
            parent.repaintRegion(this.x + x, this.y + y, w, h);
        } else {
            CanvasScreen.getInstance().repaintRegion(this.x + x, this.y + y, w, h);
        }
    }

    /**
     * Gets the requested size of this <code>Widget</code>. This method
     * returns the requested widget size as set by the application using the
     * <code>setRequestedSize()</code> method.
     *
     * @return <code>int</code> array with 2 elements
     */
    public final int[] getRequestedSize() {
        // Null until setRequestedSize has been called, because -1 marks "not requested".
        if (reqWidth == -1 || reqHeight == -1) {
            return null;
        }
        return new int[]{reqWidth, reqHeight};
    }

    /**
     * Returns the dimensions of the contents of this widget.
     *
     * @return int array[2]{width, height}
     */
    public int[] getContentSize() {
        return new int[]{0, 0};
    }

    /**
     * Returns the height of the widget's contents.
     *
     * @return height in pixels of the widget's contents
     */
    public int getContentHeight() {
        return 0;
    }

    public final void setRequestedSize(int w, int h) {
        if (w < 0 || h < 0) {
            throw new IllegalArgumentException("Dimensions can not be negative: " + w + "/" + h);
        }
        this.reqWidth = w;
        this.reqHeight = h;
        // Setting a requested size calls for a new layout.
        laidOut = false;
    }

    /**
     * An event invoked when the pointer is pressed over a widget.
     *
     * @param x x-coordinate relative to the widget owner of the event
     * @param y y-coordinate relative to the widget owner of the event
     */
    public void onPointerPressed(int x, int y) {
    }

    /**
     * An event invoked when the pointer is released over a widget.
     *
     * @param x x-coordinate relative to the widget owner of the event
     * @param y y-coordinate relative to the widget owner of the event
     */
    public void onPointerReleased(int x, int y) {
    }

    /**
     * An event invoked when the pointer is dragged over a widget.
     *
     * @param x x-coordinate relative to the widget owner of the event
     * @param y y-coordinate relative to the widget owner of the event
     */
    public void onPointerDragged(int x, int y) {
    }

    /**
     * An event invoked when a key is pressed over a widget.
     *
     * @param keyCode the keycode of the triggering key
     */
    public void onKeyPressed(int keyCode) {
    }

    /**
     * A helper method used for notifying containers that the state of this
     * widget changed and that the container, if intersted, should be
     * notified.
     *
     * @param index the index of this widget in its parent
     */
    public void fireEvent(int index) {
        // Without a listener the event is simply dropped.
        if (listener != null) {
            listener.onChildChanged(index, this);
        }
    }

    /**
     * Sets the left standard soft key command of this widget.
     *
     * @param command The command to set as leftCommand
     */
    public final void setLeftCommand(Command command) {
        this.leftCommand = command;
        // Registers with CanvasScreen on every call, including repeated ones.
        CanvasScreen.getInstance().registerWidget(this);
    }

    /**
     * Sets the right standard soft key command of this widget.
     *
     * @param command The command to set as rightCommand
     */
    public final void setRightCommand(Command command) {
        this.rightCommand = command;
        CanvasScreen.getInstance().registerWidget(this);
    }

    public String toString() {
        return super.toString() + ((label != null) ? " [" + label + "]" : "");
    }

    public final int getFontSize() {
        int size = 8;
        // 32 wins over 8, which wins over 16, and the default is 8. Flags of 40 (32 | 8) give 32.
        if ((flags & 32) == 32) {
            size = 32;
        } else if ((flags & 8) == 8) {
            size = 8;
        } else if ((flags & 16) == 16) {
            size = 16;
        }
        return size;
    }

    public final int getFontFace() {
        int face = 4;
        // 1 wins over 4, which wins over 2, and the default is 4. Flags of 3 give 1.
        if ((flags & 1) == 1) {
            face = 1;
        } else if ((flags & 4) == 4) {
            face = 4;
        } else if ((flags & 2) == 2) {
            face = 2;
        }
        return face;
    }
    
    public final void translate(int dx, int dy) {
        // Repaints before moving so the old area is redrawn. This call does not repaint the new
        // area.
        repaint();
        x += dx;
        y += dy;
    }

    public final void setPosition(int x, int y) {
        repaint();
        this.x = x;
        this.y = y;
    }

    public final void setEffect(AnimationEffect effect) {
        // Detaches the effect from its previous owner so two widgets never point at the same
        // effect. Any effect this widget held before keeps its parent link.
        if (effect.parent != null && effect.parent.effect == effect) {
            effect.parent.effect = null;
        }
        effect.parent = this;
        this.effect = effect;
    }
}
