/*
 * Stand-in for javax.microedition.media.control.RecordControl of the Mobile Media API (JSR-135),
 * which MicroEmulator 2.0.4 does not serve. Only the members the MIDlet calls are declared.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    /** Ends the recording and writes it to the record stream. */
    void commit() throws IOException;
}
