/*
 * Fetches an HTTP URL on a background thread and acts on the body according to mode. Mode 1 opens
 * no connection and hands the URL to a BrowserApp instead. The other modes open the connection
 * and, except mode 2 which only skips 80 bytes, read the whole body into a string one byte per
 * char. Then 30 shows the body and sends it on the socket session, 3 sends a status message, 4
 * parses a '*'-separated captcha reply, 5 returns to screen 6, 0 stores the server ip and port,
 * and 10 stores a new address and reconnects. Results reach the rest of the program through
 * GameState fields and CommandDispatcher.
 */
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetchThread extends Thread {
    public String url = "";
    public int mode = 0;
    public DataInputStream input;

    public HttpFetchThread(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    public final void run() {
        if (mode == 1) {
            // Mode 1 saves the current screen as previousScreen before the browser starts.
            GameState.previousScreen = GameState.getScreen();
            BrowserApp browser = new BrowserApp(url);
            BrowserApp.reload = true;
            browser.start();
            return;
        }

        HttpConnection connection = null;
        OutputStream output = null;
        try {
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7");
                output = connection.openOutputStream();
                input = connection.openDataInputStream();
            } catch (Exception e) {
                // Any failure while opening shows one dialog and ends the thread; the finally
                // block still closes whatever had been opened.
                CommandDispatcher.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
                return;
            }

            int read;
            String content = "";

            if (mode == 2) {
                // Discards up to 80 bytes and keeps nothing; reads past end of stream just return
                // -1.
                for (int i = 0; i < 80; i++) {
                    input.read();
                }
                return;
            }

            if (mode == 30) {
                while ((read = input.read()) != -1) {
                    // Each byte becomes one char, so a multi-byte UTF-8 character comes out as
                    // several chars.
                    content += (char) read;
                }
                CommandDispatcher.showDialog("debug", content, "Back", "", 0);
                CommandDispatcher.session.send(MessageText.wrap(content, "7o7o7o"));
                return;
            } else {
                while ((read = input.read()) != -1) {
                    content += (char) read;
                }

                if (mode == 3) {
                    CommandDispatcher.session.send(MessageText.status(""));
                    max99.canv.repaint();
                    return;
                } else if (mode == 4) {
                    // Part 1 goes to ImageLoader, part 2 to question and part 3 to answerUrl. If
                    // split yields fewer than four parts, the indexing throws, and the outer catch
                    // shows the retrieval error.
                    String[] parts = CommandDispatcher.split(content, '*');
                    if (!parts[0].equals("valid")) {
                        // Any first part other than "valid" resets the popup and progress width
                        // instead.
                        GameState.popupState = 0;
                        GameState.progressWidth = 0;
                        max99.canv.repaint();
                        return;
                    }

                    GameState.answerUrl = parts[3];
                    GameState.question = parts[2];
                    CommandDispatcher.showDialog("info", "Fetching captcha..", "Back", "", 1);
                    ImageLoader loader = new ImageLoader(parts[1], "", -5, 0);
                    loader.start();
                    return;
                } else if (mode == 5) {
                    // The error dialog depends on indexOf returning a positive value; the state
                    // change below runs either way.
                    if (CommandDispatcher.indexOf(content, "try again") > 0) {
                        CommandDispatcher.showDialog("Error", content, "Back", "", 0);
                    }
                    GameState.setScreen(6);
                    GameState.fieldValues[58] = "";
                    max99.canv.repaint();
                    return;
                } else if (mode == 0) {
                    // Fields 7 and 8 hold the ip and port that SocketThread connects to.
                    GameState.fieldValues[7] = CommandDispatcher.extractBetween(content, "<ip>", "</ip>");
                    GameState.fieldValues[8] = CommandDispatcher.extractBetween(content, "<port>", "</port>");
                    max99.canv.repaint();
                    return;
                } else if (mode == 10) {
                    String ip = CommandDispatcher.extractBetween(content, "<ip>", "</ip>");
                    String port = CommandDispatcher.extractBetween(content, "<port>", "</port>");
                    // A reconnect happens only when the fetched ip or port differs from the stored
                    // one. If both are unchanged, the error is shown and nothing is stored.
                    if ((ip.compareTo(GameState.fieldValues[7]) == 0) & (port.compareTo(GameState.fieldValues[8]) == 0)) {
                        CommandDispatcher.showDialog("Error", "Unable to connect to server, try again after some time", "Back", "", 0);
                        return;
                    }

                    GameState.fieldValues[7] = ip;
                    GameState.fieldValues[8] = port;
                    max99.canv.repaint();

                    try {
                        CommandDispatcher.session = null;
                        // A fresh session with loginMode 1 sends the relogin message once it
                        // connects.
                        CommandDispatcher.session = new SocketThread();
                        CommandDispatcher.session.loginMode = 1;
                        CommandDispatcher.session.start();
                    } catch (Exception e) {
                        CommandDispatcher.showDialog("Error", e.getMessage(), "Back", "", 0);
                    }

                    // Records 9 and 10 persist the new ip and port, the same records that
                    // SocketThread's fallback writes.
                    GameState.settingsStore.openStore();
                    GameState.settingsStore.setRecord(GameState.fieldValues[7], 9);
                    GameState.settingsStore.setRecord(GameState.fieldValues[8], 10);
                    GameState.settingsStore.closeStore();
                    return;
                }
            }

            // Reached only for mode values that none of the branches above handle.
            input.close();
            connection.close();
        } catch (Exception e) {
            CommandDispatcher.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
        } finally {
            // Every mode that returned above releases the streams and the connection here.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
