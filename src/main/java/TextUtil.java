/*
 * Static helpers for text: parse turns a stream of key/value lines into a Hashtable,
 * collapseWhitespace squeezes runs of whitespace into single spaces, and urlEncode escapes a
 * string for a query string or form body. The class keeps no state and cannot be instantiated.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Static text helpers: settings files, HTML whitespace and URL encoding.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Reads one <code>key&lt;sep&gt;value</code> pair per line. Keys and values are trimmed;
     * blank lines, lines starting with '#' and lines without the separator are skipped.
     *
     * @param in  the stream, read to its end
     * @param sep the separator between key and value, e.g. '='
     * @param enc the character encoding, e.g. "UTF-8"
     * @return the pairs
     */
    public static Hashtable parse(InputStream in, char sep, String enc) throws IOException {
        // The whole stream is read into memory and the reader closed, which also closes the stream
        // passed in.
        InputStreamReader reader = new InputStreamReader(in, enc);
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            text.append((char) c);
        }
        reader.close();
        String all = text.toString();
        Hashtable table = new Hashtable();
        int start = 0, length = all.length();
        // A byte order mark at the start is not part of the first key.
        if (length > 0 && all.charAt(0) == '\uFEFF') {
            start = 1;
        }
        while (start < length) {
            int end = start;
            // Lines end at '\n' only; a "\r\n" file still works because trim removes the '\r'.
            while (end < length && all.charAt(end) != '\n') {
                end++;
            }
            String line = all.substring(start, end).trim();
            start = end + 1;
            int i = line.indexOf(sep);
            // The checks follow trim, so an indented "# note" is still a comment; a separator as
            // the first character yields the key "".
            if (line.length() == 0 || line.charAt(0) == '#' || i < 0) {
                continue;
            }
            // The first separator splits, so "a=b=c" gives key "a" and value "b=c"; a repeated key
            // keeps its last value.
            table.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return table;
    }

    /**
     * Collapses every run of whitespace to one space.
     *
     * @return the collapsed text, or "" when only whitespace was given
     */
    public static String collapseWhitespace(String s) {
        StringBuffer out = new StringBuffer();
        boolean space = false, content = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these five characters count as whitespace.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
                content = true;
            }
        }
        // Leading and trailing runs stay as one space each: " a  b " gives " a b ".
        return content ? out.toString() : "";
    }

    /**
     * Encodes a string for a query string or a form body. A-Z, a-z, 0-9 and "-_.*" stay as
     * they are, a space becomes "+", other chars below 0x100 become %XX of that byte, and chars
     * from 0x100 up become their UTF-8 bytes, each as %XX.
     */
    public static String urlEncode(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                out.append(c);
            } else if (c == ' ') {
                out.append('+');
            } else if (c < 0x100) {
                appendHex(out, c);
            } else {
                // A character from 0x100 up goes through UTF-8, so '€' gives "%E2%82%AC"; if the
                // encoding is unavailable, "%3F" is written instead.
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = new byte[] {(byte) '?'};
                }
                for (int j = 0; j < bytes.length; j++) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, the range appendHex
                    // needs to index its digit table.
                    appendHex(out, bytes[j] & 0xFF);
                }
            }
        }
        return out.toString();
    }

    private static void appendHex(StringBuffer out, int b) {
        out.append('%');
        // b must lie in 0 to 255: the high nibble picks the first digit and the low nibble the
        // second, so 38 gives "%26".
        out.append("0123456789ABCDEF".charAt(b >> 4));
        out.append("0123456789ABCDEF".charAt(b & 0xF));
    }
}
