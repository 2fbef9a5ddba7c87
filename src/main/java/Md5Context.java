/**
 * Holds an MD5 computation's running state: four chaining words seeded with the standard MD5
 * starting values, a byte count and a 64-byte block buffer. The copy constructor duplicates all
 * three, so hashing can go on from a snapshot.
 */
public final class Md5Context {
    public int[] state = new int[4];
    public long count = 0L;
    public byte[] buffer = new byte[64];

    public Md5Context() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    public Md5Context(Md5Context other) {
        this();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = other.buffer[i];
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = other.state[i];
        }
        count = other.count;
    }
}
