/*
 * Stand-in for javax.microedition.media.Manager of MicroEmulator 2.0.4 (microemu-midp), whose
 * createPlayer(String) always returns null and whose stream players need a sound card. It comes
 * first on the classpath and keeps the original's public API. The players it makes (see
 * StandInPlayer) stand in for the phone's camera, microphone and speaker without using any device:
 * "capture://video" draws its pictures, "capture://audio..." records a quiet tone, and any other
 * locator or stream is read to its end and then reports endOfMedia.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        // Always empty; MMAPI lists the types it supports.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * "capture://video" gives a camera player with a VideoControl, "capture://audio..." a
     * microphone player with a RecordControl; any other locator is fetched through Connector and
     * played like a stream.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player player;
        if (locator.startsWith("capture://video")) {
            player = new StandInPlayer("image/png", null, new StandInPlayer.Camera());
        } else if (locator.startsWith("capture://audio")) {
            player = new StandInPlayer("audio/x-wav", null, new StandInPlayer.Microphone());
        } else {
            return createPlayer(Connector.openInputStream(locator), null);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** A player that consumes the stream when started, then reports endOfMedia; it has a VolumeControl. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null stream is accepted, and its player never reaches endOfMedia; MMAPI throws
        // IllegalArgumentException.
        Player player = new StandInPlayer(type, stream, new StandInPlayer.Volume());
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
