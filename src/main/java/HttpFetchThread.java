import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one fetch on its own thread; mode picks what happens to the response. Mode 1 makes no HTTP
 * request, and modes 2 and 30 skip the response handling below.
 */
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
            // Mode 1 replaces AppState.state with a fresh one before the resource load starts.
            AppState.state = AppState.createState();
            ResourceLoader loader = new ResourceLoader(url);
            ResourceLoader.active = true;
            loader.load();
            return;
        }

        String url = this.url;
        try {
            HttpConnection connection;
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7");
                connection.openOutputStream();
                input = connection.openDataInputStream();
            } catch (Exception e) {
                Client.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
                return;
            }

            int read;
            String content = "";

            if (mode == 2) {
                // Mode 2 consumes exactly the first 80 bytes and ignores the rest of the body.
                for (int i = 0; i < 80; i++) {
                    input.read();
                }
                return;
            }

            if (mode == 30) {
                // Each byte becomes one char, so a multi-byte UTF-8 sequence turns into several
                // chars.
                while ((read = input.read()) != -1) {
                    content += (char) read;
                }
                Client.showDialog("debug", content, "Back", "", 0);
                Client.session.send(MessageText.wrap(content, "7o7o7o"));
                return;
            } else {
                while ((read = input.read()) != -1) {
                    content += (char) read;
                }

                if (mode == 3) {
                    Client.session.send(MessageText.status(""));
                    max99.canv.repaint();
                    return;
                } else if (mode == 4) {
                    // A valid reply has the form "valid*<image url>*<id>*<key>". A valid reply
                    // with fewer than four parts throws here, and the outer catch shows the
                    // generic error.
                    String[] parts = Client.split(content, '*');
                    if (!parts[0].equals("valid")) {
                        AppState.formStep = 0;
                        AppState.formCursor = 0;
                        max99.canv.repaint();
                        return;
                    }

                    AppState.captchaKey = parts[3];
                    AppState.captchaId = parts[2];
                    Client.showDialog("info", "Fetching captcha..", "Back", "", 1);
                    ImageLoader loader = new ImageLoader(parts[1], "", -5, 0);
                    loader.start();
                    return;
                } else if (mode == 5) {
                    // The error dialog depends on indexOf2 returning a positive value; the state
                    // change below runs either way.
                    if (Client.indexOf2(content, "try again") > 0) {
                        Client.showDialog("Error", content, "Back", "", 0);
                    }
                    AppState.setState(6);
                    AppState.values[58] = "";
                    max99.canv.repaint();
                    return;
                } else if (mode == 0) {
                    AppState.values[7] = Client.extractBetween(content, "<ip>", "</ip>");
                    AppState.values[8] = Client.extractBetween(content, "<port>", "</port>");
                    max99.canv.repaint();
                    return;
                } else if (mode == 10) {
                    String ip = Client.extractBetween(content, "<ip>", "</ip>");
                    String port = Client.extractBetween(content, "<port>", "</port>");
                    // If the server hands back the same address already stored, there is nothing
                    // new to try, so no reconnect is made.
                    if ((ip.compareTo(AppState.values[7]) == 0) & (port.compareTo(AppState.values[8]) == 0)) {
                        Client.showDialog("Error", "Unable to connect to server, try again after some time", "Back", "", 0);
                        return;
                    }

                    AppState.values[7] = ip;
                    AppState.values[8] = port;
                    max99.canv.repaint();

                    try {
                        // loginMode 1 makes the new session send a relogin instead of a full
                        // login.
                        Client.session = null;
                        SocketThread session = new SocketThread();
                        Client.session = session;
                        Client.session.loginMode = 1;
                        Client.session.start();
                    } catch (Exception e) {
                        Client.showDialog("Error", e.getMessage(), "Back", "", 0);
                    }

                    // Records 9 and 10 are written even if starting the session failed above.
                    AppState.log.open();
                    AppState.log.setRecord(AppState.values[7], 9);
                    AppState.log.setRecord(AppState.values[8], 10);
                    AppState.log.close();
                    return;
                }
            }

            // Only modes without a branch above reach these closes; every handled mode has already
            // returned.
            input.close();
            connection.close();
        } catch (Exception e) {
            Client.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
        }
    }
}
