/*
 * Sends the given bytes as the body of one HTTP POST and then shows the outcome in a dialog
 * through CommandDispatcher. The upload runs on its own thread once started. run picks the
 * address, writes the body, checks for status 200 and closes the connection in every case.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads a picture (kind 0) or a voice clip (kind 1) with an HTTP POST to the address the
 * server's media packet names, then tells the user the outcome.
 */
public final class UploadThread extends Thread {
    private byte[] data;
    private String second;
    private String first;
    private int kind;

    public UploadThread(byte[] data, String from, String second, String first, int kind) {
        this.data = data;
        this.second = second;
        this.first = first;
        this.kind = kind;
    }

    public final void run() {
        // the upload address is the media field that starts with "http"
        String url = second.startsWith("http") ? second : first;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", "" + data.length);
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            // Any status other than 200 becomes an exception, so the error dialog shows, for
            // example, "Error while sending picture HTTP 500".
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // Any kind other than 0 is reported as a voice message.
            CommandDispatcher.showDialog("Info", kind == 0 ? "Picture sent" : "Voice message sent", "", "Continue", 0);
        } catch (Exception e) {
            CommandDispatcher.showDialog("Error", "Error while sending " + (kind == 0 ? "picture " : "voice message ") + e.getMessage(), "", "Back", 0);
        } finally {
            try {
                if (connection != null) {
                    // Closing runs after success and failure alike; a failure to close is only
                    // printed.
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
