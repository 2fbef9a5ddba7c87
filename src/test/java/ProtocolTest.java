/*
 * Checks the wire format and its dispatcher without going through the keys. Packets built by
 * MessageText must parse back through extractField, and packets fed to handleIncoming must land in
 * the matching GameState fields. HashDigest must also match known MD5 digests. The routing test
 * changes much shared GameState, so it snapshots every field it touches and restores them in
 * finally for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The framed protocol: MessageText packets, handleIncoming's branches, the handshake's MD5. */
public class ProtocolTest {

    static String f(String p, int n) {
        return CommandDispatcher.extractField(p, n);
    }

    /**
     * Builds a packet and hands it to the dispatcher directly on the test thread, with no socket
     * in between.
     */
    static void in(String type, String... fields) {
        CommandDispatcher.handleIncoming(MessageText.packet(type, fields));
    }

    @Test
    public void packetsParseBackFieldByField() {
        // A non-ASCII char in the password checks that values survive the encoding.
        String p = MessageText.login("ann", "r\u00E9sp", "1", "0");
        assertTrue(p.startsWith(MessageText.LOGIN));
        // The length in chars 4 and 5 covers the whole packet, header included.
        assertEquals(p.length(), p.charAt(4) * 256 + p.charAt(5));
        assertEquals("ann", f(p, 1));
        assertEquals("r\u00E9sp", f(p, 2));
        assertEquals("1", f(p, 3));
        assertEquals("0", f(p, 4));
        // A field past the last one reads as empty rather than failing.
        assertEquals("", f(p, 5));
        // a value over 255 chars, and an empty field before a set one
        String longText = new String(new char[300]).replace('\0', 'w');
        p = MessageText.textMessage(longText, "bob");
        assertEquals(longText, f(p, 1));
        assertEquals("bob", f(p, 2));
        p = MessageText.presence("", "away");
        assertEquals("", f(p, 1));
        assertEquals("away", f(p, 2));
    }

    @Test
    public void handleIncomingRoutesEachTypeToItsBranch() throws Exception {
        // start() is needed because handleIncoming writes into the MIDlet's screens and GameState.
        Phone.start();
        int screen = GameState.getScreen();
        String url = GameState.serverUrl, ticker = GameState.roomList, list = GameState.max99ContactList;
        String[] rooms = GameState.roomNames.clone(), on = GameState.max99OnlineContacts, off = GameState.max99OfflineContacts, yahoo = GameState.yahooOnlineContacts;
        String f42 = GameState.fieldValues[42], f59 = GameState.fieldValues[59];
        String status = GameState.statusMessage, show = GameState.onlineStatusText;
        int expired = GameState.sessionExpired, requests = GameState.requestSenders.size();
        try {
            // a multi-part packet is assembled, run, and the buffer starts afresh for the next one
            String inner = MessageText.packet(MessageText.TICKER, new String[] {"prot ticker;"});
            // The inner packet is split 3 chars past its 6-char header, so neither part is a
            // packet on its own.
            in(MessageText.MP_PART, inner.substring(0, 9));
            in(MessageText.MP_PART, inner.substring(9));
            in(MessageText.MP_END);
            assertEquals("prot ticker;", GameState.roomList);
            // responseBuffer is emptied after MP_END, so the second multi-part packet starts
            // clean.
            assertEquals("", CommandDispatcher.responseBuffer);
            in(MessageText.MP_PART, MessageText.packet(MessageText.ROOM_USERS, new String[] {"ann,bob,"}));
            in(MessageText.MP_END);
            assertEquals("ann,bob,", GameState.roomUsers);

            in(MessageText.NOTICE, "1", "Title", "Body");
            assertEquals(1, GameState.popupState);
            in(MessageText.FAV_ROOMS, "r1", "r2", "r3", "r4", "r5");
            assertEquals("r5", GameState.roomNames[4]);
            // popupState is reset by hand after the notice, before the branches that change
            // screens.
            GameState.popupState = 0;
            in(MessageText.CONFIG, url, "", "+1555", "http://127.0.0.1/m");
            assertEquals("+1555", GameState.fieldValues[42]);
            in(MessageText.NEED_AUTH);
            assertEquals(1, GameState.getScreen());
            assertEquals(1, GameState.sessionExpired);
            in(MessageText.SUB_REQUEST, "prot2", "hi");
            assertEquals(10, GameState.getScreen());
            assertEquals("prot2", GameState.requestSenders.lastElement());
            // LIST splits the comma list into dynamicMenuItems without the trailing empty entry;
            // with 41 as its last field the screen gets the Private chat title.
            in(MessageText.LIST, "", "a,b,", "41");
            assertEquals(20, GameState.getScreen());
            assertEquals("Private chat", GameState.screenTitle);
            assertArrayEquals(new String[] {"a", "b"}, GameState.dynamicMenuItems);
            in(MessageText.WEB_REQUEST, "127.0.0.1", "u", "p", Phone.server.baseUrl(), "agent");
            // Only the stored packet is checked here: its field 5 holds the agent string.
            assertEquals("agent", CommandDispatcher.extractField(CommandDispatcher.webRequestPacket, 5));

            // roster entries jid\u00D1name\u00D1presence\u00D1\u00D9 after two header elements; 2 = offline
            GameState.max99ContactList = "\u00D9\u00D9prot1\u00D1One\u00D12\u00D1\u00D9prot2\u00D1Two\u00D11\u00D1\u00D9";
            // PRESENCE rewrites prot1's presence in place in the roster string and rebuilds the
            // online and offline arrays from it; with prot1 now at 1, both entries are online.
            in(MessageText.PRESENCE, "prot1", "1", "1", "");
            assertEquals("\u00D9\u00D9prot1\u00D1One\u00D11\u00D1\u00D9prot2\u00D1Two\u00D11\u00D1\u00D9", GameState.max99ContactList);
            assertEquals(2, GameState.max99OnlineContacts.length);
            assertEquals(0, GameState.max99OfflineContacts.length);
            assertEquals("prot1 is online", GameState.topBannerText);
            in(MessageText.PRESENCE, "prot2", "2", "1", "");
            assertArrayEquals(new String[] {"prot2\u00D1Two\u00D12\u00D1"}, GameState.max99OfflineContacts);
            // An empty jid targets the user's own status: field 2 becomes onlineStatusText and
            // field 4 goes to fieldValues[59].
            in(MessageText.PRESENCE, "", "Away", "-1", "gone");
            assertEquals("Away", GameState.onlineStatusText);
            assertEquals("gone", GameState.fieldValues[59]);

            in(MessageText.YAHOO_LIST, "\u00D9\u00D9y1\u00D1Y\u00D11\u00D1\u00D9", "3");
            assertArrayEquals(new String[] {"y1\u00D1Y\u00D11\u00D1"}, GameState.yahooOnlineContacts);
            in(MessageText.YAHOO_ROOMS, "lobby;");
            assertEquals("lobby;", GameState.yahooRoomList);
            // Logging out of yahoo empties both its contact string and its room string.
            in(MessageText.IM_LOGGED_OUT, "yahoo");
            assertEquals("", GameState.yahooContactList);
            assertEquals("", GameState.yahooRoomList);
        } finally {
            // Restores every touched field even when an assertion fails; the request vectors are
            // cut back to their old length, which drops the entry SUB_REQUEST added.
            GameState.popupState = 0;
            GameState.setScreen(screen);
            GameState.serverUrl = url;
            GameState.roomList = ticker;
            GameState.max99ContactList = list;
            GameState.max99OnlineContacts = on;
            GameState.max99OfflineContacts = off;
            GameState.roomNames = rooms;
            GameState.yahooOnlineContacts = yahoo;
            GameState.fieldValues[42] = f42;
            GameState.fieldValues[59] = f59;
            GameState.statusMessage = status;
            GameState.onlineStatusText = show;
            GameState.sessionExpired = expired;
            GameState.roomUsers = GameState.topBannerText = "";
            GameState.requestSenders.setSize(requests);
            GameState.requestMessages.setSize(requests);
        }
    }

    @Test
    public void loginHashIsMd5() {
        // Known MD5 vectors: a short input, the empty input, and an 80-byte input that spans two
        // 64-byte blocks.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashDigest.toHex(new HashDigest("abc".getBytes()).digest()));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashDigest.toHex(new HashDigest(new byte[0]).digest()));
        String eighty = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", HashDigest.toHex(new HashDigest(eighty.getBytes()).digest()));
        // key 7 answers the challenge with the MD5 hex of challenge + password
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommandDispatcher.decodeText("abc", 7));
    }
}
