/*
 * Stand-in for javax.microedition.media.control.VideoControl of the Mobile Media API (JSR-135),
 * which MicroEmulator 2.0.4 does not serve. Only the members the MIDlet calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Returns the viewfinder; mode 0 (USE_GUI_PRIMITIVE) with a null arg gives a javax.microedition.lcdui.Item. */
    Object initDisplayMode(int mode, Object arg);

    /** Returns the picture in the given encoding, or PNG for null. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
