/*
 * Drives the room features through the phone's keys against the in-process server and checks
 * results on both sides. The client's side is read from GameState; the server's side is read from
 * ChatServer's rooms, accounts, captchas and multis. Helpers open the rooms screen, walk focus to
 * a room row or a menu item, and wait for a chat tab of a given name and type. Peers on raw
 * sockets stand in for other members and read relayed lines through line. Every test signs in its
 * own fresh user through ChatJobsTest.me.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Room jobs on the rooms screen (6) and in room, conference and multi-set tabs. */
public class RoomJobsTest {
    static String f(String p, int n) {
        return CommandDispatcher.extractField(p, n);
    }

    /** Waits for a room or conference line with this text, skipping the server's info lines. */
    static String line(Phone.Peer peer, String type, String text) throws Exception {
        // Loops on expect, which already drops packets of other types, and also skips packets of
        // this type whose field 3 text differs; each expect fails after 10 s.
        String p;
        do {
            p = peer.expect(type);
        } while (!f(p, 3).equals(text));
        return p;
    }

    static ChatServer.Room room(String name) {
        // Rooms are looked up by lower-case name, so Cricket and cricket reach the same room.
        return Phone.server.rooms.get(name.toLowerCase());
    }

    /** D-pad right from the contacts screen. */
    static void rooms() throws Exception {
        // Forces the contacts screen first so RIGHT always starts from it.
        GameState.setScreen(5);
        Phone.key(Phone.RIGHT);
        assertEquals(6, GameState.getScreen());
        // Selection 0 and a fixed scroll offset reset whatever an earlier test left on screen 6.
        GameState.screenSelections[6] = 0; // from the top
        GameState.scrollPositions[6] = GameState.lineHeight + 12;
    }

    /** Moves down to the row of this room ("6=<k>=1=<name>=" chat, "6=<k>=2=<name>=" play) and fires it. */
    static void pressRoom(String name) throws Exception {
        // Waits until the room appears in roomList, then closes any dialog so the focus walk
        // starts from the list.
        Phone.waitFor(name + " in the list", () -> GameState.roomList.contains("] " + name + ";"));
        Phone.dismiss();
        Phone.paint();
        // Matches either a chat (1) or a play (2) row for this room whatever its index, e.g.
        // 6=3=2=Trivia=.
        for (int i = 0; i < 60 && !GameState.focusedAction.matches("6=\\d+=[12]=" + name + "="); i++) {
            Phone.key(Phone.DOWN);
        }
        if (!GameState.focusedAction.matches("6=\\d+=[12]=" + name + "=")) {
            throw new AssertionError("no row " + name + " on screen " + GameState.getScreen() + ", at " + GameState.focusedAction + " popup " + GameState.popupState + " menu " + GameState.menuOpen);
        }
        Phone.key(Phone.FIRE);
    }

    /**
     * Retries openMenu once after clearing the dialog and menu flags; a second AssertionError
     * fails the test.
     */
    static void menu(String item, String sub) throws Exception {
        try {
            openMenu(item, sub);
        } catch (AssertionError e) {
            // a packet that came in meanwhile (a notice, a new chat) moved the screen: start again
            GameState.popupState = GameState.menuOpen = 0;
            openMenu(item, sub);
        }
    }

    private static void openMenu(String item, String sub) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        if (GameState.menuOpen == 0) {
            Phone.key(Phone.LEFT_SOFT); // the first press closed a notice that had just come in
        }
        Phone.press(item);
        if (sub != null) {
            Phone.press(sub);
        }
    }

    static void tab(String name, String type) throws Exception {
        // The tab must be the selected one on screen 7 and match both name and type; these tests
        // use 1 for rooms, 2 for conferences and 3 for multi-set rooms.
        Phone.waitFor(name + "'s tab", () -> GameState.getScreen() == 7 && name.equals(GameState.chatNames.elementAt(GameState.selectedIndex))
                && type.equals(GameState.chatTypes.elementAt(GameState.selectedIndex)));
        // Any join notice is cleared and the screen painted so focus is laid out for the next key.
        GameState.popupState = 0;
        Phone.paint();
    }

    @Test
    public void roomListRefreshesAndListsMoreRooms() throws Exception {
        ChatJobsTest.me("rmlist");
        rooms();
        // Renaming Lobby locally makes Refresh observable: the wait only passes once the server's
        // list replaces it.
        GameState.roomList = GameState.roomList.replace("Lobby", "Stale");
        Phone.key(Phone.RIGHT_SOFT); // Refresh
        Phone.waitFor("the fresh list", () -> GameState.roomList.contains("] Lobby;"));
        Phone.press("6=1=0=0="); // More Play rooms
        Phone.waitFor("the list", () -> GameState.getScreen() == 20 && "48".equals(GameState.listCommand));
        // More Play rooms loads list 48, whose items must include a Quiz room.
        assertTrue(String.join(",", GameState.dynamicMenuItems).contains("] Quiz"));
    }

    @Test
    public void joinedRoomRelaysLinesBothWays() throws Exception {
        Phone.Peer bob = new Phone.Peer("rmtalk2", "pw1");
        // Bob joins Cricket first so the user's line has another member to reach.
        bob.send(MessageText.command("Cricket"));
        bob.expect(MessageText.OPEN_CHAT);
        ChatJobsTest.me("rmtalk1");
        rooms();
        pressRoom("Cricket");
        tab("Cricket", "1");
        assertTrue(room("Cricket").members.contains("rmtalk1"));
        ChatJobsTest.say("roses are red");
        // The relayed line names its sender in field 1.
        assertEquals("rmtalk1", f(line(bob, MessageText.CHAT_MSG, "roses are red"), 1));
        bob.send(MessageText.roomMessage("Cricket", "violets are blue"));
        Phone.waitFor("bob's line", () -> ChatJobsTest.saw("violets are blue"));
        bob.close();
    }

    @Test
    public void createdRoomOpensAndIsLeft() throws Exception {
        ChatJobsTest.me("rmmake");
        rooms();
        menu("6=0=3=0=", "6=1=4=0="); // Room options > Create
        GameState.fieldValues[24] = "rmnew";
        Phone.press("16=0=0=0=");
        tab("rmnew", "1");
        // The creator is recorded as the room's moderator on the server.
        assertEquals("rmmake", room("rmnew").moderator);
        menu("7=5=3=0=", null); // Leave room
        Phone.waitFor("the tab closed", () -> !GameState.chatNames.contains("rmnew"));
        // After the only member leaves, the server no longer has the room at all.
        assertEquals(null, room("rmnew"));
    }

    @Test
    public void searchedRoomIsJoinedFromTheResults() throws Exception {
        ChatJobsTest.me("rmfind");
        rooms();
        menu("6=0=3=0=", "6=2=4=0="); // Room options > Search
        GameState.fieldValues[25] = "ricke";
        // The search text ricke matches only Cricket, so exactly one result is expected.
        Phone.press("17=0=0=0=");
        Phone.waitFor("the results", () -> GameState.getScreen() == 20 && "48".equals(GameState.listCommand));
        assertEquals(1, GameState.dynamicMenuItems.length);
        // The action is built from the result's own text, so whatever label the server sends is
        // the one pressed.
        Phone.press("-1=48=[list]=" + GameState.dynamicMenuItems[0] + "=");
        tab("Cricket", "1");
        assertTrue(room("Cricket").members.contains("rmfind"));
    }

    @Test
    public void moderatorKicksAndMutesFromTheUserLists() throws Exception {
        Phone.Peer bob = new Phone.Peer("rmmod2", "pw1");
        ChatJobsTest.me("rmmod1");
        rooms();
        menu("6=0=3=0=", "6=1=4=0=");
        GameState.fieldValues[24] = "rmmodroom";
        Phone.press("16=0=0=0=");
        tab("rmmodroom", "1");
        // Bob joins after the room exists; the same command brings him back after the kick so he
        // can be muted.
        bob.send(MessageText.command("rmmodroom"));
        bob.expect(MessageText.OPEN_CHAT);
        menu("7=0=3=0=", null); // Kick
        Phone.waitFor("the kick list", () -> GameState.getScreen() == 20 && "40".equals(GameState.listCommand));
        Phone.press("-1=40=[list]=rmmod2=");
        Phone.waitFor("the kick", () -> !room("rmmodroom").members.contains("rmmod2"));
        bob.send(MessageText.command("rmmodroom"));
        bob.expect(MessageText.OPEN_CHAT);
        menu("7=2=3=0=", null); // Mute user
        Phone.waitFor("the mute list", () -> GameState.getScreen() == 20 && "43".equals(GameState.listCommand));
        Phone.press("-1=43=[list]=rmmod2=");
        Phone.waitFor("the mute", () -> room("rmmodroom").muted.contains("rmmod2"));
        bob.close();
    }

    @Test
    public void captchaIsAnsweredBeforeAPlayRoom() throws Exception {
        ChatJobsTest.me("rmcap");
        rooms();
        pressRoom("Trivia");
        Phone.waitFor("the captcha screen", () -> GameState.getScreen() == 31);
        // Reads the server's stored captcha for rmcap and types its third element as the answer.
        String[] c = Phone.server.captchas.values().stream().filter(v -> v[0].equals("rmcap")).findFirst().get();
        GameState.popupState = 0;
        GameState.screenSelections[31] = 0;
        GameState.fieldValues[58] = c[2];
        Phone.press("31=1=0=0=");
        Phone.waitFor("the rooms screen", () -> GameState.getScreen() == 6);
        // A correct answer is remembered on the account under the room's lower-case name, so the
        // second press goes straight into the room.
        assertTrue(Phone.server.accounts.get("rmcap").captchaOk.contains("trivia"));
        GameState.screenSelections[6] = 0;
        pressRoom("Trivia");
        tab("Trivia", "1");
    }

    @Test
    public void favouriteRoomsAreSavedAndHeadTheList() throws Exception {
        ChatJobsTest.me("rmfav");
        rooms();
        menu("6=1=3=0=", null); // Favourite rooms
        assertEquals(11, GameState.getScreen());
        GameState.fieldValues[17] = "Jokes";
        GameState.screenSelections[11] = 0;
        Phone.press("11=0=0=0=");
        // Favourites head the room list: the saved name must be first in roomNames and first in
        // roomList.
        Phone.waitFor("the favourites", () -> "Jokes".equals(GameState.roomNames[0]) && GameState.roomList.matches("\\[\\d+/50\\] Jokes;.*"));
        assertEquals("Jokes", Phone.server.accounts.get("rmfav").fav[0]);
        Phone.dismiss();
    }

    @Test
    public void conferenceIsCreatedFromAPrivateChat() throws Exception {
        Phone.Peer bob = new Phone.Peer("rmconf2", "pw1");
        ChatJobsTest.me("rmconf1", "rmconf2");
        Phone.press("5=-1=1=rmconf2=");
        menu("7=4=3=0=", null); // Create group
        Phone.press("-1=45=[list]=rmconf2=");
        // The conference name comes from the server and is learned from field 1 of bob's
        // CONF_JOINED packet.
        String conf = f(bob.expect(MessageText.CONF_JOINED), 1);
        tab(conf, "2");
        ChatJobsTest.say("hi group");
        assertEquals("rmconf1", f(line(bob, MessageText.CONF_MSG, "hi group"), 1));
        bob.send(MessageText.conferenceMessage(conf, "hi back"));
        Phone.waitFor("bob's line", () -> ChatJobsTest.saw("hi back"));
        bob.close();
    }

    @Test
    public void multiSetJoinsAndLeavesARoom() throws Exception {
        // Three accounts form the set, each with an empty phone number.
        for (int i = 1; i <= 3; i++) {
            Phone.server.createAccount("rmset" + i, "Mp1", ""); // a capital in the password: sent as typed
        }
        ChatJobsTest.me("rmmulti");
        rooms();
        menu("6=5=3=0=", null); // Play room setup
        GameState.fieldValues[26] = "rmset1";
        GameState.fieldValues[27] = "Mp1";
        GameState.screenSelections[18] = 0;
        Phone.press("18=1=0=0=");
        // The server records the multi login under the user who set it up.
        Phone.waitFor("the multi login", () -> Phone.server.multis.containsKey("rmmulti"));
        Phone.dismiss();
        ChatJobsTest.privateChat("rmset1"); // a message to the set's first ID commands the set
        ChatJobsTest.say("join#Love");
        tab("Love", "3");
        assertTrue(room("Love").members.containsAll(java.util.Arrays.asList("rmset1", "rmset2", "rmset3")));
        menu("7=5=3=0=", null); // Leave multi
        // Only the first and third set members are checked after leaving.
        Phone.waitFor("the set gone", () -> !room("Love").members.contains("rmset1") && !room("Love").members.contains("rmset3"));
    }
}
