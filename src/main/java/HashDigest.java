/**
 * MD5 (RFC 1321) of a byte array, kept in an Md5Context.
 */
public final class HashDigest {
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    /**
     * Filled once in the static block: entry i is the low 32 bits of |sin(i + 1)| times 2^32.
     */
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    /**
     * All bytes go into this context in the constructor and digest only reads it, so one instance
     * hashes exactly one array.
     */
    private Md5Context context = new Md5Context();

    public HashDigest(byte[] data) {
        update(context, data, data.length);
    }

    private static void update(Md5Context ctx, byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            // count keeps running over all bytes, so count & 63 is the slot in the current 64-byte
            // block. The block is transformed as soon as slot 63 is filled; a partial block waits
            // for digest's padding.
            int pos = (int) (ctx.count & 63);
            ctx.buffer[pos] = data[i];
            ctx.count++;
            if (pos == 63) {
                transform(ctx.state, ctx.buffer);
            }
        }
    }

    private static void transform(int[] state, byte[] block) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each 32-bit word is read little-endian: the bytes 0x01 0x02 0x03 0x04 give
            // 0x04030201.
            x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
                    | ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int t = a + f + SINES[i] + x[g];
            // The rotation depends on the round (i >> 4) and on the step within a group of four (i
            // & 3); for example, i = 18 uses SHIFTS[5].
            int s = SHIFTS[(i >> 4) * 4 + (i & 3)];
            a = d;
            d = c;
            c = b;
            b = b + ((t << s) | (t >>> (32 - s)));
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * The 16-byte MD5. Pads a copy of the context, so repeat calls give the same result.
     */
    public byte[] digest() {
        Md5Context ctx = new Md5Context(context);
        long bits = ctx.count * 8;
        int pos = (int) (ctx.count & 63);
        // Pads to 8 bytes short of a block boundary, then adds the 8-byte bit length. With 3 bytes
        // hashed, pos is 3 and the pad is 61 bytes, 64 in all; with pos 60 the pad is 68 bytes,
        // reaching 128.
        byte[] pad = new byte[(pos < 56 ? 56 : 120) - pos + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[pad.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(ctx, pad, pad.length);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // State words are written little-endian, low byte first.
            out[i] = (byte) (ctx.state[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }

    public static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The mask drops sign extension, so the byte -1 gives "ff".
            sb.append("0123456789abcdef".charAt((b[i] >> 4) & 15));
            sb.append("0123456789abcdef".charAt(b[i] & 15));
        }
        return sb.toString();
    }
}
