/*
 * Checks the client's device jobs inside MicroEmulator: SMS, camera, recording, playback, and file
 * saving. Each test signs in as devjobs, which is marked verified so no authenticate screen
 * interrupts, and drives screens with Phone.press and Phone.key. Results are checked where they
 * land: the SMS connection's outbox, the peer's MEDIA message and the server's stored media,
 * MicroEmulator's player list read by reflection, or files on the host. Files live in a folder
 * made fresh for each run under the emulator's c/ root. browseToFolder reaches that folder from
 * the phone's file browser, and removeFolder deletes it after the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs that go through the phone's devices: SMS, camera, microphone, speaker and files (JSR-75). */
public class DevicesTest {
    /** The phone's root c/ is MicroEmulator's ~/.microemulator/filesystem/c; each run uses a folder of its own there. */
    static final String NAME = "devjobs" + System.currentTimeMillis() + "/";
    /**
     * The host-side path of the phone's c/NAME; tests write input files here and read saved files
     * back through it.
     */
    static final File FOLDER = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + NAME);

    static String f(String p, int n) {
        return CommandDispatcher.extractField(p, n);
    }

    /** Signs in as devjobs, an authenticated ID, so that no late "authenticate" screen follows the contacts. */
    static void login() throws Exception {
        Phone.start();
        // The verified flag is set on the server's account record before login, so the client sees
        // the ID as authenticated from the start.
        Phone.server.createAccount("devjobs", "pw1", "+1007");
        Phone.server.accounts.get("devjobs").verified = true;
        Phone.login("devjobs", "pw1");
    }

    /** Signs in, with the peer's chat open on screen 7. */
    static void chatWith(Phone.Peer peer) throws Exception {
        login();
        // Sets the focused action by hand, with the peer's ID in it, and runs it as if it had been
        // pressed, so no contact-list navigation is needed. One paint follows, as in
        // ComposeTest.openChat, before the chat name is checked.
        GameState.focusedAction = "5=-1=1=" + peer.user + "=";
        CommandDispatcher.handleCommand();
        Phone.paint();
        assertEquals(peer.user, GameState.currentChatName);
    }

    /** The peer sends devjobs a picture (1) or voice message (3) through the server's upload. */
    static void sendMedia(Phone.Peer peer, String kind, byte[] data) throws Exception {
        // The peer sends an empty media request for devjobs; the server answers with a MEDIA
        // message whose field 3 is the upload URL. Calling getOutputStream turns the
        // HttpURLConnection request into a POST of the bytes, and code 200 confirms the upload.
        peer.send(MessageText.build("devjobs", kind, ""));
        HttpURLConnection c = (HttpURLConnection) new URL(f(peer.expect(MessageText.MEDIA), 3)).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(data);
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    /** In the file browser (screen 20), opens c/ and then devjobs/ as a save target or a folder. */
    static void browseToFolder(boolean saving) throws Exception {
        // The roots list is the only one with an empty title, so both conditions must hold before
        // c/ is pressed.
        Phone.waitFor("the roots", () -> GameState.getScreen() == 20 && "".equals(GameState.screenTitle));
        Phone.dismiss(); // Save picture's "Please wait." stays up over the list
        // When saving, picking c/ first brings up a choice, and "Open directory" enters it; for
        // NAME, "Use this directory" makes it the save target.
        Phone.press("-1=53=[list]=c/=");
        if (saving) {
            Phone.press("-1=54=[list]=Open directory=");
        }
        // Waiting for listCommand "53" makes sure the list is back in browsing mode before NAME is
        // pressed.
        Phone.waitFor("c/", () -> GameState.getScreen() == 20 && "c/".equals(GameState.screenTitle) && "53".equals(GameState.listCommand));
        Phone.press("-1=53=[list]=" + NAME + "=");
        if (saving) {
            Phone.press("-1=54=[list]=Use this directory=");
        }
    }

    @AfterClass
    public static void removeFolder() {
        // listFiles returns null when the folder was never made, hence the guard. Only one level
        // is deleted, because tests put only files and empty folders here, and the folder itself
        // can be removed only once it is empty.
        File[] all = FOLDER.listFiles();
        for (int i = 0; all != null && i < all.length; i++) {
            all[i].delete();
        }
        FOLDER.delete();
    }

    @Test
    public void authenticationSmsAndInvitationReachTheOutbox() throws Exception {
        new File("target").mkdirs();
        login();
        GameState.setScreen(1);
        GameState.screenSelections[1] = 0;
        // Field 42 holds the number. The outbox line must be addressed to ChatServer.SMS_NUMBER
        // (number, tab, text) and carry the code the server holds for this ID and number.
        GameState.fieldValues[42] = "+15551234";
        Phone.press("1=0=0=0=");
        String code = ChatServer.smsCode("devjobs", "+15551234");
        Phone.waitFor("the authentication sms", () -> org.microemu.cldc.sms.Connection.outbox.stream()
                .anyMatch(l -> l.startsWith(ChatServer.SMS_NUMBER + "\t") && l.contains("code is " + code)));
        Phone.waitFor("the sent note", () -> GameState.popupText.startsWith("Your authentication sms has been sent"));
        Phone.dismiss();
        GameState.setScreen(9);
        GameState.screenSelections[9] = 0;
        // Field 12 is the recipient's number and field 22 the sender name that starts the
        // invitation text.
        GameState.fieldValues[12] = "+15559876";
        GameState.fieldValues[22] = "Devi";
        Phone.press("9=0=0=0=");
        Phone.waitFor("the invitation", () -> org.microemu.cldc.sms.Connection.outbox.contains(
                "+15559876\tDevi invites you to join max99 mobile instant messenger, you can download max99 from wap.messenger.example"));
        Phone.waitFor("the sent note", () -> "Invitation sent!".equals(GameState.popupText));
        Phone.dismiss();
    }

    @Test
    public void cameraPictureIsSentToTheContact() throws Exception {
        Phone.Peer bob = new Phone.Peer("devjpeer", "pw2");
        chatWith(bob);
        Phone.key(Phone.LEFT_SOFT);
        Phone.press("7=2=3=0=");
        Phone.press("7=0=4=0=");
        Phone.waitFor("the camera form", () -> max99.dsp.getCurrent() instanceof Form);
        // Fires the camera form's take picture command directly; the client then moves to screen
        // 19, where LEFT_SOFT sends the picture.
        Phone.command(CameraCapture.takePictureCommand, max99.dsp.getCurrent());
        Phone.waitFor("the picture screen", () -> GameState.getScreen() == 19);
        Phone.key(Phone.LEFT_SOFT);
        String p = bob.expect(MessageText.MEDIA);
        assertEquals("devjobs", f(p, 1));
        assertEquals("5", f(p, 4));
        assertArrayEquals(CameraCapture.pictureData, Phone.server.media.get(f(p, 3).replaceAll(".*/|\\..*", "")).data);
        Phone.waitFor("the note", () -> "Picture sent".equals(GameState.popupText));
        Phone.dismiss();
        bob.close();
    }

    @Test
    public void voiceMessageIsRecordedAndSent() throws Exception {
        Phone.Peer bob = new Phone.Peer("devjpeer", "pw2");
        chatWith(bob);
        Phone.key(Phone.LEFT_SOFT);
        Phone.press("7=3=3=0=");
        Phone.waitFor("the recorder", () -> max99.dsp.getCurrent() instanceof Form);
        // Nine seconds of sleep, plus the time expect itself waits, cover the recording before the
        // MEDIA message is awaited.
        Thread.sleep(9000); // VoiceRecorder records for ten seconds
        String p = bob.expect(MessageText.MEDIA);
        assertEquals("6", f(p, 4));
        assertTrue(VoiceRecorder.audioData.length > 100000);
        Phone.waitFor("the note", () -> "Voice message sent".equals(GameState.popupText));
        Phone.dismiss();
        bob.close();
    }

    @Test
    public void receivedVoiceMessagePlaysToItsEnd() throws Exception {
        Phone.Peer bob = new Phone.Peer("devjpeer", "pw2");
        login();
        sendMedia(bob, "3", new byte[30000]);
        Phone.waitFor("the voice message screen", () -> GameState.getScreen() == 25);
        // MicroEmulator keeps its players in a private static list; its size before the press
        // picks out the player that the press creates.
        Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        List<?> players = (List<?>) f.get(null);
        int before = players.size();
        GameState.screenSelections[25] = 0;
        Phone.press("25=0=" + GameState.voiceUrl + "=0=");
        // started, its stream read to the end, then closed
        Phone.waitFor("the end of the message", () -> players.size() > before
                && ((Player) players.get(before)).getState() == Player.CLOSED);
        assertEquals("Please wait.", GameState.popupText);
        max99.canv.showNotify(); // MicroEmulator hides a canvas that is set current again (VoiceRecorder mode 0)
        Phone.dismiss();
        bob.close();
    }

    @Test
    public void audioPlayerPlaysALocalFileToItsEnd() throws Exception {
        FOLDER.mkdirs();
        Files.write(new File(FOLDER, "tone.wav").toPath(), new byte[30000]);
        login();
        // Clearing the static player lets the wait below tell a player started by this test from
        // one left over by an earlier test.
        FileTask.audioPlayer = null;
        GameState.setScreen(33);
        GameState.screenSelections[33] = 0;
        Phone.press("33=0=0=0=");
        browseToFolder(false);
        Phone.waitFor("tone.wav", () -> ("c/" + NAME).equals(GameState.screenTitle));
        Phone.press("-1=53=[list]=tone.wav=");
        Phone.waitFor("the end of tone.wav", () -> FileTask.audioPlayer != null && FileTask.mode == 1);
        // An audioData length of 30000 equals the file size, showing the whole file was read.
        assertEquals(30000, VoiceRecorder.audioData.length);
    }

    @Test
    public void audioPlayerStopEndsTheStreamOfALongFile() throws Exception {
        FOLDER.mkdirs();
        Files.write(new File(FOLDER, "tone.wav").toPath(), new byte[30000]);
        File slow = new File(FOLDER, "slow.wav"); // a pipe: its bytes come as this test writes them
        slow.delete();
        // mkfifo makes slow.wav a named pipe on the host, so the test needs a Unix host; a nonzero
        // exit fails the test at once.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        login();
        Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        List<?> players = (List<?>) f.get(null);
        int before = 0;
        for (String name : new String[] { "tone.wav", "slow.wav" }) {
            GameState.setScreen(33);
            GameState.screenSelections[33] = 0;
            Phone.press("33=0=0=0=");
            browseToFolder(false);
            Phone.waitFor(name, () -> ("c/" + NAME).equals(GameState.screenTitle));
            // Recounted on each pass, so after the loop it holds the list size from before
            // slow.wav's player.
            before = players.size();
            Phone.press("-1=53=[list]=" + name + "=");
            if (name.equals("tone.wav")) {
                Phone.waitFor("the end of tone.wav", () -> FileTask.audioPlayer != null && FileTask.mode == 1);
            }
        }
        // On a FIFO, opening for writing blocks until a reader has opened it, so this line waits
        // for the player to open slow.wav.
        OutputStream out = new FileOutputStream(slow);
        out.write(new byte[140000]); // back once the player has read a part
        GameState.focusedAction = "33=3=0=0="; // Stop
        CommandDispatcher.handleCommand();
        // Writes into a pipe block once nobody reads; the rest is written from a daemon thread so
        // a stopped reader cannot hang the test or keep the JVM alive.
        Thread writer = new Thread(() -> {
            try {
                out.write(new byte[400000]);
                out.close();
            } catch (IOException e) {
            }
        });
        writer.setDaemon(true);
        writer.start();
        Phone.waitFor("the end of slow.wav", () -> FileTask.mode == 1);
        // Gives any second player time to appear if playback had gone on after Stop.
        Thread.sleep(500);
        assertEquals(1, players.size() - before); // the part read before Stop, and no more
    }

    @Test
    public void snapshotBitmapOfAnOddWidthKeepsItsRows() throws Exception {
        Phone.start();
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(1, 2);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 1, 1);
        g.setColor(0x0000FF);
        g.fillRect(0, 1, 1, 1);
        // A 1x2 image, red above blue, is encoded and read back by ImageIO; each pixel must keep
        // its colour and row, so a width of one cannot shift or swap the rows.
        java.awt.image.BufferedImage bmp = javax.imageio.ImageIO.read(new ByteArrayInputStream(CommandDispatcher.encodeImage(img)));
        assertEquals(0xFF0000, bmp.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, bmp.getRGB(0, 1) & 0xFFFFFF);
    }

    @Test
    public void chatLogThatCannotBeWrittenSaysSoAlone() throws Exception {
        FOLDER.mkdirs();
        Phone.Peer bob = new Phone.Peer("devjpeer", "pw2");
        chatWith(bob);
        // folders named as the log will be, so that writing it fails
        File[] taken = new File[60];
        long now = System.currentTimeMillis();
        for (int i = 0; i < taken.length; i++) {
            taken[i] = new File(FOLDER, CommandDispatcher.dateToFileName(new Date(now + i * 1000).toString()) + ".txt");
            taken[i].mkdir();
        }
        try {
            Phone.key(Phone.LEFT_SOFT);
            Phone.press("7=5=3=0=");
            Phone.press("7=0=4=0=");
            browseToFolder(true);
            Phone.waitFor("the error", () -> GameState.popupText.startsWith("File could not be saved"));
            // The pause and second check make sure no later popup replaced the error.
            Thread.sleep(300);
            assertTrue(GameState.popupText, GameState.popupText.startsWith("File could not be saved"));
            Phone.dismiss();
        } finally {
            for (int i = 0; i < taken.length; i++) {
                taken[i].delete();
            }
        }
        bob.close();
    }

    @Test
    public void fileBrowserSavesAPictureAndAChatLog() throws Exception {
        FOLDER.mkdirs();
        Phone.Peer bob = new Phone.Peer("devjpeer", "pw2");
        chatWith(bob);
        bob.send(MessageText.textMessage("hello log", "devjobs"));
        Phone.waitFor("the message", () -> GameState.messageTexts.toString().contains("hello log"));
        // More > Save chat
        Phone.key(Phone.LEFT_SOFT);
        Phone.press("7=5=3=0=");
        Phone.press("7=0=4=0=");
        browseToFolder(true);
        Phone.waitFor("the chat log", () -> GameState.popupText.startsWith("File saved in c/" + NAME));
        // "File saved in " is 14 characters, so substring(14) is the path under the phone's root,
        // such as "c/NAME/<log>.txt"; it is resolved against FOLDER's grandparent, the filesystem
        // folder. Each log line ends with "\n\r".
        assertEquals("devjpeer : hello log\n\r", new String(Files.readAllBytes(new File(FOLDER.getParentFile().getParentFile(),
                GameState.popupText.substring(14)).toPath())));
        Phone.dismiss();

        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Image type 1 is TYPE_INT_RGB; the 20x10 PNG bytes must come back byte for byte from the
        // saved file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, 1), "png", png);
        sendMedia(bob, "1", png.toByteArray());
        Phone.waitFor("the picture screen", () -> GameState.getScreen() == 24);
        GameState.screenSelections[24] = 0;
        // The second item of screen 24, with the received pictureUrl, saves the picture through
        // the file browser.
        Phone.press("24=1=" + GameState.pictureUrl + "=0=");
        browseToFolder(true);
        Phone.waitFor("the picture file", () -> GameState.popupText.endsWith(".png"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(FOLDER.getParentFile().getParentFile(),
                GameState.popupText.substring(14)).toPath()));
        Phone.dismiss();
        bob.close();
    }
}
