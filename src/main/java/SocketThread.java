/*
 * Keeps a raw socket session to the game server on its own thread. run picks the character
 * encoding and connects to the ip and port in GameState.fieldValues 7 and 8. If that fails it
 * tries a configured fallback host, and if that also fails it asks for a new address through
 * HttpFetchThread mode 10. Once connected it sends a login or relogin, then reads length-prefixed
 * packets and passes each to CommandDispatcher.handleIncoming. send writes through the same
 * streams, and close ends the session; its closing flag tells the read loop whether a failure was
 * expected.
 */
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketThread extends Thread {
    /**
     * Set to 1 by close before the streams are shut, so the reader can tell a deliberate close
     * from a dropped connection.
     */
    public int closing = 0;
    public static int lastSendTick = 0;
    public int loginMode = 0;
    public DataInputStream input;
    public OutputStream output;
    public SocketConnection socket;
    public static String formattedAddress = "";
    public static String localAddress = "";
    public InputStreamReader reader;
    public OutputStreamWriter writer;
    public boolean useLatin1 = false;

    public final void run() {
        String platform = System.getProperty("microedition.platform");
        // Latin-1 readers and writers are used on the toolkit emulator or when the default
        // encoding is not an ISO-8859 one; otherwise raw bytes go through the streams.
        if (platform.equals("SunMicrosystems_wtk") || System.getProperty("microedition.encoding").indexOf("8859") == -1) {
            useLatin1 = true;
            GameState.useLatin1 = true;
        }
        connect();
    }

    private void connect() {
        try {
            String addr = GameState.fieldValues[7] + ":" + GameState.fieldValues[8];
            socket = (SocketConnection) Connector.open("socket://" + addr);
            socket.setSocketOption(SocketConnection.RCVBUF, 60240);
            socket.setSocketOption(SocketConnection.SNDBUF, 60240);
            output = socket.openOutputStream();
            input = socket.openDataInputStream();
            localAddress = socket.getLocalAddress();
        } catch (Exception e) {
            try { // a first connection that opened is released before the fallback replaces it
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e3) {
            }
            try {
                // Fallback address (system property max99.fallbackHost, "host:port"). On success it
                // is stored in records 9 and 10 in place of the configured one.
                String fallback = GameState.setting("max99.fallbackHost", "203.0.113.56:20999");
                socket = (SocketConnection) Connector.open("socket://" + fallback);
                socket.setSocketOption(SocketConnection.RCVBUF, 60240);
                socket.setSocketOption(SocketConnection.SNDBUF, 60240);
                output = socket.openOutputStream();
                input = socket.openDataInputStream();
                localAddress = socket.getLocalAddress();
                GameState.settingsStore.openStore();
                // Splits at the first ':' into host and port.
                GameState.settingsStore.setRecord(fallback.substring(0, fallback.indexOf(':')), 9);
                GameState.settingsStore.setRecord(fallback.substring(fallback.indexOf(':') + 1), 10);
                GameState.settingsStore.closeStore();
            } catch (Exception e2) {
                // Both attempts failed, so the HTTP service is asked for a new address; mode 10
                // starts a new SocketThread itself if the address has changed.
                HttpFetchThread thread = new HttpFetchThread(GameState.serverUrl, 10);
                thread.start();
                CommandDispatcher.showDialog("Info", "Searching new IP... ", "", "Back", 1);
                GameState.setScreen(2);
                return;
            }
        }

        if (useLatin1) {
            try {
                writer = new OutputStreamWriter(output, "8859_1");
                reader = new InputStreamReader(input, "8859_1");
            } catch (UnsupportedEncodingException e) {
                writer = new OutputStreamWriter(output);
                reader = new InputStreamReader(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        formattedAddress = CommandDispatcher.decodeText(localAddress, 20);
        // loginMode 1, which HttpFetchThread sets after an address change, relogs with field 5; 0
        // sends a full login built from fields 0 to 4; any other value sends nothing.
        if (loginMode == 1) {
            send(MessageText.relogin(GameState.fieldValues[5]));
            CommandDispatcher.showDialog("Login", "Logging in...", "", "Back", 1);
        } else if (loginMode == 0) {
            send(MessageText.login(GameState.fieldValues[0], GameState.fieldValues[1], GameState.fieldValues[2], GameState.fieldValues[3], GameState.fieldValues[4]));
        }

        int packetIndex = 1;
        int lengthHigh = 0;
        int lengthLow = 0;
        int readByte = 0;
        int totalLength = 0;

        StringBuffer readBuffer = new StringBuffer();

        readLoop:
        while ((socket != null) & (input != null) & (output != null)) {
            StringBuffer packetBuffer = new StringBuffer();
            // Every packet starts with a six-byte header; totalLength is provisional until the
            // sixth byte arrives, and it then counts the whole packet, header included.
            totalLength = 6;

            while (packetIndex <= totalLength) {
                // lengthHigh keeps the byte read on the previous pass, so at index 6 it holds the
                // fifth byte.
                lengthHigh = readByte;
                try {
                    if (useLatin1) {
                        readByte = reader.read();
                    } else {
                        readByte = input.read();
                    }

                    // End of stream: the server has closed the connection.
                    if (readByte == -1) {
                        break readLoop;
                    }
                } catch (Exception e) {
                    // A read that fails after close() was called counts as a normal shutdown and
                    // shows no dialog.
                    if (closing != 0) {
                        close();
                        GameState.setScreen(2);
                        max99.canv.repaint();
                        return;
                    } else {
                        GameState.setScreen(2);
                        close();
                        CommandDispatcher.showDialog("Error", "Connection lost, reason : " + e.getMessage(), "", "Back", 0);
                        return;
                    }
                }

                packetBuffer.append((char) readByte);
                // the fifth and sixth header bytes hold the packet length, high byte first
                if (packetIndex == 6) {
                    lengthLow = readByte;
                    // For fifth and sixth bytes 0x01 0x02, totalLength is 258 and the loop reads
                    // 252 more bytes; a length of 6 or less ends the packet right after the
                    // header.
                    totalLength = lengthHigh * 256 + lengthLow;
                }

                packetIndex++;
            }

            CommandDispatcher.handleIncoming(packetBuffer.toString());
            packetIndex = 1;
            lengthHigh = 0;
            lengthLow = 0;
        }

        // Reached once close() has nulled the streams or at end of stream. The dialog shows only if
        // nothing had called close() before.
        if (closing == 0) {
            close();
            CommandDispatcher.showDialog("Error", "Connection lost!", "", "Back", 0);
        }
    }

    public final void send(String message) {
        try {
            if (useLatin1) {
                writer.write(message);
                writer.flush();
            } else {
                // Without Latin-1, the message is encoded with the platform default charset.
                output.write(message.getBytes());
                output.flush();
            }
            // Updated only when the write succeeded.
            lastSendTick = GameTickTask.tickCount;
        } catch (Exception e) {
            CommandDispatcher.showDialog("Error", "Error while writing to socket , reason :  " + e.getMessage(), "", "Back", 0);
            GameState.setScreen(2);
            close();
        }
    }

    public final void close() {
        try {
            // Set first, so a reader failing on the closed streams takes the quiet path.
            closing = 1;
            input.close();
            output.close();
            socket.close();
            // The fields are nulled only if all three closes succeed; if any close throws,
            // including on a null stream, the catch still switches to screen 2.
            input = null;
            output = null;
            socket = null;
            GameState.setScreen(2);
            max99.canv.repaint();
        } catch (Exception e) {
            GameState.setScreen(2);
            max99.canv.repaint();
        }
    }
}
