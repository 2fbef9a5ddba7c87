/*
 * Runs one download on its own thread. start sets run going, which fetches the URL through the
 * Generic Connection Framework, reads the whole body into a byte array and decodes it with
 * Image.createImage. The result goes into a GameState field chosen by type, then max99.canv is
 * repainted. For type -2 the raw bytes are also written to a PNG file by a FileTask, named from
 * the current date. Errors while reading or decoding show an Error dialog and yield no image.
 * Errors that reach run, such as a failed open, show run's own Error dialog.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;

/**
 * Downloads one image on its own thread; type selects its use: -1 shows a picture message, -3
 * installs smileys or fills an image slot and stores it, -4 sets the picture, -5 sets the
 * captcha image and switches screen.
 */
public final class ImageLoader extends Thread {

    public String url = "";
    /**
     * For type -3 this is the record store key, and the value smileys selects installing the whole
     * sheet.
     */
    public String name = "";
    public int type = 0;
    /**
     * The slot in GameState.smileyImages that type -3 replaces when name is not smileys; the other
     * types do not use it.
     */
    public int index = 0;


    public ImageLoader (String url, String name, int type, int index) {
        this.url = url;
        this.type = type;
        this.index = index;
        this.name = name;
    }

    public final void run() {
        try {
            Image image = loadImage (url);
            // loadImage returns null after showing its own error dialog, so nothing more happens.
            // A type not matched below, such as -2, ends here after loading.
            if (image == null)
                return;
            if (type == -1) {
                GameState.previewImage = image;
                CommandDispatcher.showDialog ("Picture message", "", "", "Back", 0);
            }
            else if (type == -3) {
                if (name.equals("smileys")) {
                    CommandDispatcher.showDialog ("", "Installing..", "Back", "", 1);
                    // The Installing dialog stays up for 500 ms before the smileys are applied, then
                    // closes.
                    Thread.sleep (500);
                    GameState.smileysSheet = image;
                    CommandDispatcher.loadImages ();
                    GameState.popupState = 0;
                    GameState.progressWidth = 0;
                    GameState.selectedIndex = 0;
                    GameState.scrollOffset = 0;
                    max99.canv.repaint ();
                }
                else {
                    // index must already exist in GameState.smileyImages; setElementAt does not grow the
                    // Vector.
                    GameState.smileyImages.setElementAt (image, index);
                }
                // The smiley sheet and a single slot image are both saved under name.
                ImageRecordStore.saveImage ("MAX99_3", name, image);
                max99.canv.repaint ();
            }
            else if (type == -4) {
                GameState.previewImage = image;
                max99.canv.repaint ();
            }
            else if (type == -5) {
                GameState.captchaImage = image;
                GameState.setScreen(31);
                GameState.scrollOffset = 0;
                max99.canv.repaint ();
            }
        }catch (Exception e) {
            e.printStackTrace();
            StringBuffer sbuff = new StringBuffer ();
            sbuff.append ("An error occured while retrieving file , reason : ");
            sbuff.append (e.toString ());
            CommandDispatcher.showDialog ("Error", sbuff.toString (), "", "Back", 0);
       }
   }

    private Image loadImage (String url) throws IOException {

        DataInputStream in = null;
        ContentConnection conn = null;
        ByteArrayOutputStream output = null;
        // If opening the input stream fails, the connection is closed and the IOException is
        // rethrown to run.
        conn = (ContentConnection) Connector.open (url);
        try {
            in = conn.openDataInputStream ();
        } catch (IOException e) {
            conn.close ();
            throw e;
        }
        Image img = null;
        try {
            byte[] data = null;

            int length = -1;

            // ContentConnection.getLength gives -1 when the length is unknown. Otherwise exactly
            // that many bytes are read with readFully, which throws EOFException if the stream
            // ends early.
            if ((length = (int)conn.getLength()) != -1) {

                data = new byte[length];

                in.readFully(data);
            }
            else {  // length unknown: read until end of stream
                int ch;

                output = new ByteArrayOutputStream ();

                while ((ch = in.read()) != -1) {
                    output.write(ch);
                }

                data = output.toByteArray();
                output.close();
            }
            // The file is written from the raw bytes before decoding, so it is saved even when
            // createImage then fails. saveMode is a static field set just before the task starts.
            if (type == -2) {
                String fileName = CommandDispatcher.dateToFileName (new Date (System.currentTimeMillis()).toString());
                FileTask.saveMode = 1;
                FileTask f = new FileTask(data, "/", 2, 4, fileName + ".png");
                f.start ();
            }
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            StringBuffer sbuff = new StringBuffer ();
            sbuff.append ("An error occured while retrieving file, reason : ");
            sbuff.append (ex.getMessage());
            CommandDispatcher.showDialog ("Error", sbuff.toString (), "", "Back", 0);
       } finally {
            // Release the stream resources before
            // we return from here.
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
            if (output != null) {
                output.close ();
            }
        }
        // Null when reading or decoding threw.
        return img;
    }
}
