/*
 * Exercises the settings screen and the contacts menu through key presses, checking what the UI
 * shows and what lands in the settings record store. Each test signs in an account already marked
 * verified. Before that, front() makes the canvas current with a back buffer, because an earlier
 * test may have left the browser or a text box on the display. Changes to shared toggles, theme
 * and key mapping are written back in finally blocks, so later tests see the defaults.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Settings (8), themes, key mapping (26), Update emoticons, and the contacts menu's Minimize/About/Logout. */
public class SettingsTest {
    /** Brings the canvas back to the front with its back buffer, whatever an earlier test left shown. */
    static void front() throws Exception {
        // Cycling through the text box makes the canvas drop and then rebuild its back buffer,
        // which the two waits confirm in turn.
        if (max99.dsp.getCurrent() == max99.canv && GameState.backBuffer != null) {
            return;
        }
        max99.dsp.setCurrent(GameState.messageBox);
        Phone.waitFor("the text box", () -> max99.dsp.getCurrent() == GameState.messageBox && GameState.backBuffer == null);
        max99.dsp.setCurrent(max99.canv);
        Phone.waitFor("the canvas", () -> max99.dsp.getCurrent() == max99.canv && GameState.backBuffer != null);
    }

    /** Signs in an account already authenticated, so no Authentication screen comes up later. */
    static void signIn(String user) throws Exception {
        Phone.start();
        front();
        Phone.server.createAccount(user, "pw1", "+1");
        Phone.server.accounts.get(user).verified = true;
        Phone.login(user, "pw1");
    }

    /** Opens contacts Menu item k, then its sub-item m when m >= 0. */
    static void menu(int k, int m) throws Exception {
        GameState.setScreen(5);
        GameState.popupState = 0;
        GameState.menuOpen = 0;
        Phone.key(Phone.LEFT_SOFT);
        for (int i = 0; i < k; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        for (int i = 0; i < m; i++) {
            Phone.key(Phone.DOWN);
        }
        if (m >= 0) {
            Phone.key(Phone.FIRE);
        }
    }

    /**
     * Each read opens and closes the store, so it sees what the last save wrote.
     */
    static String record(int id) {
        GameState.settingsStore.openStore();
        String r = GameState.settingsStore.getRecord(id);
        GameState.settingsStore.closeStore();
        return r;
    }

    static void save() throws Exception {
        GameState.setScreen(8);
        Phone.press("8=0=0=0=");
        // save asserts the confirmation text, so a save that did not happen fails the calling
        // test.
        assertEquals("Settings saved!", GameState.popupText);
        Phone.dismiss();
    }

    @Test
    public void togglesAreSavedAndHideOfflineHidesOfflineContacts() throws Exception {
        Phone.start();
        Phone.server.createAccount("sett2", "pw2", "+2");
        signIn("sett1");
        Phone.server.accounts.get("sett1").contacts.add("sett2");
        // The second sign-in picks up sett2, added to the server account after the first one.
        signIn("sett1");
        Phone.paint();
        // Row count with every contact shown, compared later with offline contacts hidden.
        int rows = GameState.maxItemIndex;
        menu(4, -1); // Settings
        assertEquals(8, GameState.getScreen());
        GameState.screenSelections[8] = 0;
        int[] before = GameState.featureToggles.clone();
        // Record ids for toggles 2 to 8 in order: toggle n is stored in records[n - 2].
        String[] records = { "5", "6", "7", "8", "17", "29", "33" };
        try {
            for (int n = 2; n <= 8; n++) {
                // Each press flips one checkbox, so its value must be the complement of the value
                // saved before.
                Phone.press("-1=-1=[checkbox]=" + n + "=");
                assertEquals(1 - before[n], GameState.featureToggles[n]);
            }
            GameState.fieldValues[48] = "3";
            GameState.fieldValues[49] = "Not now";
            save();
            for (int n = 2; n <= 8; n++) {
                assertEquals("" + GameState.featureToggles[n], record(Integer.parseInt(records[n - 2])));
            }
            assertEquals("3", record(34));
            assertEquals("Not now", record(35));
            // Save returned to the contacts screen; after setting toggles 4 and 3 and repainting,
            // exactly one row, the offline sett2, must be gone.
            GameState.featureToggles[4] = 0;
            GameState.featureToggles[3] = 1;
            assertEquals(5, GameState.getScreen());
            Phone.paint();
            assertEquals(rows - 1, GameState.maxItemIndex);
        } finally {
            // Restores every toggle and field 48, then saves again so the stored records match the
            // defaults.
            System.arraycopy(before, 0, GameState.featureToggles, 0, before.length);
            GameState.fieldValues[48] = "0";
            save();
        }
    }

    @Test
    public void fiveThemesRecolourAndAreSaved() throws Exception {
        signIn("sett3");
        menu(4, -1);
        GameState.screenSelections[8] = 0;
        java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
        // Themes are picked from 4 down to 0, so theme 0 is the one selected when the records are
        // saved.
        for (int k = 4; k >= 0; k--) {
            GameState.screenSelections[8] = 0;
            Phone.press("[radio]=" + k + "=0=4=");
            Image img = Phone.paint();
            int[] px = new int[1];
            // Samples one pixel just above the last line height of the screen; five distinct
            // colours there show that each theme repaints differently.
            img.getRGB(px, 0, 1, 0, GameState.screenHeight - GameState.lineHeight - 1, 1, 1);
            colours.add(px[0]);
        }
        assertEquals(5, colours.size());
        save();
        assertEquals("1", record(11));
        assertEquals("0", record(18));
    }

    @Test
    public void keyMappingRemapsTheSoftKeys() throws Exception {
        signIn("sett4");
        menu(4, -1);
        GameState.screenSelections[8] = 0;
        Phone.press("8=2=0=0="); // Key mapping
        assertEquals(26, GameState.getScreen());
        try {
            // Remaps the soft keys to -21 and -22, which the key presses below then use; the
            // finally block saves -6 and -7 back through screen 26.
            GameState.fieldValues[43] = "-21";
            GameState.fieldValues[44] = "-22";
            Phone.press("26=0=0=0=");
            assertEquals("-21", record(30));
            assertEquals("-22", record(31));
            Phone.key(-21); // the new left soft key closes the dialog
            assertEquals(0, GameState.popupState);
            Phone.key(-22); // the new right soft key is Back
            assertEquals(5, GameState.getScreen());
        } finally {
            GameState.setScreen(26);
            GameState.fieldValues[43] = "-6";
            GameState.fieldValues[44] = "-7";
            Phone.press("26=0=0=0=");
            GameState.popupState = 0;
        }
        // leftSoftKeyCode is held as a string, so the restored mapping is compared as text.
        assertEquals("-6", GameState.leftSoftKeyCode);
    }

    @Test
    public void updateEmoticonsRefetchesTheSheetIntoMax99_3() throws Exception {
        Phone.Peer peer = new Phone.Peer("sett6", "pw6");
        signIn("sett5");
        menu(4, -1);
        GameState.screenSelections[8] = 0;
        Phone.press("8=4=0=0=");
        assertEquals(1, GameState.popupState);
        // the sheet may come before the "being updated" box opens, which then stays until Back
        Phone.waitFor("the new sheet", () -> GameState.emoticonKeys.size() >= 35
                && ImageRecordStore.loadImage("MAX99_3", "smileys") != null);
        // A message with a smiley from the peer must still arrive and show its sender after the
        // sheet is fetched again.
        peer.send(MessageText.textMessage("back :)", "sett5"));
        Phone.waitFor("the line", () -> GameState.lineSenders.elementAt(GameState.chatNames.indexOf("sett6")).toString().indexOf("sett6") >= 0);
        peer.close();
    }

    @Test
    public void moreMenuMinimizesAndShowsAboutThenLogoutEndsTheSession() throws Exception {
        signIn("sett7");
        menu(5, 4); // More > Minimize: setCurrent(null), which MicroEmulator ignores
        assertEquals(0, GameState.menuOpen);
        assertEquals(5, GameState.getScreen());
        menu(5, 6); // More > About
        assertEquals(29, GameState.getScreen());
        Phone.press("29=0=0=0=");
        assertEquals(5, GameState.getScreen());
        menu(6, -1); // Logout
        // Logout counts as done once the login screen shows and the session's socket is gone.
        Phone.waitFor("the login screen", () -> GameState.getScreen() == 2 && CommandDispatcher.session.socket == null);
    }
}
