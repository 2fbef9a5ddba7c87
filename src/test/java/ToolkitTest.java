import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The widget toolkit the browser draws on: layout inside a Cursor, arrow-key focus, scrolling, page transitions, effects, Alert's Ok. */
public class ToolkitTest {
    CanvasScreen screen;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        screen = CanvasScreen.getInstance();
        for (int layer = 0; layer < 4; layer++) {
            screen.closePopup(layer); // e.g. a failure message left by an earlier browser request
        }
    }

    @After
    public void tearDown() {
        if (max99.dsp.getCurrent() != max99.canv) {
            max99.dsp.setCurrent(max99.canv);
        }
    }

    /** A Cursor of w x h around buttons laid out by layout; rowHeight > 0 requests 40 x rowHeight each. */
    static Cursor page(LayoutListener layout, InputHandler[] items, int rowHeight, int w, int h) {
        ComponentContainer c = new ComponentContainer(layout);
        for (int i = 0; i < items.length; i++) {
            items[i] = new InputHandler((byte) 5);
            items[i].setLabel("b" + i);
            items[i].setCommand(new Command("b" + i, Command.OK, 1));
            if (rowHeight > 0) {
                items[i].setRequestedSize(40, rowHeight);
            }
            c.add(items[i]);
        }
        Cursor cursor = new Cursor(c, 1, true);
        cursor.setRequestedSize(w, h);
        return cursor;
    }

    @Test
    public void boxAndGridPlaceChildrenInsideACursor() {
        InputHandler[] rows = new InputHandler[4];
        Cursor box = page(new BoxLayout(1), rows, 30, 100, 60);
        box.invalidate();
        for (int i = 0; i < rows.length; i++) {
            assertEquals(30 * i, rows[i].y);
            assertEquals(30, rows[i].h);
        }
        // the content keeps its full height below the 60-pixel viewport
        assertEquals(60, box.pageY);
        assertEquals(120, box.getChild(0).h);

        InputHandler[] cells = new InputHandler[5];
        page(new GridLayout(2, 3), cells, 0, 90, 40).invalidate();
        // child n in row n / 3, column n % 3, cells of 30 x 20
        assertEquals(60, cells[2].x);
        assertEquals(0, cells[2].y);
        assertEquals(30, cells[4].x);
        assertEquals(20, cells[4].y);
        assertEquals(30, cells[4].w);
        assertEquals(20, cells[4].h);
    }

    @Test
    public void arrowKeysMoveTheFocusAndScrollTheCursor() throws Exception {
        InputHandler[] rows = new InputHandler[4];
        Cursor box = page(new BoxLayout(1), rows, 30, 100, 60);
        screen.setContent(box);
        assertSame(rows[0], screen.focused);
        screen.keyPressed(Phone.DOWN);
        screen.keyPressed(Phone.DOWN);
        assertSame(rows[2], screen.focused);
        assertTrue(rows[2].focused && !rows[0].focused);
        // row 2 (60..90) lies below the viewport: the Cursor slides down to show it
        Phone.waitFor("the cursor to scroll", () -> box.getY() == 30);
        screen.keyPressed(Phone.UP);
        assertSame(rows[1], screen.focused);

        InputHandler[] cells = new InputHandler[6];
        screen.setContent(page(new GridLayout(2, 3), cells, 0, 90, 40));
        screen.keyPressed(Phone.RIGHT);
        assertSame(cells[1], screen.focused);
        // in a grid UP and DOWN step by a whole row
        screen.keyPressed(Phone.DOWN);
        assertSame(cells[4], screen.focused);
        screen.keyPressed(Phone.LEFT);
        assertSame(cells[3], screen.focused);
    }

    @Test
    public void alertOkReachesItsHandler() throws Exception {
        InputHandler[] back = new InputHandler[1];
        screen.setContent(page(new BoxLayout(1), back, 0, 100, 60));
        Command done = new Command("done", Command.OK, 1);
        Object[] got = new Object[2];
        screen.showMessage("Saved", (byte) 1, (byte) 1, done, new CommandHandler() {
            public void onCommand(Command c, Widget owner) {
                got[0] = c;
                got[1] = owner;
            }

            public void commandAction(Command c, Displayable d) {
            }
        });
        assertTrue(screen.focused instanceof InputHandler && screen.focused != back[0]);
        screen.keyPressed(Phone.FIRE);
        assertSame(done, got[0]);
        assertTrue(got[1] instanceof Alert);
        // the alert is down and the focus is back on the page
        assertSame(back[0], screen.focused);
    }

    @Test
    public void aScrollNotDivisibleByThreeEndsOnItsTarget() throws Exception {
        Widget tall = new Widget();
        tall.setRequestedSize(100, 200);
        ComponentContainer c = new ComponentContainer(new BoxLayout(1));
        c.add(tall);
        Cursor box = new Cursor(c, 1, true);
        box.setRequestedSize(100, 60);
        screen.setContent(box);
        box.stepY = 10;
        // nothing focusable: DOWN scrolls by stepY, in three steps of 3
        screen.keyPressed(Phone.DOWN);
        Phone.waitFor("the scroll to end", () -> box.effect == null);
        assertEquals(10, box.getY());
    }

    @Test
    public void aSlideAfterAFadeOfTheSameSizeShowsTheIncomingPage() throws Exception {
        Widget from = new Widget();
        Widget to = new Widget() {
            public void paint(Graphics g) {
                g.setColor(0x00ff00);
                g.fillRect(0, 0, w, h);
            }
        };
        from.setWidth(60);
        from.setHeight(40);
        to.setWidth(60);
        to.setHeight(40);
        new PageTransition(from, to, PageTransition.FADE);
        PageTransition slide = new PageTransition(from, to, PageTransition.SLIDE | PageTransition.SLIDE_UP);
        while (slide.isActive()) {
            slide.update();
            Thread.sleep(10);
        }
        int[] pixel = new int[1];
        Phone.onDevice(() -> {
            Image shot = Image.createImage(60, 40);
            slide.paint(shot.getGraphics());
            shot.getRGB(pixel, 0, 1, 30, 20, 1, 1);
        });
        // after the last frame the incoming page fills the screen
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
    }

    @Test
    public void anEffectMovedToAnotherWidgetLeavesItsOldOwnersNewEffect() {
        Widget a = new Widget();
        Widget b = new Widget();
        AnimationEffect first = new SnapshotSlideEffect(0, 0, 0, 0, 10, 10);
        AnimationEffect second = new SnapshotSlideEffect(0, 0, 0, 0, 10, 10);
        a.setEffect(first);
        a.setEffect(second);
        b.setEffect(first);
        assertSame(second, a.effect);
        assertSame(first, b.effect);
    }
}
