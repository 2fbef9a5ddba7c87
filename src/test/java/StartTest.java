import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Start and first-run install; the connection settings (screen 3). */
public class StartTest {
    /** Paints the screen with stderr caught: paint prints what it catches. */
    static String paintErrors() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Phone.draw();
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    @Test
    public void firstRunInstallsDefaultsAndCutsTheSmileySheet() throws Exception {
        Phone.start();
        SettingsTest.front();
        assertEquals(0, GameState.installPending);
        GameState.settingsStore.openStore();
        assertEquals(45, GameState.settingsStore.getRecordCount());
        GameState.settingsStore.closeStore();
        assertEquals("-6", SettingsTest.record(30));
        assertEquals(" I'll be right back", SettingsTest.record(20));
        assertNotNull(ImageRecordStore.loadImage("MAX99_3", "smileys"));
        assertTrue(GameState.smileyImages.size() >= 35);
        assertTrue(GameState.smileyAltFrames.elementAt(34) instanceof javax.microedition.lcdui.Image);
        for (int i = 0; i < 7; i++) {
            assertNotNull("presence icon " + i, GameState.icons[i]);
        }
        String[] seen = new String[4];
        Phone.onDevice(() -> { // no paint of the device's own, of the screen before, ends in between
            GameState.setScreen(2);
            GameState.popupState = 0;
            GameState.screenSelections[2] = 0;
            seen[0] = paintErrors();
            seen[1] = GameState.leftLabel;
            seen[2] = GameState.rightLabel;
            seen[3] = "" + GameState.maxItemIndex;
        });
        assertArrayEquals(new String[] { "", "Select", "Exit", "7" }, seen);
    }

    @Test
    public void connectionSettingsSaveRecords9And10AndFindIpFillsThem() throws Exception {
        Phone.start();
        SettingsTest.front();
        GameState.menuOpen = 0;
        GameState.setScreen(2);
        GameState.popupState = 0;
        GameState.screenSelections[2] = 0;
        Phone.press("2=2=0=0="); // Connection setting
        assertEquals(3, GameState.getScreen());
        String ip = GameState.fieldValues[7], port = GameState.fieldValues[8];
        GameState.fieldValues[7] = "10.0.0.9";
        GameState.fieldValues[8] = "4000";
        Phone.press("3=0=0=0="); // Save IP
        assertEquals("IP Saved!", GameState.popupText);
        assertEquals(2, GameState.getScreen());
        assertEquals("10.0.0.9", SettingsTest.record(9));
        assertEquals("4000", SettingsTest.record(10));
        Phone.dismiss();
        GameState.screenSelections[2] = 0;
        Phone.press("2=2=0=0=");
        GameState.fieldValues[7] = "";
        GameState.fieldValues[8] = "";
        Phone.press("3=1=0=0="); // Find IP
        Phone.waitFor("the looked-up address", () -> ip.equals(GameState.fieldValues[7]) && port.equals(GameState.fieldValues[8]));
    }

    /** With no IP the socket cannot open, so the code falls back to its fallback host and saves it. */
    @Test
    public void emptyIpSignsInThroughTheFallbackHost() throws Exception {
        Phone.start();
        String ip = GameState.fieldValues[7];
        GameState.fieldValues[7] = "";
        try {
            SettingsTest.signIn("start1");
            assertEquals(5, GameState.getScreen());
            assertEquals("127.0.0.1", SettingsTest.record(9));
            assertEquals(GameState.fieldValues[8], SettingsTest.record(10));
        } finally {
            GameState.fieldValues[7] = ip;
        }
    }
}
