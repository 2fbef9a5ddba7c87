/*
 * Runs the other-IM jobs of screen 30 against the test server. For each network, a Phone.Peer
 * signs in first: peerYahoo for the yahoo path, nimbuzzLogin for the nimbuzz one. The client then
 * signs in as a new user, and imSetup logs it in on that network. Each test waits for the peer's
 * ID to show in the client's contact data, chats both ways and logs out. Helpers from ChatJobsTest
 * and RoomJobsTest sign in (me), check the open tab, send (say) and pick room lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Yahoo and Nimbuzz (screen 30) against the server's stand-in networks: login, contacts, chat, Yahoo rooms. */
public class ImJobsTest {
    static String f(String p, int n) {
        return CommandDispatcher.extractField(p, n);
    }

    /** The peer signs in to Yahoo as the client does: login, the web helper of mode 3, then status. */
    static void peerYahoo(Phone.Peer peer, String id) throws Exception {
        peer.send(MessageText.yahooLogin(id, "yp1", "5", "here"));
        // The YAHOO_WEBLOGIN reply gives the address in field 4 and the value passed as chal in
        // field 3. The GET with these completes the login, and the status message then brings
        // YAHOO_LIST.
        String w = peer.expect(MessageText.YAHOO_WEBLOGIN);
        ChatJobsTest.get(f(w, 4) + "?user=" + id + "&pass=yp1&chal=" + f(w, 3) + "&nick=" + peer.user);
        peer.send(MessageText.status(""));
        peer.expect(MessageText.YAHOO_LIST);
    }

    /** Menu > Other IM setting, fills the ID and password fields and presses the item. */
    static void imSetup(int idField, String id, String action) throws Exception {
        GameState.setScreen(5);
        RoomJobsTest.menu("5=3=3=0=", null);
        assertEquals(30, GameState.getScreen());
        GameState.fieldValues[idField] = id;
        // The password field always follows the ID field.
        GameState.fieldValues[idField + 1] = "yp1";
        GameState.screenSelections[30] = 0; // from the top, as the screen first opens
        GameState.scrollPositions[30] = GameState.lineHeight + 12;
        Phone.press(action);
        // Clears the popup the pressed item leaves, so later presses reach the screen.
        Phone.dismiss();
    }

    @Test
    public void yahooContactChatsAndLogsOut() throws Exception {
        Phone.Peer bob = new Phone.Peer("imyah2", "pw1");
        peerYahoo(bob, "ybob");
        ChatJobsTest.me("imyah1");
        imSetup(50, "yann", "30=0=0=0="); // Login Yahoo
        // Both the online array and the contact list string must hold the peer before its row is
        // pressed.
        Phone.waitFor("bob's Yahoo row", () -> GameState.yahooOnlineContacts.length > 0 && GameState.yahooContactList.contains("\u00D9ybob\u00D1"));
        Phone.press("5=-1=8=ybob=");
        RoomJobsTest.tab("ybob", "5");
        ChatJobsTest.say("hi yahoo");
        String p = bob.expect(MessageText.PRIVATE_MSG);
        assertEquals("yann", f(p, 1));
        assertEquals("hi yahoo", f(p, 2));
        // The reply is built with gtalkMessage, addressed to the client's ID, and must show in the
        // open chat.
        bob.send(MessageText.gtalkMessage("yann", "yahoo back"));
        Phone.waitFor("bob's line", () -> ChatJobsTest.saw("yahoo back"));
        imSetup(50, "yann", "30=1=0=0="); // Logout Yahoo
        // Logging out empties yahooContactList, which the wait checks.
        Phone.waitFor("the logout", () -> GameState.yahooContactList.equals(""));
        bob.close();
    }

    @Test
    public void nimbuzzContactChatsAndLogsOut() throws Exception {
        Phone.Peer bob = new Phone.Peer("imnim2", "pw1");
        bob.send(MessageText.nimbuzzLogin("nbob", "np1", "5", "here"));
        bob.expect(MessageText.NIMBUZZ_LIST);
        ChatJobsTest.me("imnim1");
        imSetup(56, "nann", "30=6=0=0="); // Login nimbuzz
        Phone.waitFor("bob's Nimbuzz row", () -> GameState.nimbuzzOnlineContacts.length > 0 && GameState.nimbuzzContactList.contains("\u00D9nbob\u00D1"));
        Phone.press("5=-1=6=nbob=");
        RoomJobsTest.tab("nbob", "4");
        ChatJobsTest.say("hi nimbuzz");
        assertEquals("hi nimbuzz", f(bob.expect(MessageText.PRIVATE_MSG), 2));
        // The reply is built with msnMessage and addressed to the client's network ID.
        bob.send(MessageText.msnMessage("nann", "nimbuzz back"));
        Phone.waitFor("bob's line", () -> ChatJobsTest.saw("nimbuzz back"));
        imSetup(56, "nann", "30=7=0=0="); // Logout nimbuzz
        Phone.waitFor("the logout", () -> GameState.nimbuzzContactList.equals(""));
        bob.close();
    }

    @Test
    public void yahooRoomIsJoinedTalkedInAndLeft() throws Exception {
        Phone.Peer bob = new Phone.Peer("imyrm2", "pw1");
        peerYahoo(bob, "yrbob");
        // The peer enters Tech:1 first and waits for the room's CHAT_MSG, so the room already has
        // it as a member when the client joins; the roomUsers check below relies on this.
        bob.send(MessageText.addContact("Tech:1", "-1"));
        bob.expect(MessageText.CHAT_MSG);
        ChatJobsTest.me("imyrm1");
        imSetup(50, "yrann", "30=0=0=0=");
        Phone.waitFor("the Yahoo rooms", () -> GameState.yahooRoomList.contains("Tech:1;"));
        RoomJobsTest.rooms();
        // Pressing the group header toggles it, so it is pressed only when closed, keeping the
        // rooms visible either way.
        if (GameState.groupExpanded[8] == 0) {
            Phone.press("-1=-1=[group]=8="); // open Yahoo Chat rooms
        }
        Phone.press("6=0=5=Tech:1=");
        RoomJobsTest.tab("Tech:1", "6");
        ChatJobsTest.say("hello room");
        // Returns the peer's CHAT_MSG that carries this text, so other room lines do not break the
        // field checks.
        String p = RoomJobsTest.line(bob, MessageText.CHAT_MSG, "hello room");
        assertEquals("yrann", f(p, 1));
        assertTrue(GameState.roomUsers.contains("yrbob"));
        RoomJobsTest.menu("7=2=3=0=", null); // Leave
        // Leaving the room must remove its tab from chatNames.
        Phone.waitFor("the tab closed", () -> !GameState.chatNames.contains("Tech:1"));
        bob.close();
    }
}
