/*
 * Records or plays short audio clips on a background thread, with the behaviour chosen by the
 * shared static mode, which the constructor and run both read. Mode 1 shows a form and records ten
 * seconds of PCM audio into memory. It stores the clip in audioData, passes a message built for
 * the recipient to CommandDispatcher.session.send, then returns to the main canvas. Mode 0 plays
 * the clip at url. Mode 2 plays audioData as MPEG at the shared volume, with this object listening
 * for its end. Callers set mode and fields, then call startThread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

public final class VoiceRecorder 
    implements CommandListener, PlayerListener, Runnable {

    public String recipient;
    public String url;
    /**
     * The default 3 matches no branch in run, so a thread started before mode is set does nothing.
     */
    public static int mode = 3;
    /**
     * Set to 1 when mode-2 playback reaches its end; nothing here resets it.
     */
    public static int playbackDone = 0;
    private StringItem statusItem;
    private StringItem errorItem;
    private final Command backCommand;
    public Player player;
    private byte[] recordedData;
    /**
     * Replaced by each completed recording, and read as the source for mode-2 playback.
     */
    public static byte[] audioData = new byte[9];
    public static VolumeControl volumeControl = null;
    /**
     * Multiplied by 10 for VolumeControl, so 5 gives level 50 on its 0 to 100 scale.
     */
    public static int volumeLevel = 5;
    public Form form;

    public VoiceRecorder(String recipient) {
        this.recipient = "";
        this.url = "";
        this.player = null;
        this.recordedData = null;
        // The form exists in every mode; the commandAction check is on backCommand, which is null
        // in mode 2.
        this.form = new Form("Voice message");
        // In mode 2 no form items or back command are created and the recipient is dropped, so such
        // an instance must not take the recording path.
        if (VoiceRecorder.mode == 2) {
            this.backCommand = null;
            return;
        }
        this.recipient = recipient;
        this.statusItem = new StringItem("Record", "Audio recording");
        this.form.append(this.statusItem);
        this.errorItem = new StringItem("", "");
        this.form.append(this.errorItem);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    public final void run() {
        if (VoiceRecorder.mode == 1) {
            // The form is shown before capture starts, so the status changes below are visible.
            max99.curr = this.form;
            max99.dsp.setCurrent(this.form);
            try {
                this.player = Manager.createPlayer("capture://audio?encoding=pcm");
                this.player.realize();
                final RecordControl recordControl = (RecordControl)this.player.getControl("RecordControl");
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // RecordControl writes the captured audio into the in-memory stream.
                recordControl.setRecordStream(baos);
                recordControl.startRecord();
                this.player.start();
                this.statusItem.setText("Record voice message");
                // Blocks this thread for a fixed ten-second recording.
                Thread.sleep(10000L);
                this.statusItem.setText("done!");
                // commit finalises the recording before the bytes are read out of the stream.
                recordControl.commit();
                this.recordedData = baos.toByteArray();
                this.player.close();
                VoiceRecorder.audioData = this.recordedData;
                // Reached only if every step succeeded; a caught exception shows its text in the
                // error item, and nothing is sent.
                CommandDispatcher.session.send(MessageText.build(this.recipient, "3", ""));
            }
            catch (IOException e) {
                this.errorItem.setLabel("Error");
                this.errorItem.setText(e.toString());
            }
            catch (MediaException e) {
                this.errorItem.setLabel("Error");
                this.errorItem.setText(e.toString());
            }
            catch (InterruptedException e) {
                this.errorItem.setLabel("Error");
                this.errorItem.setText(e.toString());
            }
            finally {
                // already closed when the recording was sent; closing again does nothing
                if (this.player != null) {
                    this.player.close();
                }
            }
            // Returns to the main canvas after success or after a caught exception.
            max99.curr = max99.canv;
            max99.dsp.setCurrent(max99.canv);
            max99.canv.setCommandListener(max99.canv);
        }
        else if (VoiceRecorder.mode == 0) {
            // The main canvas is shown before playback starts, so the sound plays over it.
            max99.curr = max99.canv;
            max99.dsp.setCurrent(max99.canv);
            max99.canv.setCommandListener(max99.canv);
            try {
                // A local player, not this.player, so play, pause and stop do not reach it.
                final Player player = Manager.createPlayer(this.url);
                // closed at its end, which frees the player and its audio resources
                player.addPlayerListener(new PlayerListener() {
                    public void playerUpdate(final Player p, final String eventType, final Object eventData) {
                        if (eventType.equals(PlayerListener.END_OF_MEDIA)) {
                            p.close();
                        }
                    }
                });
                player.prefetch();
                player.start();
            }
            catch (IOException e) {
                CommandDispatcher.showDialog("Error", "Could not play sound " + e.toString(), "Back", "", 0);
            }
            catch (MediaException e) {
                CommandDispatcher.showDialog("Error", "Could not play sound " + e.toString(), "Back", "", 0);
            }
            catch (Exception e) {
                CommandDispatcher.showDialog("Error", "Could not play sound " + e.toString(), "Back", "", 0);
            }
        }
        else if (VoiceRecorder.mode == 2) {
            this.playRecorded();
        }
    }

    /**
     * Synchronized with playerUpdate, so an end-of-media event cannot close the player while it is
     * still being set up.
     */
    private synchronized void playRecorded() {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(VoiceRecorder.audioData);
            this.player = Manager.createPlayer(bais, "audio/mpeg");
            this.player.realize();
            // The listener is registered before start, so END_OF_MEDIA reaches playerUpdate.
            this.player.addPlayerListener(this);
            // Runs after realize and after this.player is assigned, which applyVolume needs.
            this.applyVolume();
            this.player.prefetch();
            this.player.start();
        }
        catch (Exception e) {
            CommandDispatcher.showDialog("Error 302", "Could not play sound " + e.toString(), "Back", "", 0);
        }
    }

    /**
     * Each call starts a new thread, and run reads mode when that thread runs.
     */
    public final synchronized void startThread() {
        final Thread t = new Thread(this);
        t.start();
    }

    private void releasePlayer() {
        this.player = null;
    }

    /**
     * Puts the player's volume control into the shared static field, replacing any earlier one,
     * and sets it to the shared level.
     */
    public final void applyVolume() {
        if (this.player != null) {
            VoiceRecorder.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            if (VoiceRecorder.volumeControl != null) {
                VoiceRecorder.volumeControl.setLevel(VoiceRecorder.volumeLevel * 10);
            }
        }
    }

    /**
     * Restarts the held player; with no player, closePlayer just leaves the field null. A
     * MediaException drops the reference without closing.
     */
    public final void play() {
        try {
            if (this.player != null) {
                this.player.start();
            }
            else {
                this.closePlayer();
            }
        }
        catch (MediaException e) {
            this.releasePlayer();
        }
    }

    /**
     * Only a started player is paused. In any other state the player is closed, so pausing an
     * already paused player releases it.
     */
    public final void pause() {
        try {
            if (this.player != null && this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            else {
                this.closePlayer();
            }
        }
        catch (MediaException e) {
            this.releasePlayer();
        }
    }

    /**
     * Errors while closing are ignored, and the reference is always cleared.
     */
    public final void stop() {
        try {
            this.closePlayer();
        }
        catch (MediaException ex) {}
        this.releasePlayer();
    }

    /**
     * The state is read again before each step, so a started player goes through stop, deallocate
     * and close in turn. A player that is already closed is just dropped.
     */
    private void closePlayer() throws MediaException {
        if (this.player != null) {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            if (this.player.getState() == Player.PREFETCHED) {
                this.player.deallocate();
            }
            if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) {
                this.player.close();
            }
        }
        this.player = null;
    }

    /**
     * On END_OF_MEDIA, releases the player and sets playbackDone; other events change nothing.
     */
    public final synchronized void playerUpdate(final Player player, final String eventType, final Object eventData) {
        try {
            if (eventType.equals(PlayerListener.END_OF_MEDIA)) {
                this.closePlayer();
                this.releasePlayer();
                VoiceRecorder.playbackDone = 1;
            }
            else {
                player.getState();
            }
        }
        catch (Exception e) {
            CommandDispatcher.showDialog("Error 304", "Could not play sound " + e.toString(), "Back", "", 0);
        }
    }

    /**
     * Back hands the display and command handling back to the main canvas.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == this.backCommand) {
            max99.curr = max99.canv;
            max99.dsp.setCurrent(max99.canv);
            max99.canv.setCommandListener(max99.canv);
        }
    }
}
