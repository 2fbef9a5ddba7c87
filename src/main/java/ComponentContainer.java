/*
 * Keeps an ordered Vector of child widgets and has a LayoutListener place them. It paints the
 * children in that order, sends pointer events to the first child under the point, and moves focus
 * among focusable descendants when an arrow key arrives. The laidOut flag ties these together: add
 * and removeAt clear it, and invalidate sets it once every child is invalidated and the layout has
 * run. paint stops at a child whose flag is false and requests a repaint instead. The focusables
 * list is built on the first arrow key and dropped by invalidate. A focus move that runs past the
 * list's end scrolls a parent Cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A base container for holding a collection of child components. Other
 * container classes typically extend this class.
 *
 */
public class ComponentContainer extends Widget {

    public Vector children;
    /**
     * Used when the constructor gets null or the no-argument constructor is called.
     */
    public LayoutListener layout = MaxSizeLayout.INSTANCE;
    /**
     * Cached by fireEvent and cleared only by invalidate; add and remove leave it as it is.
     */
    public Vector focusables = null;

    public ComponentContainer () {
        this (null);
    }

    public ComponentContainer (LayoutListener layout) {
        children = new Vector ();
        if (layout != null) {
            this.layout = layout;
        }
    }

    /**
     * Final and always false. A widget of this class or a subclass is therefore listed by
     * getFocusables only through its Cursor check or by being searched into, and reaches the
     * pointer handlers only through the instanceof check.
     */
    public final boolean hasCommands () {
        return false;
    }

    /**
     * Detaches the widget from its previous container first, so it sits in exactly one children
     * list; adding a widget already here moves it to the end. Clearing laidOut marks this
     * container as needing invalidate.
     */
    public final void add (Widget component, Object constraints) {
        if (component.parent != null && component.parent instanceof ComponentContainer) {
            ((ComponentContainer)component.parent).remove (component);
        }

        component.parent = this;
        children.addElement (component);
        laidOut = false;
    }

    public final void add (Widget component) {
        add (component, null);
    }

    /**
     * Returns false and changes nothing when the widget is not a direct child.
     */
    public boolean remove (Widget component) {
        int index;

        if ((index = indexOf (component)) > -1) {
            removeAt (index);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Besides unlinking the child, removes any effect attached to it from the canvas. An index
     * outside the Vector throws ArrayIndexOutOfBoundsException from elementAt.
     */
    public final Widget removeAt (int index) {
        Widget component;

        if ((component = (Widget)children.elementAt (index)) != null) {
            component.parent = null;
            children.removeElementAt (index);
            laidOut = false;

            if (component.effect != null) {
                CanvasScreen.getInstance ().removeEffect (component.effect);
            }
            component.parent = null;
        }

        return component;
    }

    public void paint (Graphics g) {
        // The translation and clip are captured on entry, so each child's paint may change them
        // and the next child still starts from the same state.
        int tx = g.getTranslateX ();
        int ty = g.getTranslateY ();
        int cx = g.getClipX ();
        int cy = g.getClipY ();
        int cw = g.getClipWidth ();
        int ch = g.getClipHeight ();

        // The fill is skipped when bgColor equals 0xff000000; otherwise it covers only the current
        // clip.
        if (bgColor != 0xff000000) {
            g.setColor (bgColor);
            g.fillRect (cx, cy, cw, ch);
        }

        for (int i = 0; i < children.size(); i++) {
            Widget component = (Widget)children.elementAt (i);

            // A child with laidOut false stops painting here: this container is marked
            // likewise and a repaint is requested from the parent, or from itself at the root, so
            // the remaining children are not drawn in this pass.
            if (!component.laidOut) {
                laidOut = false;
                if (parent != null) {
                    parent.repaint ();
                }
                else {
                    repaint ();
                }
                return;
            }

            // The laidOut test runs first, so an invisible child that is not laid out still stops
            // painting.
            if (!component.visible) {
                continue;
            }

            // DO NOT DRAW ANYTHING OUTSIDE THE CLIP RECT!!!

            if (component.effect == null) {
                if (component.intersects (cx, cy, cw, ch)) {
                    // clipRect intersects the incoming clip with the child's bounds, so the child
                    // cannot draw past either of them.
                    g.clipRect (component.x, component.y, component.w, component.h);
                    g.translate (component.x, component.y);
                    component.paint (g);
                    // Restores the entry translation whatever the child left behind. Example:
                    // entry tx 10 and child x 5 give 15, and translating by 10 minus 15 returns to
                    // 10.
                    g.translate (tx - g.getTranslateX (), ty - g.getTranslateY ());
                    g.setClip (cx, cy, cw, ch);
                }
            }
            else {
                // A child with an effect is painted through the effect, using the effect's bounds
                // instead of the child's.
                if (component.effect.intersects (cx, cy, cw, ch)) {
                    g.clipRect (component.effect.x, component.effect.y, component.effect.w, component.effect.h);
                    g.translate (component.effect.x, component.effect.y);
                    component.effect.paint (g);
                    g.translate (tx - g.getTranslateX (), ty - g.getTranslateY ());
                    g.setClip (cx, cy, cw, ch);
                }
            }
        }

        // The border is drawn last, over the children, along the container's inner edge.
        if (bold) {
            g.setColor (CanvasScreen.getResources().getColor ("border.color"));
            g.drawRect (0, 0, w-1, h-1);
        }
    }

    /**
     * Children are invalidated before the layout runs so it sees their current sizes; laidOut
     * is set true only afterwards.
     */
    public void invalidate () {
        // Dropping the cache makes the next arrow key rebuild it from the current child tree.
        focusables = null;

        for (int i = 0; i < children.size(); i++) {
            Widget component = (Widget)children.elementAt (i);
            component.invalidate ();

            if (!component.laidOut) {
                // A child that fails to lay out is only logged; paint will later stop at it and
                // ask for another repaint.
                Log.warn ("Failed to validate component " + component.getClass().getName ());
            }
        }

        layout.layoutChanged (this);
        laidOut = true;
    }

    /**
     * Coordinates are shifted into the child's frame by subtracting its origin, e.g. a drag at
     * 50,30 over a child at 40,20 reaches it as 10,10. Only the first child, in order, that
     * contains the point is considered. It gets the event only if it has commands or is a
     * container. A drag, unlike a press or a release, also moves canvas focus to it.
     */
    public void onPointerDragged (int x, int y) {
        for (int i = 0; i < children.size (); i++) {
            Widget c = (Widget)children.elementAt (i);

            int ox = x - c.x;
            int oy = y - c.y;

            if (c.contains (ox, oy)) {
                if (c.hasCommands () || c instanceof ComponentContainer) {
                    CanvasScreen.getInstance ().setFocus (c);
                    c.onPointerDragged (ox, oy);
                }
                break;
            }
        }

        // The container's own handler always runs with the unshifted coordinates, whether or not a
        // child took the event.
        super.onPointerDragged (x, y);
    }

    public void onPointerPressed (int x, int y) {
        for (int i = 0; i < children.size (); i++) {
            Widget c = (Widget)children.elementAt (i);

            int ox = x - c.x;
            int oy = y - c.y;

            if (c.contains (ox, oy)) {
                if (c.hasCommands () || c instanceof ComponentContainer) {
                    c.onPointerPressed (ox, oy);
                }
                break;
            }
        }

        super.onPointerPressed (x, y);
    }

    public void onPointerReleased (int x, int y) {

        for (int i = 0; i < children.size (); i++) {
            Widget c = (Widget)children.elementAt (i);

            int ox = x - c.x;
            int oy = y - c.y;

            if (c.contains (ox, oy)) {
                if (c.hasCommands () || c instanceof ComponentContainer) {
                    c.onPointerReleased (ox, oy);
                }
                break;
            }
        }
        super.onPointerReleased (x, y);
    }

    /**
     * Sums x and y up the parent chain and stops before container, so container's own position is
     * left out. If container is not an ancestor, the sum runs to the root. Example: a widget at
     * 5,7 in a panel at 10,20 inside container yields 15,27.
     */
    public static int[] offsetOf (Widget component, ComponentContainer container) {
        int offset[] = new int[] {0,0};

        while (component != null && component != container) {
            offset[0] += component.x;
            offset[1] += component.y;
            component = component.parent;
        }

        return offset;
    }

    /**
     * Only arrow game actions are handled here; any other key goes straight to the superclass. The
     * index c starts at the first focusable for DOWN and RIGHT and at the last for UP and LEFT.
     * next is the step taken from the current focus.
     */
    public void fireEvent (int keyCode) {
        CanvasScreen canvas = CanvasScreen.getInstance ();
        int gameAction;

        if ((gameAction = canvas.getGameAction (keyCode)) == Canvas.UP ||
            gameAction == Canvas.DOWN ||
            gameAction == Canvas.LEFT ||
            gameAction == Canvas.RIGHT)
        {
            if (focusables == null) {
                focusables = getFocusables (true);
            }

            if (focusables.size() > 0) {
                int c = 0, next = 1;

                if (layout instanceof GridLayout) {
                    // In a grid, vertical moves jump a whole row. Example: with 3 columns and
                    // focus at index 4, DOWN gives 7 and UP gives 1.
                    int columns = ((GridLayout)layout).columns;
                    if (gameAction == Canvas.UP) {
                        next = -columns;
                        c = focusables.size()-1;
                    }
                    else if (gameAction == Canvas.DOWN) {
                        next = columns;
                        c = 0;
                    }
                    else if (gameAction == Canvas.LEFT) {
                        next = -1;
                        c = focusables.size()-1;
                    }
                    else {
                        next = 1;
                        c = 0;
                    }
                }

                else {
                    if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                        next = -1;
                        c = focusables.size()-1;
                    }
                    else {
                        next = 1;
                        c = 0;
                    }
                }

                Widget focused;
                int index;
                // If the focused widget is not in this list, c keeps the starting end chosen
                // above.
                if ((focused = canvas.focused) != null && (index = focusables.indexOf (focused)) > -1) {
                    c = index + next;
                    // Only clamp when the current focus is not at either end of the list.
                    if (index > 0 && index < focusables.size()-1) {
                        // Example with 5 focusables in 3 columns: focus at 2 and DOWN give 5,
                        // which is clamped to 4. Focus at 4 and RIGHT also give 5, but this is not
                        // clamped, so the move falls out of range below.
                        if (c < 0) {
                            c = 0;
                        }
                        else if (c > focusables.size()-1) {
                            c = focusables.size()-1;
                        }
                    }
                }

                if (c > -1 && c < focusables.size()) {
                    focused = (Widget)focusables.elementAt (c);
                    canvas.setFocus (focused);

                    // The newly focused widget gets the same key, so a nested container can carry
                    // on the move inside itself.
                    focused.fireEvent (keyCode);
                }

                else {
                    // An out-of-range move inside a Cursor scrolls it instead: UP and DOWN by
                    // stepY, LEFT and RIGHT by a page. The page move is horizontal when bit 0x100
                    // of mode is set and vertical otherwise. Every branch returns, so the
                    // superclass is not called.
                    if (parent != null && parent instanceof Cursor) {
                        Cursor cursor = ((Cursor)parent);

                            switch (gameAction) {
                                case Canvas.UP:
                                    cursor.scrollY (-cursor.stepY);
                                    return;
                                case Canvas.DOWN:
                                    cursor.scrollY (cursor.stepY);
                                    return;
                                case Canvas.LEFT:
                                    if ((cursor.mode & 0x100) == 0x100) {
                                        cursor.scrollX (-cursor.pageX);
                                    }
                                    else {
                                        cursor.scrollY (-cursor.pageY);
                                    }
                                    return;
                                case Canvas.RIGHT:
                                    if ((cursor.mode & 0x100) == 0x100) {
                                        cursor.scrollX (cursor.pageX);
                                    }
                                    else {
                                        cursor.scrollY (cursor.pageY);
                                    }
                            }
                            return;
                    }

                    // At the root, focus is cleared and the key is passed to the canvas's
                    // keyReleased.
                    if (parent == null && focusables.size() > 0) {
                        canvas.setFocus (null);
                        canvas.keyReleased (keyCode);
                        return;
                    }
                }
            }
        }

        super.fireEvent (keyCode);
    }

    /**
     * Walks the children in order, depth first. A child with commands, or a Cursor, is added as
     * one entry and not searched further. With recurse true, other containers are flattened into
     * the list; plain widgets without commands are left out.
     */
    public Vector getFocusables (boolean recurse) {
        Vector f = new Vector();

        for (int j = 0; j < children.size(); j++) {
            Widget child = (Widget)children.elementAt (j);
            if (child.hasCommands () || child instanceof Cursor) {
                f.addElement (child);
            }
            else if (recurse && child instanceof ComponentContainer) {
                ComponentContainer cp = (ComponentContainer)child;
                Vector cf = cp.getFocusables (recurse);
                for (int k = 0; k < cf.size(); k++) {
                    f.addElement (cf.elementAt (k));
                }
            }
        }

        return f;
    }

    public int size () {
        return children.size ();
    }

    public Widget getChild (int index) {
        return (Widget)children.elementAt (index);
    }

    public final int indexOf (Widget w) {
        return children.indexOf (w);
    }

    /**
     * The root reports the canvas size. A container directly inside a Cursor reports the Cursor's
     * content size, not its own.
     */
    public int[] getContentSize () {
        if (parent == null) {
            CanvasScreen canvas = CanvasScreen.getInstance ();
            return new int[] {canvas.getWidth(), canvas.getHeight()};
        }
        else if (parent instanceof Cursor) {
            Cursor cursor = (Cursor)parent;
            return new int[] { cursor.contentWidth, cursor.contentHeight };
        }
        else {
            return super.getContentSize ();
        }
    }

    public String toString () {
        return super.toString() + " (" + children.size() + ")";
    }
}
