/*
 * MIDlet entry point that keeps the display, the current screen and the main GameState canvas in
 * static fields, which VoiceRecorder uses to switch screens.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class max99 extends MIDlet {

    public static Display dsp;
    public static Displayable curr;
    public static GameState canv;

    public max99() {
        canv = new GameState(this);
        curr = canv;
    }

    public void startApp() {
        // The display is fetched here, not in the constructor, and the canvas is shown on every
        // start or resume.
        dsp = Display.getDisplay(this);
        dsp.setCurrent(canv);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
