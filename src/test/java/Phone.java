/*
 * Boots one in-process ChatServer and the MIDlet on a headless emulator, then lets tests drive the
 * device as a user would. start() returns early once the server exists, and login and Peer both
 * call it, so any entry point brings up the whole stack once per JVM. All UI work goes through
 * onDevice, which queues it on the display's event thread with callSerially and blocks until it is
 * done. key paints before and after each press, so the focus state in GameState is current for the
 * caller. waitFor polls conditions on that shared GameState, which every test changes in turn.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test harness: the server replacement in-process, and the max99 MIDlet on MicroEmulator's
 * headless device, started once per test JVM. Keys go in through GameState.keyPressed.
 */
final class Phone {
    /**
     * LEFT_SOFT and RIGHT_SOFT are the same -6 and -7 that SettingsTest writes back as the default
     * soft-key mapping.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ChatServer server;

    /**
     * The null check and the server assignment run under the class lock, so concurrent callers
     * never start a second server or emulator.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = ChatServer.start(0, 0);
        String web = server.baseUrl();
        // These properties are set before Headless.main launches the MIDlet, so they are already
        // in place when it starts.
        System.setProperty("max99.serverUrl", web);
        System.setProperty("max99.ipLookupUrl", web + "ip/ip.html");
        System.setProperty("max99.fallbackHost", "127.0.0.1:" + server.getTcpPort());
        System.setProperty("max99.smsOutbox", "target/sms-outbox.txt");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "max99" });
        // Both waits must pass before returning: the canvas must be shown, and at least 35
        // emoticon keys must be loaded, the same count the emoticon test waits for.
        waitFor("the MIDlet on screen", () -> max99.canv != null && max99.canv.isShown());
        waitFor("the first-run install", () -> GameState.emoticonKeys.size() >= 35);
        // Written only after the install wait, these fields point the client's host and port at
        // this server's TCP listener from then on.
        GameState.fieldValues[7] = "127.0.0.1";
        GameState.fieldValues[8] = "" + server.getTcpPort();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 10 s. A RuntimeException from the check, such as an index or
     * null error while state is half built, counts as not yet rather than a failure.
     */
    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state not there yet
            }
            // The deadline is checked after each attempt, so a check that first passes at the very
            // end still returns.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Paints the current screen as the device would, which also lays out its focusable items. */
    static Image paint() {
        Image[] img = new Image[1];
        onDevice(() -> img[0] = draw());
        return img[0];
    }

    /**
     * Paints into an off-screen image the size of the screen; callers run it on the event thread,
     * as paint and key do through onDevice.
     */
    static Image draw() {
        Image img = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        max99.canv.paint(img.getGraphics());
        return img;
    }

    /** Fires a command of a screen of the MIDlet's, as the device does, on its event thread. */
    static void command(Command c, Displayable d) {
        onDevice(() -> max99.canv.commandAction(c, d));
    }

    /** Sends a key on the device's event thread, so that no paint of the device's own runs in between. */
    static void key(int code) {
        // The paint before the key lays out the focusable items so keyPressed acts on the current
        // focus; the paint after updates focusedAction for the caller.
        onDevice(() -> {
            draw();
            max99.canv.keyPressed(code);
            draw();
        });
    }

    /** Runs this on the device's event thread, between its own paints, and waits for it. */
    static void onDevice(Runnable r) {
        // The latch waits at most 10 s and its result is not checked, so a stuck event thread lets
        // the caller go on instead of hanging.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        max99.dsp.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the selection down until the item with this action has the focus. */
    static void focus(String action) throws Exception {
        paint();
        // Gives up after 60 DOWN presses and then reports the screen it was on.
        for (int i = 0; i < 60 && !action.equals(GameState.focusedAction); i++) {
            key(DOWN);
        }
        if (!action.equals(GameState.focusedAction)) {
            throw new AssertionError("no item " + action + " on screen " + GameState.getScreen());
        }
    }

    /** Selects the item with this action and presses Fire on it. */
    static void press(String action) throws Exception {
        focus(action);
        key(FIRE);
    }

    /** Closes whatever dialog is up. */
    static void dismiss() {
        // Only popupState 1 counts as an open dialog here; any other state is left as it is.
        if (GameState.popupState == 1) {
            key(RIGHT_SOFT);
        }
    }

    /** Signs up through the server and signs in on the phone, up to the contacts screen. */
    static void login(String user, String pass) throws Exception {
        start();
        // The phone number comes from the name's length, e.g. alice gives +1005.
        server.createAccount(user, pass, "+100" + user.length());
        server.accounts.get(user).verified = true; // no authentication screen after the roster
        // A session left open by an earlier test is closed so this login starts on a new socket.
        if (CommandDispatcher.session.socket != null) {
            CommandDispatcher.session.close();
        }
        // Forces the login screen with no dialog or menu and the first item selected, then writes
        // the credentials straight into fields 5 and 6.
        GameState.setScreen(2);
        GameState.popupState = GameState.menuOpen = GameState.screenSelections[2] = 0;
        GameState.fieldValues[5] = user;
        GameState.fieldValues[6] = pass;
        press("2=0=0=0=");
        waitFor("the contacts screen", () -> GameState.getScreen() == 5);
        // Clears any dialog that came with the roster so callers start on a bare contacts screen.
        GameState.popupState = 0;
    }

    /** A second user on a raw socket, speaking the protocol with the client's own encoder. */
    static final class Peer {
        final Socket socket;
        final String user;
        final LinkedBlockingQueue<String> inbox = new LinkedBlockingQueue<String>();

        /**
         * Signs in step by step, each expect blocking until the server's reply arrives: relogin,
         * answer the challenge, then request the roster.
         */
        Peer(String user, String pass) throws Exception {
            start();
            server.createAccount(user, pass, "+200" + user.length());
            this.user = user;
            socket = new Socket("127.0.0.1", server.getTcpPort());
            // The reader is a daemon so an unclosed peer does not keep the JVM alive; it fills
            // inbox with whole packets.
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
            send(MessageText.relogin(user));
            String challenge = expect(MessageText.LOGIN_CHALLENGE);
            // Field 1 of the challenge, followed by the password, is encoded with the key taken
            // from field 3; ProtocolTest shows key 7 giving the MD5 hex.
            send(MessageText.login(user, CommandDispatcher.decodeText(CommandDispatcher.extractField(challenge, 1) + pass,
                    Integer.parseInt(CommandDispatcher.extractField(challenge, 3))), "0", "0"));
            expect(MessageText.LOGIN_RESULT);
            send(MessageText.requestContacts("dddd"));
            expect(MessageText.CONTACT_LIST);
        }

        void send(String packet) throws Exception {
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each char 0-255 as one byte, the inverse of the byte-to-char cast
            // in read.
            out.write(packet.getBytes("ISO-8859-1"));
            out.flush();
        }

        private void read() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    StringBuffer p = new StringBuffer();
                    // Reads the 6-char header first; chars 4 and 5 give the whole packet's length,
                    // header included, which then becomes the loop bound, e.g. bytes 0 and 12 mean
                    // 12 chars in all.
                    int total = 6;
                    for (int i = 0; i < total; i++) {
                        int b = in.read();
                        // End of stream ends the reader quietly, dropping any partial packet.
                        if (b < 0) {
                            return;
                        }
                        p.append((char) b);
                        if (i == 5) {
                            total = p.charAt(4) * 256 + p.charAt(5);
                        }
                    }
                    inbox.add(p.toString());
                }
            } catch (Exception e) {
                // socket closed
            }
        }

        /** Waits for the next packet of this type, dropping others. */
        String expect(String type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Packets of other types are taken off the queue and lost, so a later expect can
                // no longer see them.
                String p = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (p != null && p.startsWith(type)) {
                    return p;
                }
            }
            // Reports the type by the numeric value of its fourth char.
            throw new AssertionError(user + " got no packet of type " + (int) type.charAt(3));
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
