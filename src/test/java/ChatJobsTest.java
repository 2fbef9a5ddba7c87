/*
 * JUnit tests of account, contact and private-chat features, run end to end. The phone is driven
 * by key presses and field values, and results are checked in the test server's account data, in
 * packets a Peer receives, and in GameState. Helpers sign in a prepared account, fetch a URL
 * straight from the server, open a web page and come back, type a chat line, wait for and close a
 * server dialog, and open a private chat from the menu. All tests share one running phone and
 * server, so each uses its own user IDs and resets the GameState fields it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/** Account, contact and private-chat jobs: the phone's keys in, the server's state and the peer's packets out. */
public class ChatJobsTest {
    /**
     * Reads the server's record for the ID directly, so tests can inspect and change it without
     * going through the phone.
     */
    static ChatServer.Account account(String user) {
        return Phone.server.accounts.get(user);
    }

    /** Signs in as an authenticated new ID (no "Authentication" screen after the contacts). */
    static void me(String user, String... contacts) throws Exception {
        Phone.start();
        // The mobile number is built from the ID's length, so IDs of equal length share a number.
        Phone.server.createAccount(user, "pw1", "+1555" + user.length());
        // Marking the account verified skips the Authentication screen after the contacts.
        account(user).verified = true;
        for (String c : contacts) {
            account(user).contacts.add(c);
            // Contacts are linked on both sides, so each contact's account must already exist, for
            // example from a Peer created before me is called.
            account(c).contacts.add(user);
        }
        Phone.login(user, "pw1");
    }

    static String get(String url) throws Exception {
        // The "\A" delimiter makes the whole response one token, so next returns the full body.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Fires an item that opens a web page (HttpFetchThread mode 1), waits for the page, goes back to the canvas. */
    static Page web(String action) throws Exception {
        // Clearing currentPage makes waitPage("") wait for the page this action opens rather than
        // one left by an earlier test.
        BrowserApp.currentPage = null;
        Phone.press(action);
        BrowserTest.waitPage("");
        // Returning to the canvas and waiting for its back buffer leaves the phone ready for the
        // next key.
        max99.dsp.setCurrent(max99.canv);
        Phone.waitFor("the canvas", () -> GameState.backBuffer != null);
        return BrowserApp.currentPage;
    }

    /** Writes a line in the current chat through its TextBox (Fire, type, Send). */
    static void say(String text) throws Exception {
        // FIRE in a chat opens the message TextBox; the Send command then hands the typed text to
        // the client.
        Phone.key(Phone.FIRE);
        Phone.waitFor("the TextBox", () -> max99.dsp.getCurrent() == GameState.messageBox);
        GameState.messageBox.setString(text);
        Phone.command(GameState.sendCommand, GameState.messageBox);
        Phone.waitFor("the chat", () -> GameState.backBuffer != null);
    }

    /** Waits for the server's answer in a dialog, then closes it. */
    static void reply(String text) throws Exception {
        try {
            // popupState 1 with the text inside means the dialog is showing the answer.
            Phone.waitFor("\"" + text + "\"", () -> GameState.popupState == 1 && GameState.popupText.contains(text));
        } catch (AssertionError e) { // rarely the answer comes before the client's own "please wait.." dialog, which covers it
            if (!"please wait..".equals(GameState.popupText)) {
                throw e;
            }
        }
        // The dialog is closed in both cases, so the next step starts without a popup.
        Phone.dismiss();
    }

    static boolean saw(String text) {
        // messageTexts holds one vector per chat tab, and its toString covers all of them, so a
        // line is found on any tab.
        return GameState.messageTexts.toString().contains(text);
    }

    /** More > Private chat (screen 27). */
    static void privateChat(String user) throws Exception {
        GameState.setScreen(5);
        RoomJobsTest.menu("5=5=3=0=", "5=3=4=0="); // More > Private chat
        // Field 45 holds the ID that screen 27's first item opens a chat with.
        GameState.fieldValues[45] = user;
        Phone.press("27=0=0=0=");
    }

    static void loginScreen() throws Exception {
        // Closing an open session logs the phone out before the login screen is set.
        if (CommandDispatcher.session.socket != null) {
            CommandDispatcher.session.close();
        }
        GameState.setScreen(2);
        GameState.popupState = GameState.menuOpen = GameState.screenSelections[2] = 0;
    }

    @Test
    public void signUpPageCreatesTheAccountThatThenLogsIn() throws Exception {
        Phone.start();
        loginScreen();
        Page p = web("2=1=0=0=");
        assertEquals("Sign up", p.title);
        // the form's fields as the browser submits them (method get)
        get(Phone.server.baseUrl() + "signup.php?user=chsign&pass=sp1&mobile=%2B1999");
        assertEquals("sp1", account("chsign").pass);
        Phone.login("chsign", "sp1");
        // A login that reaches screen 5, the contacts, shows that the page really created the
        // account.
        assertEquals(5, GameState.getScreen());
    }

    @Test
    public void forgotDetailsPageGivesThePasswordForTheMobile() throws Exception {
        Phone.start();
        Phone.server.createAccount("chforgot", "fp1", "+1777");
        loginScreen();
        Page p = web("2=3=0=0=");
        assertEquals("Forgot password", p.title);
        // The page's own URL is requested with the ID and the mobile the account was made with.
        assertTrue(get(p.url + "?id=chforgot&mobile=%2B1777").contains("The password of chforgot is fp1"));
    }

    @Test
    public void smsCodeAuthenticatesTheAccount() throws Exception {
        new java.io.File("target").mkdirs(); // the outbox file
        Phone.start();
        // An empty mobile leaves the account unauthenticated, so login leads to screen 1.
        Phone.server.createAccount("chsms", "pw1", "");
        loginScreen();
        GameState.fieldValues[5] = "chsms";
        GameState.fieldValues[6] = "pw1";
        Phone.press("2=0=0=0=");
        Phone.waitFor("the Authentication screen", () -> GameState.getScreen() == 1); // the server asks an unauthenticated ID
        GameState.popupState = GameState.screenSelections[1] = 0;
        GameState.fieldValues[42] = "+15550042";
        Phone.press("1=0=0=0="); // Send authentication code
        reply("Your authentication sms has been sent");
        // The outbox holds the texts the phone sent; the one for this ID is picked by its
        // "Username=chsms " part.
        String sms = org.microemu.cldc.sms.Connection.outbox.stream().filter(l -> l.contains("Username=chsms ")).findFirst().get();
        assertTrue(sms.startsWith(ChatServer.SMS_NUMBER + "\t")); // the number the server gave
        assertFalse(sms.contains("pw1")); // the password stays on the phone
        // The code is the token after "code is" in that text; field 47 carries it to Authenticate
        // Me.
        GameState.fieldValues[47] = sms.replaceAll(".*code is (\\S+).*", "$1");
        Phone.press("1=1=0=0="); // Authenticate Me
        reply("authenticated successfully");
        assertEquals("+15550042", account("chsms").mobile);
    }

    @Test
    public void privateMessageWithoutKeysIsShown() throws Exception {
        me("chnokeys");
        // The packet's last two fields are empty, and the line must still be shown.
        assertTrue(Phone.server.send("chnokeys", MessageText.packet(MessageText.PRIVATE_MSG, new String[] {"chkeyless", "hi without keys", "", ""})));
        Phone.waitFor("the line", () -> saw("hi without keys"));
    }

    @Test
    public void addedContactShowsItsPresence() throws Exception {
        // The peer signs in first so its account exists when the contact request goes out.
        Phone.Peer bob = new Phone.Peer("chpres2", "pw1");
        me("chpres1");
        RoomJobsTest.menu("5=0=3=0=", null); // Add contact
        GameState.fieldValues[10] = "chpres2";
        GameState.fieldValues[11] = "hi bob";
        Phone.press("13=0=0=0=");
        // Field 2 of the request packet is the message typed into field 11.
        assertEquals("hi bob", CommandDispatcher.extractField(bob.expect(MessageText.SUB_REQUEST), 2));
        bob.send(MessageText.subscribe("chpres1", "", "0", "1"));
        reply("chpres2 has accepted your add request");
        Phone.waitFor("bob online", () -> GameState.max99OnlineContacts.length == 1 && GameState.max99OnlineContacts[0].startsWith("chpres2\u00D1"));
        bob.send(MessageText.presence("3", "out for lunch"));
        Phone.waitFor("bob away", () -> GameState.max99OnlineContacts[0].equals("chpres2\u00D1out for lunch\u00D13\u00D1"));
        bob.close();
        // Closing the peer's connection moves the contact to the offline list.
        Phone.waitFor("bob offline", () -> GameState.max99OnlineContacts.length == 0 && GameState.max99OfflineContacts[0].startsWith("chpres2\u00D1"));
    }

    /** Add requests to chreq from a, then b: the Add Request screen shows b's. */
    static void requests(Phone.Peer a, Phone.Peer b) throws Exception {
        a.send(MessageText.subscribe("chreq", "from " + a.user, "1", "1"));
        // The first request switches the phone to screen 10; the second only adds its sender to
        // requestSenders.
        Phone.waitFor(a.user + "'s request", () -> GameState.getScreen() == 10);
        b.send(MessageText.subscribe("chreq", "from " + b.user, "1", "1"));
        Phone.waitFor(b.user + "'s request", () -> GameState.requestSenders.contains(b.user));
        // Selection 0 is the newest request, the second sender's.
        GameState.screenSelections[10] = 0;
    }

    @Test
    public void addRequestsAreAcceptedAndRejected() throws Exception {
        me("chreq");
        Phone.Peer ann = new Phone.Peer("chreqann", "pw1"), bob = new Phone.Peer("chreqbob", "pw1");
        requests(ann, bob);
        Phone.press("10=1=0=0="); // Reject: the latest, bob
        reply("chreqbob has been blocked");
        // The rejected request is gone, so selection 0 now points at the first sender's.
        GameState.screenSelections[10] = 0;
        Phone.press("10=0=0=0="); // Add to contact list: ann
        reply("chreqann has been added");
        assertTrue(account("chreqann").contacts.contains("chreq"));
        assertEquals(5, GameState.getScreen());
        ann.close();
        bob.close();
        Phone.Peer cat = new Phone.Peer("chreqcat", "pw1"), dan = new Phone.Peer("chreqdan", "pw1");
        requests(cat, dan);
        Phone.press("10=4=0=0="); // Reject all
        reply("All add requests have been rejected");
        // Reject all leaves neither sender among the contacts and the server's request list empty.
        assertFalse(account("chreq").contacts.contains("chreqcat") || account("chreq").contacts.contains("chreqdan"));
        assertTrue(account("chreq").requests.isEmpty());
        cat.close();
        dan.close();
    }

    @Test
    public void privateChatGoesBothWays() throws Exception {
        Phone.Peer bob = new Phone.Peer("chpvt2", "pw1");
        me("chpvt1", "chpvt2");
        // Selecting the contact's row opens a private chat, screen 7.
        Phone.press("5=-1=1=chpvt2=");
        assertEquals(7, GameState.getScreen());
        say("hello bob");
        String p = bob.expect(MessageText.PRIVATE_MSG);
        // In the PRIVATE_MSG packet, field 1 is the sender and field 2 the text.
        assertEquals("chpvt1", CommandDispatcher.extractField(p, 1));
        assertEquals("hello bob", CommandDispatcher.extractField(p, 2));
        bob.send(MessageText.textMessage("hi there", "chpvt1"));
        Phone.waitFor("bob's line", () -> saw("hi there"));
        bob.close();
    }

    @Test
    public void chatLimitRefusesNewChatsAndAutoReplies() throws Exception {
        Phone.Peer ann = new Phone.Peer("chlim0", "pw1"), bob = new Phone.Peer("chlim2", "pw1");
        me("chlim1");
        try {
            // The limit is one above the current chat count, so opening one more chat reaches it.
            GameState.fieldValues[48] = "" + (GameState.openChatCount + 1);
            GameState.fieldValues[49] = "busy now";
            privateChat("chlim0"); // the last chat the limit allows
            java.io.PrintStream stderr = System.err;
            java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
            System.setErr(new java.io.PrintStream(err, true)); // handleIncoming prints what a packet throws
            try {
                // A chat from an ID without an open tab is refused with the text from field 49,
                // prefixed "[Auto reply]".
                bob.send(MessageText.textMessage("are you there", "chlim1"));
                assertEquals("[Auto reply] busy now", CommandDispatcher.extractField(bob.expect(MessageText.PRIVATE_MSG), 2));
                ann.send(MessageText.textMessage("still reading", "chlim1")); // the client goes on reading
                // The line from the open chat must still reach that chat's tab after the refusal.
                int tab = GameState.chatNames.indexOf("chlim0");
                Phone.waitFor("ann's line on her tab", () -> ((java.util.Vector) GameState.messageTexts.elementAt(tab)).contains("still reading"));
            } finally {
                System.setErr(stderr);
            }
            // A trace through handleIncoming in the captured stderr means a packet threw while the
            // refusal was handled, and it fails the test.
            assertFalse(err.toString(), err.toString().contains("at CommandDispatcher.handleIncoming"));
            privateChat("chlim2");
            // Opening a chat past the limit shows a dialog and adds no tab.
            assertEquals(1, GameState.popupState);
            assertFalse(GameState.chatNames.contains("chlim2"));
        } finally {
            // The limit goes back to "0" and the dialog is closed even on failure, so later tests
            // are not limited.
            GameState.fieldValues[48] = "0";
            Phone.dismiss();
            bob.close();
            ann.close();
        }
    }

    @Test
    public void contactIsBlockedUnblockedAndDeleted() throws Exception {
        Phone.Peer bob = new Phone.Peer("chblk2", "pw1");
        me("chblk1", "chblk2");
        Phone.press("5=-1=1=chblk2=");
        Phone.key(Phone.LEFT_SOFT);
        Phone.press("7=0=3=0="); // Contact options
        Phone.press("7=1=4=0="); // Block
        reply("chblk2 has been blocked");
        GameState.setScreen(5);
        Phone.key(Phone.LEFT_SOFT);
        Phone.press("5=5=3=0="); // More
        Phone.press("5=1=4=0="); // Block list
        // The block list is screen 20 with list command "51"; pressing the entry unblocks the
        // contact.
        Phone.waitFor("the block list", () -> GameState.getScreen() == 20 && "51".equals(GameState.listCommand));
        Phone.press("-1=51=[list]=chblk2=");
        reply("chblk2 has been unblocked");
        GameState.setScreen(5);
        GameState.screenSelections[5] = 0;
        Phone.focus("5=-1=1=chblk2=");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.press("-1=46=[list]=Delete contact=");
        // Deleting empties both contact lists on the phone and removes the link on the server side
        // too.
        Phone.waitFor("the deletion", () -> GameState.max99OnlineContacts.length == 0 && GameState.max99OfflineContacts.length == 0);
        assertFalse(account("chblk2").contacts.contains("chblk1"));
        bob.close();
    }

    @Test
    public void offlineMessageIsStoredAndShownOnTheInboxPage() throws Exception {
        Phone.start();
        // The account is made before me so it can be linked as a contact; no Peer signs in with
        // it, so it stays offline.
        Phone.server.createAccount("choff2", "pw1", "");
        me("choff1", "choff2");
        Phone.focus("5=-1=2=choff2=");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.press("-1=46=[list]=Send offline message=");
        // Choosing the item fills the recipient into field 28.
        assertEquals("choff2", GameState.fieldValues[28]);
        GameState.fieldValues[29] = "see you";
        Phone.press("22=0=0=0=");
        reply("Your offline message has been sent to choff2");
        // The server stores each offline message as an array whose element 1 is the text.
        assertEquals("see you", account("choff2").offline.get(0)[1]);
        Phone.Peer bob = new Phone.Peer("choff3", "pw1");
        bob.send(MessageText.offlineMessage("choff1", "left for you"));
        // The peer waits for a NOTICE packet before the test goes on to the inbox page.
        bob.expect(MessageText.NOTICE);
        GameState.setScreen(5);
        GameState.screenSelections[5] = 0;
        // Extras is opened only when it is closed, so it is open for the item pressed below.
        if (GameState.groupExpanded[1] == 0) {
            Phone.press("-1=-1=[group]=1="); // open Extras
        }
        Page p = web("5=6=0=0=");
        assertEquals("Offline messages", p.title);
        // The page is fetched again directly to check that the stored offline message lists its
        // sender.
        assertTrue(get(p.url).contains("choff3"));
        bob.close();
    }

    @Test
    public void presenceAndStatusMessageAreSet() throws Exception {
        me("chstat");
        GameState.screenSelections[5] = 0;
        GameState.previousScreen = -2; // as at start: no screen was left before
        Phone.press("5=0=0=0=");
        // Back must return to screen 5 even though previousScreen held no screen.
        Phone.key(Phone.RIGHT_SOFT); // Back
        assertEquals(5, GameState.getScreen());
        GameState.screenSelections[5] = 0;
        Phone.press("5=0=0=0=");
        // Picking Away from the list sets the status text the wait checks.
        Phone.press("-1=52=[list]=Away=");
        Phone.waitFor("away", () -> "Away".equals(GameState.onlineStatusText));
        Phone.press("5=1=0=0=");
        assertEquals(32, GameState.getScreen());
        GameState.fieldValues[59] = "at work";
        Phone.press("32=0=0=0=");
        Phone.waitFor("the status", () -> "at work".equals(GameState.statusMessage));
        // The server records the show value "3" for the Away chosen earlier.
        assertEquals("3", account("chstat").show);
        Phone.dismiss();
    }
}
