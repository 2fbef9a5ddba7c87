/*
 * Covers packets the server pushes and web pages the client opens. Each test signs in through
 * ChatJobsTest.me and then does one of two things. It either pushes a packet to the user's
 * connection and waits on the GameState field that packet should change, or it fires a menu action
 * and reads the title of the page the browser lands on. All tests share one emulator and one
 * GameState, so the first test saves the ticker and restores it and the canvas at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the server pushes (notices through ChatServer.send) and the web pages the client's own URLs open. */
public class NoticeJobsTest {
    /**
     * Fails at once when the server reports it could not deliver to ntnote, rather than leaving a
     * later wait to time out.
     */
    static void push(String type, String... fields) {
        assertTrue(Phone.server.send("ntnote", MessageText.packet(type, fields)));
    }

    @Test
    public void serverNoticesReachTheirScreens() throws Exception {
        ChatJobsTest.me("ntnote");
        Phone.waitFor("the room list", () -> GameState.roomList.contains("] Lobby;"));
        String url = GameState.serverUrl, ticker = GameState.roomList;
        push(MessageText.NOTICE, "0", "News", "Server restarts at noon");
        Phone.waitFor("the dialog", () -> GameState.popupState == 1 && "Server restarts at noon".equals(GameState.popupText));
        assertEquals("News", GameState.popupTitle);
        Phone.dismiss();
        // Renaming Lobby in the saved ticker gives the wait a change it can see; the original
        // ticker is put back at the end.
        push(MessageText.TICKER, ticker.replace("] Lobby;", "] Lobby2;"));
        Phone.waitFor("the ticker", () -> GameState.roomList.contains("] Lobby2;"));
        push(MessageText.SET_SCREEN, "29");
        Phone.waitFor("the About screen", () -> GameState.getScreen() == 29);
        push(MessageText.CONFIG, url, "", "+1555000", url + "multi.php?id=");
        Phone.waitFor("the config", () -> "+1555000".equals(GameState.fieldValues[42]));
        assertEquals(url, GameState.serverUrl);
        assertEquals(url + "multi.php?id=", GameState.multiLoginUrl);
        // Cleared first so waitPage can only succeed on the page this push opens, not one left by
        // an earlier test.
        BrowserApp.currentPage = null;
        push(MessageText.OPEN_URL, url + "index.php");
        BrowserTest.waitPage(url + "index.php");
        assertEquals("max99 home", BrowserApp.currentPage.title);
        // The browser took over the display, so the canvas is made current again and its back
        // buffer awaited for the tests that follow.
        max99.dsp.setCurrent(max99.canv);
        Phone.waitFor("the canvas", () -> GameState.backBuffer != null);
        GameState.roomList = ticker;
    }

    @Test
    public void webPagesOpenWithTheSessionInTheirAddress() throws Exception {
        Phone.Peer bob = new Phone.Peer("ntweb2", "pw1");
        ChatJobsTest.me("ntweb1", "ntweb2");
        // Focus starts at the top of the contacts list, and the Extras group is pressed only while
        // groupExpanded[1] is 0.
        GameState.screenSelections[5] = 0;
        if (GameState.groupExpanded[1] == 0) {
            Phone.press("-1=-1=[group]=1="); // open Extras
        }
        assertEquals("max99 home", ChatJobsTest.web("5=5=0=0=").title); // max99 browser
        assertEquals("Profile of ntweb1", ChatJobsTest.web("5=3=0=0=").title); // My Profile
        Page account = ChatJobsTest.web("5=4=0=0="); // My account
        assertEquals("My account", account.title);
        // The account page is fetched again by its own URL, and its text must name ntweb2 among
        // the contacts.
        assertTrue(ChatJobsTest.get(account.url).contains("Contacts: ntweb2,"));
        Phone.focus("5=-1=1=ntweb2=");
        Phone.key(Phone.RIGHT_SOFT); // Options
        assertEquals("Profile of ntweb2", ChatJobsTest.web("-1=46=[list]=Check profile=").title);
        bob.close();
    }
}
