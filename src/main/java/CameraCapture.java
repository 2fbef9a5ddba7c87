/*
 * Runs camera capture on its own thread. run opens the video capture player, shows its viewfinder
 * on a form with Take picture and Back commands handled by max99.canv, and starts the player.
 * capturePhoto depends on the player and videoControl that run set up. It stores the snapshot
 * bytes and an Image in GameState, switches to screen 19, closes the player and returns the
 * display to max99.canv. A failure in either step closes the player and shows an error dialog.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends Thread {
    public Player player;
    /**
     * Static, so the last snapshot's bytes stay reachable after this thread ends; each capture
     * replaces them.
     */
    public static byte[] pictureData = new byte[3];
    public VideoControl videoControl;
    public static Command takePictureCommand;
    public static Command backCommand;

    public final void run() {
        initCamera();
    }

    private void initCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            // Without a VideoControl no form is shown, but the player is still started.
            if (videoControl != null) {
                Form form = new Form("Take picture");
                takePictureCommand = new Command("Take picture", Command.OK, 0);
                backCommand = new Command("Back", Command.BACK, 1);
                form.addCommand(backCommand);
                form.addCommand(takePictureCommand);
                form.append((Item) videoControl.initDisplayMode(0, null));
                max99.curr = form;
                max99.dsp.setCurrent(form);
                form.setCommandListener(max99.canv);
            }
            player.start();
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            CommandDispatcher.showDialog("Error", "Error while initializing camera " + e.getMessage(), "", "Back", 0);
        }
    }

    public final void capturePhoto() {
        try {
            // Passing null asks for the device's default snapshot encoding.
            pictureData = videoControl.getSnapshot(null);
            Image image = Image.createImage(pictureData, 0, pictureData.length);
            System.out.println("Size of photo: " + pictureData.length);
            GameState.pictureImage = image;
            GameState.setScreen(19);
            // The player is closed only after the image has been decoded, so a decoding failure
            // reaches the catch, which closes it there.
            player.close();
            max99.curr = max99.canv;
            max99.dsp.setCurrent(max99.canv);
            max99.canv.repaint();
        } catch (Exception e) {
            e.printStackTrace();
            player.close();
            CommandDispatcher.showDialog("Error", "Error while taking picture " + e.getMessage(), "", "Back", 0);
        }
    }
}
