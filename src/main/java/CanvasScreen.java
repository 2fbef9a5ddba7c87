/*
 * One canvas shared through getInstance, whose constructor starts the effect thread. paint draws
 * the content, then popup slots 0 to 3 in rising order, then the two soft-key items, so higher
 * slots cover lower ones. Key and pointer input goes to getTop, FIRE goes to the focused widget,
 * and soft keys send the keyOwner's command when released. Animations are AnimationEffects in the
 * effects queue: runEffect and keyPressed add them, run advances them every 20 ms and removeEffect
 * detaches them, after which paintLayer paints the widget itself again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that hosts one content widget with popups and alerts above it. It holds
 * the theme, the focus, the soft keys and the thread that runs the animation effects.
 */
public final class CanvasScreen extends Canvas implements Runnable {

    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    /** The popup slot alerts are shown in, above every other popup. */
    private static final int ALERT_LAYER = 3;

    private static CanvasScreen instance;
    private static ResourceBundle theme;

    public Display display;
    /** The focused widget. */
    public Widget focused;

    private Widget content;
    /**
     * One slot per layer, 0 to ALERT_LAYER; showPopup with a taken layer replaces that slot's
     * popup.
     */
    private Widget[] popups = new Widget[ALERT_LAYER + 1];
    /**
     * The focus at the time each slot was filled, given back by closePopup.
     */
    private Widget[] popupFocus = new Widget[ALERT_LAYER + 1];
    /** The widget whose leftCommand and rightCommand are the soft keys. */
    private Widget keyOwner;
    /** The soft keys' owner before keyOwner, which gets them back when a popup that took them closes. */
    private Widget previousOwner;
    private NavBarItem leftItem;
    private NavBarItem rightItem;
    /** The soft key whose press this screen saw; 0 once released. */
    private int softKeyDown;
    private MessageQueue effects = new MessageQueue();

    private CanvasScreen() {
        // The effect thread starts with the single instance and loops until interrupted.
        new Thread(this).start();
    }

    public static CanvasScreen create(Display d) {
        getInstance().display = d;
        return instance;
    }

    /**
     * Synchronized so two threads cannot each make an instance and start two effect threads.
     */
    public static synchronized CanvasScreen getInstance() {
        if (instance == null) {
            instance = new CanvasScreen();
        }
        return instance;
    }

    public static void setTheme(ResourceBundle b) {
        theme = b;
    }

    /**
     * Before setTheme, the default theme is loaded.
     */
    public static ResourceBundle getResources() {
        if (theme == null) {
            theme = new ResourceBundle();
        }
        return theme;
    }

    /**
     * Shows w as the root. A page that replaces another slides in through a PageTransition and
     * gets the focus on its first focusable widget.
     */
    public void setContent(Widget w) {
        // Clearing the parent and laying out come first, so the transition and the focus search
        // see the page's final sizes.
        w.parent = null;
        w.invalidate();
        // Only a different previous content slides out; the first page, or setting the same widget
        // again, appears at once.
        if (content != null && content != w) {
            runEffect(w, new PageTransition(content, w, PageTransition.SLIDE | PageTransition.SLIDE_UP));
        }
        if (content != w) {
            setFocus(firstFocusable(w));
        }
        content = w;
        if (display != null) {
            display.setCurrent(this);
        }
        repaint();
    }

    public Widget getContent() {
        return content;
    }

    /**
     * Only containers are searched; null when nothing is focusable, which leaves the focus empty.
     */
    private static Widget firstFocusable(Widget w) {
        if (w instanceof ComponentContainer) {
            Vector f = ((ComponentContainer) w).getFocusables(true);
            if (f.size() > 0) {
                return (Widget) f.elementAt(0);
            }
        }
        return null;
    }

    /**
     * Moves the focus; a widget inside a Cursor is scrolled into its viewport.
     */
    public void setFocus(Widget w) {
        if (focused != null) {
            focused.setFocused(false);
            focused.repaint();
        }
        focused = w;
        if (w == null) {
            return;
        }
        w.setFocused(true);
        w.repaint();

        // Finds the nearest Cursor above w; without one no scrolling happens.
        Widget p = w.parent;
        while (p != null && !(p instanceof Cursor)) {
            p = p.parent;
        }
        if (p != null) {
            Cursor cursor = (Cursor) p;
            // Example: scroll offset 100, viewport 200, widget at y 350 with height 20: its bottom
            // 370 passes 300, so the view scrolls by 70; a widget at y 80 scrolls it by -20.
            int y = ComponentContainer.offsetOf(w, cursor)[1];
            if (y < cursor.getY()) {
                cursor.scrollY(y - cursor.getY());
            } else if (y + w.h > cursor.getY() + cursor.pageY) {
                cursor.scrollY(y + w.h - cursor.getY() - cursor.pageY);
            }
        }
    }

    /**
     * The field's text changed: lays it out again with its container.
     */
    public void updateField(InputHandler f) {
        f.invalidate();
        if (f.parent != null) {
            f.parent.invalidate();
        }
        repaint();
    }

    /**
     * Shows p centred at its requested size in slot layer, sliding in from the bottom through a
     * SnapshotSlideEffect, and focuses its first focusable widget.
     */
    public void showPopup(Widget p, int layer) {
        p.parent = null;
        p.invalidate();
        // Centred at the size invalidate just computed: a 200 by 100 popup on a 240 by 320 screen
        // lands at 20, 110.
        p.x = (getWidth() - p.w) / 2;
        p.y = (getHeight() - p.h) / 2;
        popupFocus[layer] = focused;
        popups[layer] = p;
        // Slides from the bottom edge up to the centred spot.
        runEffect(p, new SnapshotSlideEffect(p.x, getHeight(), p.x, p.y, p.w, p.h));
        setFocus(firstFocusable(p));
        repaint();
    }

    /**
     * Takes the popup in slot layer down and gives the focus back.
     */
    public void closePopup(int layer) {
        Widget p = popups[layer];
        if (p == null) {
            return;
        }
        popups[layer] = null;
        // A running slide-in is taken off the queue so the effect thread stops updating a closed
        // popup.
        if (p.effect != null) {
            removeEffect(p.effect);
        }
        // The soft keys go back only if the popup took them; registerWidget then records the popup
        // as previousOwner.
        if (keyOwner == p && previousOwner != null) {
            registerWidget(previousOwner);
        }
        setFocus(popupFocus[layer]);
        popupFocus[layer] = null;
        repaint();
    }

    /**
     * Shows text in an Alert above everything else. cmd reaches listener when the alert is
     * dismissed.
     */
    public void showMessage(String text, byte alertType, byte defaultSelection, Command cmd, CommandHandler listener) {
        Alert alert = new Alert(text, null, alertType, defaultSelection);
        alert.setCommand(cmd);
        alert.setCommandListener(listener);
        showPopup(alert, ALERT_LAYER);
        // Overrides the focus showPopup chose, so the alert's default item starts selected.
        setFocus(alert.defaultItem);
    }

    public void hideAlert(Alert a) {
        // Every slot holding a is closed, not just the alert layer.
        for (int i = 0; i < popups.length; i++) {
            if (popups[i] == a) {
                closePopup(i);
            }
        }
    }

    /**
     * Makes w the source of the soft-key labels.
     */
    public void registerWidget(Widget w) {
        // Registering the same widget again, as run does after a soft-key press, keeps
        // previousOwner unchanged.
        if (w != keyOwner) {
            previousOwner = keyOwner;
        }
        keyOwner = w;
        // New NavBarItems are built each time, so an item that ran a press effect is replaced by a
        // fresh one.
        leftItem = softKey(w.leftCommand, false);
        rightItem = softKey(w.rightCommand, true);
        repaint();
    }

    private NavBarItem softKey(Command c, boolean right) {
        if (c == null) {
            return null;
        }
        NavBarItem item = new NavBarItem(c.getLabel());
        Font f = getResources().getFont("navbar.font");
        item.w = f.stringWidth(c.getLabel());
        item.h = f.getHeight();
        // Left key at the left edge, right key flush with the right edge, both on the bottom row
        // at the navbar font's height.
        item.x = right ? getWidth() - item.w : 0;
        item.y = getHeight() - item.h;
        return item;
    }

    /**
     * The widget whose soft keys are shown; never null.
     */
    public Widget getSoftKeys() {
        if (keyOwner == null) {
            // Created lazily as a plain Widget with no commands, so callers always get an object.
            keyOwner = new Widget();
        }
        return keyOwner;
    }

    /**
     * Attaches e to w and runs it on the effect thread, in place of any effect w already runs.
     */
    void runEffect(Widget w, AnimationEffect e) {
        // The old effect leaves the queue first, so a widget is never advanced by two effects at
        // once.
        if (w.effect != null) {
            effects.remove(w.effect);
        }
        w.setEffect(e);
        effects.add(e);
    }

    public void removeEffect(AnimationEffect e) {
        effects.remove(e);
        // Cleared only while it is still the widget's effect, so a newer effect set by runEffect
        // is kept.
        if (e.parent != null && e.parent.effect == e) {
            e.parent.effect = null;
        }
        repaint();
    }

    /**
     * Widgets report regions without the scroll offsets of the Cursors they sit in, so the whole
     * screen is repainted.
     */
    public void repaintRegion(int x, int y, int w, int h) {
        repaint();
    }

    /**
     * The effect thread: advances the queued effects in turn and takes finished ones out. A
     * finished soft key press gets its normal label back.
     */
    public void run() {
        try {
            while (true) {
                // Takes the next effect from the queue and advances it once.
                AnimationEffect e = (AnimationEffect) effects.next();
                if (e.update()) {
                    repaint();
                }
                if (!e.isActive()) {
                    removeEffect(e);
                    // A NavBarItem ends here after its press effect; registering the owner again
                    // builds new items with the plain label.
                    if ((e == leftItem || e == rightItem) && keyOwner != null) {
                        registerWidget(keyOwner);
                    }
                }
                // The 20 ms pause bounds the loop to about 50 updates a second.
                Thread.sleep(20);
            }
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Key and pointer input goes to the alert, else to the top modal popup, else to the content.
     */
    private Widget getTop() {
        for (int i = popups.length - 1; i >= 0; i--) {
            Widget p = popups[i];
            // A non-modal Cursor popup is passed over, so input reaches a lower popup or the
            // content beneath it.
            if (p != null && (!(p instanceof Cursor) || ((Cursor) p).modal)) {
                return p;
            }
        }
        return content;
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
            // The press is only recorded and animated; the command runs in keyReleased, which
            // checks softKeyDown.
            softKeyDown = keyCode;
            NavBarItem item = (keyCode == LEFT_SOFT_KEY) ? leftItem : rightItem;
            if (item != null) {
                effects.add(item);
            }
            return;
        }
        Widget top = getTop();
        if (top == null) {
            return;
        }
        Widget w = focused;
        // Without a focused widget, or for any key but FIRE, the top widget gets the key and moves
        // the focus itself.
        if (w == null || getGameAction(keyCode) != FIRE) {
            top.fireEvent(keyCode);
            return;
        }
        // An autoClose popup closes before the command is handled.
        for (int i = popups.length - 1; i >= 0; i--) {
            // Only the top popup closes, and only if it autoCloses and the focused widget has a
            // command to run.
            if (popups[i] == top && top instanceof Cursor && ((Cursor) top).autoClose && w.command != null) {
                closePopup(i);
            }
        }
        // Text fields take FIRE themselves instead of running a command.
        if (w instanceof InputHandler) {
            w.fireEvent(keyCode);
        } else if (w.command != null && w.handler != null) {
            w.handler.onCommand(w.command, w);
        }
    }

    /**
     * Soft keys send their command to the owner's handler, or else to the content's handler.
     * Keys handed back by a root container need nothing more. A release whose press went to
     * another screen, such as a TextInputScreen's Ok, is dropped.
     */
    protected void keyReleased(int keyCode) {
        // softKeyDown differs when this screen did not see the press, so the release is dropped.
        if (keyOwner == null || keyCode != softKeyDown) {
            return;
        }
        softKeyDown = 0;
        Widget owner = keyOwner;
        Command c = (keyCode == LEFT_SOFT_KEY) ? owner.leftCommand : owner.rightCommand;
        CommandHandler h = owner.handler;
        // An owner without a handler falls back to the content's handler.
        if (h == null && content != null) {
            h = content.handler;
        }
        if (c != null && h != null) {
            h.onCommand(c, owner);
        }
    }

    protected void pointerPressed(int x, int y) {
        Widget top = getTop();
        if (top != null) {
            // Pointer positions are made relative to the top widget's corner.
            top.onPointerPressed(x - top.x, y - top.y);
        }
    }

    protected void pointerReleased(int x, int y) {
        Widget top = getTop();
        if (top != null) {
            top.onPointerReleased(x - top.x, y - top.y);
        }
    }

    protected void pointerDragged(int x, int y) {
        Widget top = getTop();
        if (top != null) {
            top.onPointerDragged(x - top.x, y - top.y);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(getResources().getColor("bg.color"));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (content != null) {
            paintLayer(g, content);
        }
        // Slots are painted from 0 upward, so the alert layer is drawn last among popups.
        for (int i = 0; i < popups.length; i++) {
            if (popups[i] != null) {
                paintLayer(g, popups[i]);
            }
        }
        if (leftItem != null) {
            paintLayer(g, leftItem);
        }
        if (rightItem != null) {
            paintLayer(g, rightItem);
        }
    }

    /**
     * Lays w out again if it asks for it, then paints it, or the effect it runs, in place.
     */
    private void paintLayer(Graphics g, Widget w) {
        // A widget not laid out is invalidated first, so the box used for clipping is current.
        if (!w.laidOut) {
            w.invalidate();
        }
        Widget p = (w.effect != null) ? w.effect : w;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Clipping to the painted widget's box keeps its drawing inside it; the saved clip is put
        // back afterwards.
        g.clipRect(p.x, p.y, p.w, p.h);
        g.translate(p.x, p.y);
        p.paint(g);
        // Translation is reset to the origin rather than undone by -p.x, so any translation
        // p.paint leaves behind is removed too.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(cx, cy, cw, ch);
    }
}
