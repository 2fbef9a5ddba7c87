/*
 * Drives the chat composer end to end against a second client, comp2. openChat signs comp1 in once
 * per class, clears the input, menu and popup state, and opens the private chat on screen 7. Each
 * test then writes either through the messageBox text box or through the typing panel drawn on the
 * canvas. typing and shown wait for the display to switch between text box and canvas, so
 * setString, command and key calls reach the right displayable. sent reads what the server relayed
 * to the peer, so assertions check delivered text rather than local state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Writing a message: text box commands, last message, active typing, emoticons and quick texts. */
public class ComposeTest {
    /**
     * Shared by every test in the class; while it is null, openChat creates it and signs in, so
     * sign-in happens only on the first call.
     */
    static Phone.Peer peer;

    /** Signs in as comp1 and opens the private chat with comp2 through More > Private chat (27). */
    static void openChat() throws Exception {
        if (peer == null) {
            peer = new Phone.Peer("comp2", "pw2");
            SettingsTest.signIn("comp1");
        }
        SettingsTest.front();
        // Clears the state an earlier test may leave behind (typing panel on, panel shown, menu or
        // popup open), any of which would take the key presses that follow; toggle 7 is the one
        // the typing panel test sets to 1.
        GameState.featureToggles[7] = 0;
        GameState.inputPanelVisible = 0;
        GameState.menuOpen = 0;
        GameState.popupState = 0;
        // Field 45 holds the partner's name before the first item of screen 27 is pressed; the
        // checks below expect that chat open on screen 7 under currentChatName.
        GameState.fieldValues[45] = "comp2";
        GameState.setScreen(27);
        GameState.screenSelections[27] = 0;
        Phone.press("27=0=0=0=");
        Phone.paint(); // the first chat paint after a menu is skipped (skipNextRedraw)
        assertEquals(7, GameState.getScreen());
        assertEquals("comp2", GameState.currentChatName);
    }

    /** Waits until the canvas is back from the text box (showNotify remakes its back buffer). */
    static void shown() throws Exception {
        Phone.waitFor("the canvas", () -> max99.dsp.getCurrent() == max99.canv && GameState.backBuffer != null);
    }

    /**
     * Waits until messageBox is the current displayable, so setString and command calls act on the
     * visible text box.
     */
    static void typing() throws Exception {
        Phone.waitFor("the text box", () -> max99.dsp.getCurrent() == GameState.messageBox);
    }

    /** Writes and sends a line through the text box; returns what the peer got. */
    static String send(String text) throws Exception {
        Phone.key(Phone.RIGHT_SOFT); // Write
        typing();
        GameState.messageBox.setString(text);
        Phone.command(GameState.sendCommand, GameState.messageBox);
        shown();
        return sent();
    }

    static String sent() throws Exception {
        // Blocks until the peer receives a private message and returns its field 2, the text. Each
        // call consumes one message, so each send is paired with exactly one sent call.
        return CommandDispatcher.extractField(peer.expect(MessageText.PRIVATE_MSG), 2);
    }

    @Test
    public void textBoxAddsEmoticonQuickTextAndUserThenSends() throws Exception {
        openChat();
        Phone.key(Phone.RIGHT_SOFT); // Write
        typing();
        GameState.messageBox.setString("hi");
        Phone.command(GameState.emoticonCommand, GameState.messageBox);
        assertEquals(21, GameState.getScreen());
        shown();
        GameState.screenSelections[21] = 0;
        // From selection 0, eight RIGHT presses reach selection 8, the emoticon inserted as ":)".
        // The typing panel test sets selection 8 directly and gets the same code.
        for (int i = 0; i < 8; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE); // Insert
        typing();
        assertEquals("hi:)", GameState.messageBox.getString());
        Phone.command(GameState.qtextCommand, GameState.messageBox);
        // The quick text list opened from the text box reports listCommand "47"; the one opened
        // from the typing panel's Options reports "50".
        assertEquals("47", GameState.listCommand);
        shown();
        GameState.screenSelections[20] = 0;
        Phone.key(Phone.FIRE);
        typing();
        // Quick text 0 is fieldValues[30], the same field the quick text editor test fills and
        // saves as record 19.
        assertEquals("hi:)" + GameState.fieldValues[30], GameState.messageBox.getString());
        Phone.command(GameState.addUserCommand, GameState.messageBox);
        assertTrue(GameState.messageBox.getString().endsWith(" comp2 "));
        Phone.command(GameState.sendCommand, GameState.messageBox);
        shown();
        // Add user left "... comp2 " in the box, but the peer gets the text trimmed at both ends,
        // so the expected line is the trimmed start plus " comp2" with no trailing space.
        assertEquals(("hi:)" + GameState.fieldValues[30]).trim() + " comp2", sent());
        assertEquals(7, GameState.getScreen());
    }

    @Test
    public void useLastMessagePutsTheLastLineInTheTextBox() throws Exception {
        openChat();
        send("last words");
        Phone.key(Phone.LEFT_SOFT); // Menu
        // Five DOWN presses from the top of the menu reach More; one more DOWN inside it focuses
        // "7=1=4=0=", the Use last message item.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE); // More
        Phone.key(Phone.DOWN);
        assertEquals("7=1=4=0=", GameState.focusedAction);
        Phone.key(Phone.FIRE); // Use last message
        typing();
        assertEquals("last words", GameState.messageBox.getString());
        Phone.command(GameState.backCommand, GameState.messageBox);
        shown();
    }

    @Test
    public void activeTypingPanelTypesMultiTapAndSends() throws Exception {
        openChat();
        GameState.featureToggles[7] = 1;
        try {
            Phone.key(Phone.RIGHT_SOFT); // Write opens the panel
            assertEquals(1, GameState.inputPanelVisible);
            Phone.key(49);
            Phone.key(49); // "." on the first press, "-" on the second
            Phone.key(48); // space
            Phone.key(35); // # toggles to digits
            Phone.key(50);
            // Traced: 49 twice gives "-", 48 adds " ", # switches to digits, then 50 adds "2",
            // giving "- 2" while the screen stays 7.
            assertEquals("- 2", GameState.inputText);
            assertEquals(7, GameState.getScreen());
            Phone.key(Phone.LEFT_SOFT); // Options
            assertEquals("50", GameState.listCommand);
            GameState.screenSelections[20] = 1;
            Phone.key(Phone.FIRE); // Add emoticon
            assertEquals(21, GameState.getScreen());
            GameState.screenSelections[21] = 8;
            Phone.key(Phone.FIRE);
            assertEquals("- 2:)", GameState.inputText);
            // With the panel open, FIRE sends inputText and hides the panel, which the check of
            // inputPanelVisible confirms.
            Phone.key(Phone.FIRE); // send
            assertEquals("- 2:)", sent());
            assertEquals(0, GameState.inputPanelVisible);
        } finally {
            // Restores the text box mode even when an assertion fails, so later tests that do not
            // call openChat still write through messageBox.
            GameState.featureToggles[7] = 0;
        }
    }

    @Test
    public void quickTextEditorSavesRecordsUsedByAddQText() throws Exception {
        openChat();
        // The second item of screen 8 opens the editor on screen 23; pressing its first item with
        // fieldValues[30] filled saves the text and returns to 8.
        GameState.setScreen(8);
        GameState.screenSelections[8] = 0;
        Phone.press("8=1=0=0="); // Edit QText
        assertEquals(23, GameState.getScreen());
        GameState.fieldValues[30] = "On my way";
        Phone.press("23=0=0=0=");
        assertEquals(8, GameState.getScreen());
        Phone.dismiss();
        // The store is opened only around the read; record 19 must now hold the saved quick text.
        GameState.settingsStore.openStore();
        assertEquals("On my way", GameState.settingsStore.getRecord(19));
        GameState.settingsStore.closeStore();
        GameState.setScreen(7);
        Phone.key(Phone.RIGHT_SOFT); // Write
        typing();
        // Starting from an empty box makes the inserted quick text the whole string.
        GameState.messageBox.setString("");
        Phone.command(GameState.qtextCommand, GameState.messageBox);
        shown();
        GameState.screenSelections[20] = 0;
        Phone.key(Phone.FIRE);
        typing();
        assertEquals("On my way", GameState.messageBox.getString());
        Phone.command(GameState.backCommand, GameState.messageBox);
        shown();
    }

    /** The server's pack adds {hi}; its image is fetched into MAX99_3 and drawn in chat lines. */
    @Test
    public void emoticonPackSmileyIsStoredAndDrawnInLines() throws Exception {
        openChat();
        // The pack's code must sit at index 35 or later in emoticonKeys; smileyImages is read at
        // the same index and holds an Image once the fetch is done.
        int hi = GameState.emoticonKeys.indexOf("{hi}");
        assertTrue(hi >= 35);
        Phone.waitFor("the {hi} image", () -> GameState.smileyImages.elementAt(hi) instanceof Image);
        assertNotNull(ImageRecordStore.loadImage("MAX99_3", "hi"));
        send("see {hi} here");
        // More than 20 pixels of 0xFFC800 in the frame show that the image was drawn for the code;
        // with toggle 5 off, none may remain.
        assertTrue(orangePixels() > 20);
        GameState.featureToggles[5] = 0; // Emoticons off: the code is drawn as text
        try {
            assertEquals(0, orangePixels());
        } finally {
            GameState.featureToggles[5] = 1;
        }
    }

    static int orangePixels() {
        Image img = Phone.paint();
        int[] px = new int[img.getWidth() * img.getHeight()];
        // getRGB copies the painted frame row by row into px, with a scanlength equal to the
        // width.
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int n = 0;
        for (int p : px) {
            // The mask drops the alpha byte, so only the RGB part is compared.
            n += (p & 0xFFFFFF) == 0xFFC800 ? 1 : 0;
        }
        return n;
    }
}
