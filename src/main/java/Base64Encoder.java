/**
 * Converts a byte array to standard Base64 text. Each group of three bytes becomes four characters
 * from ALPHABET, and a last one or two bytes are padded with '='.
 */
public final class Base64Encoder {
    public static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        return encodeTo(data, 0, data.length, null).toString();
    }

    private static StringBuffer encodeTo(byte[] data, int off, int len, StringBuffer dest) {
        if (dest == null) {
            dest = new StringBuffer(data.length * 3 / 2);
        }

        int end = len - 3;
        int i = off;

        while (i <= end) {
            // Packs three bytes into a 24-bit value, then takes four 6-bit indexes from the top
            // down; for bytes 0x4D 0x61 0x6E the indexes are 19, 22, 5 and 46, giving "TWFu".
            int combined = ((data[i++] & 0xff) << 16) | ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            dest.append(ALPHABET[(combined >> 18) & 0x3F]);
            dest.append(ALPHABET[(combined >> 12) & 0x3F]);
            dest.append(ALPHABET[(combined >> 6) & 0x3F]);
            dest.append(ALPHABET[combined & 0x3F]);
        }

        // Two bytes are left, so the missing third byte counts as zero, which gives three
        // characters and one '='.
        if (i == (off + len - 2)) {
            int combined = ((data[i++] & 0xff) << 16) | ((data[i++] & 0xff) << 8);
            dest.append(ALPHABET[(combined >> 18) & 0x3F]);
            dest.append(ALPHABET[(combined >> 12) & 0x3F]);
            dest.append(ALPHABET[(combined >> 6) & 0x3F]);
            dest.append("=");
        } else if (i == (off + len - 1)) {
            // One byte is left, which gives two characters and "==".
            int combined = ((data[i] & 0xff) << 16);
            dest.append(ALPHABET[(combined >> 18) & 0x3F]);
            dest.append(ALPHABET[(combined >> 12) & 0x3F]);
            dest.append("==");
        }

        return dest;
    }
}
