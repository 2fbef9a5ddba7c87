/*
 * Stand-in for the players of the phone's camera, microphone and speaker (JSR-135), made by the
 * stand-in Manager. No device is used. States follow javax.microedition.media.Player. Its one
 * control is a Camera (VideoControl), a Microphone (RecordControl) or, for a stream player, a
 * Volume (VolumeControl).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class StandInPlayer implements Player {

    private final String contentType;
    /** The media still to be played; null for capture players and once consumed. */
    private InputStream stream;
    private final boolean streamed;
    private final Control control;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private int state = UNREALIZED;

    StandInPlayer(String contentType, InputStream stream, Control control) {
        this.contentType = contentType;
        this.stream = stream;
        this.streamed = stream != null;
        this.control = control;
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /** A stream player then reads its stream to the end on its own thread and reports endOfMedia. */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            if (streamed) {
                new Thread() {
                    public void run() {
                        play();
                    }
                }.start();
            }
        }
    }

    private void play() {
        InputStream in;
        synchronized (this) {
            in = stream;
            stream = null;
        }
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                // The bytes are discarded, so nothing sounds, and an IOException ends playing like
                // normal end of media, with no ERROR event.
                while (in.read(buffer) != -1) {
                }
                in.close();
            } catch (IOException e) {
            }
        }
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        PlayerListener[] all = listeners.toArray(new PlayerListener[0]);
        for (int i = 0; i < all.length; i++) {
            // endOfMedia carries 0 rather than the media time, and no STARTED, STOPPED or CLOSED
            // event is ever posted.
            all[i].playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(0));
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED || state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        state = CLOSED;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    /**
     * Ignores now and always returns 0; getMediaTime likewise always reports 0, where MMAPI
     * players track playback.
     */
    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored, so media never loops, and 0 gives no IllegalArgumentException as in
     * MMAPI.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener playerListener) {
        if (playerListener != null) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        listeners.removeElement(playerListener);
    }

    public synchronized Control[] getControls() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        return new Control[] {control};
    }

    /** Takes "VideoControl" or "javax.microedition.media.control.VideoControl" and the like. */
    public synchronized Control getControl(String controlType) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        // Any package prefix is stripped, so a name in another package still matches; MMAPI
        // assumes javax.microedition.media.control only for unqualified names.
        String name = controlType.substring(controlType.lastIndexOf('.') + 1);
        Class<?>[] types = control.getClass().getInterfaces();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getSimpleName().equals(name)) {
                return control;
            }
        }
        return null;
    }

    /** The camera: its viewfinder and snapshots are a drawn 160x120 scene. */
    static class Camera implements VideoControl {

        public Object initDisplayMode(int mode, Object arg) {
            // USE_DIRECT_VIDEO (1) is rejected here though MMAPI supports it, and arg is ignored.
            if (mode != 0) {
                throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
            }
            byte[] png = picture();
            return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, null);
        }

        /** Returns a PNG for any image type. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            // imageType is ignored, so every snapshot is PNG.
            return picture();
        }

        /** Sky, ground and a sun whose place moves with the clock, encoded as PNG. */
        private static byte[] picture() {
            int w = 160;
            int h = 120;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x4A90D9), 0, h, new Color(0xCFE8FF)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0x3C8D2F));
            g.fillRect(0, h * 3 / 4, w, h / 4);
            g.setColor(Color.YELLOW);
            g.fillOval((int) (System.currentTimeMillis() / 100 % (w - 24)), 12, 24, 24);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }
    }

    /** The microphone: commit writes a WAV (8 kHz, 16-bit, mono) of a quiet 440 Hz tone as long as the recording. */
    static class Microphone implements RecordControl {
        private OutputStream stream;
        private long since;

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        public void startRecord() {
            since = System.currentTimeMillis();
        }

        public void commit() throws IOException {
            // No sound is recorded: the length comes from the time since startRecord at 8 samples
            // per ms, e.g. 2000 ms gives 16000 samples, 32044 bytes.
            int samples = (int) ((System.currentTimeMillis() - since) * 8);
            ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples * 2).put("WAVEfmt ".getBytes("US-ASCII"));
            wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000);
            wav.putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(samples * 2);
            for (int i = 0; i < samples; i++) {
                wav.putShort((short) (1000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
            }
            stream.write(wav.array());
        }
    }

    /** The speaker's volume, 0 to 100. */
    static class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
