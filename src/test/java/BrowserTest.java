/*
 * JUnit tests that drive the browser against the local test server. They exercise BrowserEngine
 * alone, building a Page and submitting a form, and the full app reached from the chat program's
 * screens by simulated key presses. Helpers walk the widget tree for a page's text lines, links
 * and input fields, send soft keys as press and release pairs, edit a field through the text box,
 * fire browser menu items, and wait until a page is both loaded and shown. Each test starts from
 * Phone.start and checks shared static state in GameState, BrowserApp and CanvasScreen, so the
 * keys must leave that state as the program would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The in-app browser: the engine's widget tree of a server page, and BrowserApp as the chat program opens it. */
public class BrowserTest {
    /** The text lines, links (as "text=url") and input fields of a page, in tree order. */
    static void walk(Widget w, Vector<String> lines, Vector<InputHandler> fields) {
        // A text element adds each wrapped line; when its command is a MenuCommand the line is
        // written as "text=url", which is how the tests find links.
        if (w instanceof TextElement) {
            for (Object line : ((TextElement) w).lines) {
                lines.add(w.command instanceof MenuCommand ? line + "=" + ((MenuCommand) w.command).url : (String) line);
            }
        } else if (w instanceof InputHandler) {
            fields.add((InputHandler) w);
        } else if (w instanceof ComponentContainer) {
            for (int i = 0; i < ((ComponentContainer) w).size(); i++) {
                walk(((ComponentContainer) w).getChild(i), lines, fields);
            }
        }
    }

    @Test
    public void engineBuildsTextListLinksAndAFormThatReachesTheServer() throws Exception {
        Phone.start();
        String base = Phone.server.baseUrl();
        BrowserEngine engine = new BrowserEngine();
        // A GET with no body or headers returns the built Page directly, so the title can be
        // checked without a listener.
        Page home = engine.request(base + "index.php", "GET", null, null);
        assertEquals("max99 home", home.title);
        Vector<String> lines = new Vector<>();
        walk(home.root, lines, new Vector<>());
        // each list item is a line of its own, e.g. "[0/50] Lobby"
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith("/50] Lobby")));
        assertTrue(lines.contains("Sign up=" + base + "signup.php"));

        Page[] got = new Page[1];
        // The listener is set only now because the form submit below answers asynchronously; its
        // page lands in got[0], and the other callbacks ignore what they receive.
        engine.setResponseListener(new ResponseListener() {
            public void onResponse(String url, String method, Hashtable headers, Page page) {
                got[0] = page;
            }

            public void onFailure(String url, String method, Hashtable headers, Throwable error) {
            }

            public void onEvent(String message, byte type, int value) {
            }
        });
        Vector<InputHandler> fields = new Vector<>();
        // The sign-up page's lines are appended after the home page's, since the vector is not
        // cleared; contains still finds them.
        walk(engine.request(base + "signup.php", "GET", null, null).root, lines, fields);
        assertTrue(lines.contains("Create your max99 ID."));
        // The form has four fields; the first two take the ID and password, and the fourth, whose
        // command carries the submit handler, is fired directly.
        assertEquals(4, fields.size());
        fields.get(0).setText("bengine");
        // The password holds a space and '&', which the submit must encode so the server receives
        // the whole value.
        fields.get(1).setText("pass 1&2");
        InputHandler submit = fields.get(3);
        ((MenuCommand) submit.command).handler.handleInput(submit);
        Phone.waitFor("the sign-up result", () -> got[0] != null);
        lines.clear();
        walk(got[0].root, lines, fields);
        assertTrue(lines.toString(), lines.contains("Your ID bengine has been created."));
        // the server made the account with the URL-encoded password: it signs in with it
        new Phone.Peer("bengine", "pass 1&2").close();
    }

    static void softKey(int key) {
        // A press and a release go out together, so a key that acts on either one sees a full
        // stroke.
        CanvasScreen.getInstance().keyPressed(key);
        CanvasScreen.getInstance().keyReleased(key);
    }

    /** Fire on the focused field, type, and Ok, whose soft-key release reaches the canvas as on the device. */
    static void edit(String text) throws Exception {
        CanvasScreen.getInstance().keyPressed(Phone.FIRE);
        Phone.waitFor("the text box", () -> max99.dsp.getCurrent() instanceof TextInputScreen);
        TextInputScreen box = (TextInputScreen) max99.dsp.getCurrent();
        box.setString(text);
        // okCommand is private, so reflection fetches it to act as the user's Ok on the text box.
        java.lang.reflect.Field ok = TextInputScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((Command) ok.get(box), box);
        Phone.waitFor("the page", () -> max99.dsp.getCurrent() == CanvasScreen.getInstance());
        // On the device the Ok soft key's release reaches the canvas once it is back; delivering
        // it here checks that it does not trigger the page's own right soft key.
        CanvasScreen.getInstance().keyReleased(Phone.RIGHT_SOFT);
    }

    /** Opens the browser menu and fires its item n (0 Enter URL, 2 Minimize, 3 Forward, 5 Refresh). */
    static void menu(int n) {
        softKey(Phone.LEFT_SOFT);
        for (int i = 0; i < n; i++) {
            // Each DOWN moves the menu focus one item, so FIRE then runs the item at index n.
            CanvasScreen.getInstance().keyPressed(Phone.DOWN);
        }
        CanvasScreen.getInstance().keyPressed(Phone.FIRE);
    }

    static void waitPage(String url) throws Exception {
        // The URL is matched as a prefix, so a query string may follow and "" matches any page;
        // the last check confirms that the shown Cursor holds this page's root, not merely that
        // the page has loaded.
        Phone.waitFor(url, () -> max99.dsp.getCurrent() == CanvasScreen.getInstance() && BrowserApp.currentPage.url.startsWith(url)
                && ((Cursor) CanvasScreen.getInstance().getContent()).getChild(0) == BrowserApp.currentPage.root);
    }

    @Test
    public void createAccountOpensTheBrowserEditsSubmitsAndNavigates() throws Exception {
        Phone.start();
        String signup = Phone.server.baseUrl() + "signup.php";
        // The chat canvas is made current and painted first, so the key presses below reach the
        // login screen.
        if (max99.dsp.getCurrent() != max99.canv) {
            max99.dsp.setCurrent(max99.canv);
        }
        Phone.waitFor("the chat screen", () -> max99.canv.isShown() && GameState.backBuffer != null);
        // Screen 2, with popup, menu and selection reset, is the starting point the press below
        // expects.
        GameState.setScreen(2);
        GameState.popupState = 0;
        GameState.menuOpen = 0;
        GameState.screenSelections[2] = 0;
        Phone.press("2=1=0=0=");
        waitPage(signup);
        // The browser remembers screen 2, which Minimize returns to at the end.
        assertEquals(2, GameState.previousScreen);

        // two fields edited in turn stay on this page (the Ok release once ran the page's soft key)
        Vector<InputHandler> fields = new Vector<>();
        walk(BrowserApp.currentPage.root, new Vector<>(), fields);
        edit("bapp1");
        // DOWN moves focus from the first field to the second before that one is edited.
        CanvasScreen.getInstance().keyPressed(Phone.DOWN);
        edit("pw1");
        assertSame(fields.get(1), CanvasScreen.getInstance().focused);
        assertEquals("bapp1", fields.get(0).text);
        assertEquals("pw1", fields.get(1).text);
        waitPage(signup);

        // Two DOWNs pass the third field and reach the submit button; the form uses GET, so the
        // result URL carries "?user=bapp1".
        CanvasScreen.getInstance().keyPressed(Phone.DOWN);
        CanvasScreen.getInstance().keyPressed(Phone.DOWN);
        CanvasScreen.getInstance().keyPressed(Phone.FIRE);
        waitPage(signup + "?user=bapp1");
        Page result = BrowserApp.currentPage;
        new Phone.Peer("bapp1", "pw1").close();

        softKey(Phone.RIGHT_SOFT); // Back
        waitPage(signup);
        // Forward must return the Page object kept in history, not fetch it again.
        menu(3); // Forward
        assertSame(result, BrowserApp.currentPage);
        waitPage(signup + "?user=bapp1");
        menu(5); // Refresh fetches the same address again
        Phone.waitFor("the refreshed page", () -> BrowserApp.currentPage != result);
        assertEquals(result.url, BrowserApp.currentPage.url);
        // The refreshed page, a new object with the same URL, must be the last history entry.
        assertSame(BrowserApp.currentPage, BrowserApp.history.lastElement());

        menu(2); // Minimize
        Phone.waitFor("the login screen", () -> max99.dsp.getCurrent() == max99.canv && GameState.getScreen() == 2);
    }

    @Test
    public void webRequestPacketOpensThePageInTheBrowser() throws Exception {
        Phone.start();
        Phone.server.askAuth = false; // no mobile authentication screen coming up after the contacts
        try {
            Phone.login("bweb1", "pw2");
        } finally {
            // The flag is restored even if login fails, so later tests get the authentication
            // screen again.
            Phone.server.askAuth = true;
        }
        assertTrue(Phone.server.send("bweb1", ChatServer.pk(MessageText.WEB_REQUEST, "", "", "", Phone.server.baseUrl() + "index.php", "max99")));
        waitPage(Phone.server.baseUrl() + "index.php");
        // A page opened by a server packet remembers the contacts screen, 5, as the one to return
        // to.
        assertEquals(5, GameState.previousScreen);
        // The Cursor shown now is kept to check that it still paints and scrolls after '#' reopens
        // the page in a new one; the test passes if neither call throws.
        Widget shown = CanvasScreen.getInstance().getContent();
        menu(2);
        Phone.waitFor("the contacts screen", () -> max99.dsp.getCurrent() == max99.canv && GameState.getScreen() == 5);
        Phone.key(35); // '#' shows the page again, in a new Cursor
        waitPage(Phone.server.baseUrl() + "index.php");
        shown.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); // as the page transition paints it
        ((Cursor) shown).moveTo(0, 10); // and as a scroll still under way moves it
    }

    /** The first page the browser ever opens fails: after its message, Minimize still leads back. */
    @Test
    public void minimizeWorksAfterAFailedFirstPage() throws Exception {
        Phone.start();
        SettingsTest.front();
        // CanvasScreen keeps its singleton in a private static field; clearing it forces a fresh
        // screen, as on first use.
        java.lang.reflect.Field instance = CanvasScreen.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new screen, as on the program's first browser use
        BrowserApp.history.removeAllElements(); // and no history
        BrowserApp.historyIndex = 0;
        GameState.setScreen(14); // Enter URL
        GameState.popupState = GameState.menuOpen = GameState.screenSelections[14] = 0;
        // With screen 14 as the previous screen, Minimize after the failure must lead back to
        // Enter URL.
        GameState.previousScreen = 14;
        GameState.fieldValues[46] = Phone.server.baseUrl() + "no-such-page.php";
        Phone.press("14=0=0=0=");
        // The failure appears as a focused dialog on the canvas, and the FIRE below presses its
        // Ok.
        Phone.waitFor("the failure", () -> max99.dsp.getCurrent() == CanvasScreen.getInstance() && CanvasScreen.getInstance().focused != null);
        CanvasScreen.getInstance().keyPressed(Phone.FIRE); // Ok
        softKey(Phone.RIGHT_SOFT); // Minimize
        Phone.waitFor("the URL screen", () -> max99.dsp.getCurrent() == max99.canv && GameState.getScreen() == 14);
    }

    /**
     * A page that loads, then another address that fails (each opens its own BrowserApp): after Ok, Menu opens the
     * menu. Its Home link then loads a page, and after Menu and Hide there, Menu opens again.
     */
    @Test
    public void menuOpensAfterAFailedPageAndAfterHide() throws Exception {
        Phone.start();
        SettingsTest.front();
        GameState.setScreen(14); // Enter URL
        GameState.popupState = GameState.menuOpen = GameState.screenSelections[14] = 0;
        GameState.fieldValues[46] = Phone.server.baseUrl() + "index.php";
        Phone.press("14=0=0=0=");
        waitPage(Phone.server.baseUrl() + "index.php");
        menu(0); // Enter URL
        Phone.waitFor("the URL screen", () -> max99.dsp.getCurrent() == max99.canv && GameState.getScreen() == 14);
        GameState.fieldValues[46] = Phone.server.baseUrl() + "no-such-page.php";
        Phone.press("14=0=0=0=");
        // This time the wait requires the focused widget's handler to be an Alert, the failure
        // dialog.
        Phone.waitFor("the failure", () -> max99.dsp.getCurrent() == CanvasScreen.getInstance() && CanvasScreen.getInstance().focused.handler instanceof Alert);
        CanvasScreen.getInstance().keyPressed(Phone.FIRE); // Ok
        softKey(Phone.LEFT_SOFT); // Menu
        // The focused item's label shows that Menu opened the browser menu and not something else.
        assertEquals("URL", CanvasScreen.getInstance().focused.command.getLabel()); // the menu's first item, Enter URL
        // Clearing currentPage lets waitPage tell the Home page about to load from the page shown
        // before.
        BrowserApp.currentPage = null;
        CanvasScreen.getInstance().keyPressed(Phone.DOWN);
        CanvasScreen.getInstance().keyPressed(Phone.FIRE); // Home
        waitPage(Phone.server.baseUrl() + "index.php");
        softKey(Phone.LEFT_SOFT); // Menu
        // Hide closes the menu; Enter URL must then still open from a fresh menu.
        softKey(Phone.RIGHT_SOFT); // Hide
        menu(0); // Enter URL
        Phone.waitFor("the URL screen", () -> max99.dsp.getCurrent() == max99.canv && GameState.getScreen() == 14);
    }
}
