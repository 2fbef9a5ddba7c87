/*
 * Converts an Image into an uncompressed 24-bit BMP file in memory: toBmpBytes reads the pixels as
 * packed ARGB ints and buildBmp writes a 54-byte header and then the pixel rows, dropping alpha.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A class that can convert an image into array of BMP image bytes.
 */
public final class BmpEncoder {

    public static byte[] toBmpBytes(Image image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return buildBmp(rgb, width, height);
    }

    private static byte[] buildBmp(int[] rgb, int width, int height) throws IOException {
        // Each BMP row is padded to a multiple of 4 bytes; width 5 gives 15 bytes, so padding is 1
        // and each row takes 16.
        int padding = (4 - ((width * 3) % 4)) % 4;
        // 54 is the 14-byte file header plus the 40-byte info header.
        int size = 54 + height * ((width * 3) + padding);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte('B');
        dos.writeByte('M');
        // BMP fields are little-endian while DataOutputStream writes big-endian, so each
        // multi-byte value is byte-swapped first.
        dos.writeInt(swapInt(size));
        dos.writeInt(0);
        dos.writeInt(swapInt(54));
        dos.writeInt(swapInt(40));
        dos.writeInt(swapInt(width));
        dos.writeInt(swapInt(height));
        dos.writeShort(swapShort((short) 1));
        dos.writeShort(swapShort((short) 24));
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);
        dos.writeInt(0);

        // A positive height makes the file bottom-up, so rows are written from the last image row
        // to the first.
        for (int i = height - 1; i >= 0; i--) {
            for (int j = 0; j < width; j++) {
                int color = rgb[i * width + j];
                // Bytes go out in blue, green, red order.
                dos.writeByte(color & 0xFF);
                dos.writeByte((color >>> 8) & 0xFF);
                dos.writeByte((color >>> 16) & 0xFF);
            }
            for (int j = 0; j < padding; j++) {
                dos.writeByte(0);
            }
        }

        byte[] buffer = baos.toByteArray();
        baos.close();
        // Checks that the written byte count matches the size placed in the header.
        if (buffer.length != size) {
            throw new RuntimeException("bad math");
        }
        return buffer;
    }

    private static int swapInt(int i) {
        int b1 = i & 0xFF;
        int b2 = (i >> 8) & 0xFF;
        int b3 = (i >> 16) & 0xFF;
        int b4 = (i >> 24) & 0xFF;
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    private static short swapShort(short s) {
        int b1 = s & 0xFF;
        int b2 = (s >> 8) & 0xFF;
        return (short) (b1 << 8 | b2 << 0);
    }

}
