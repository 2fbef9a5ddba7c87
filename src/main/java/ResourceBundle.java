/*
 * Reads one properties resource into a table at construction and answers typed lookups from it:
 * colours, fonts and further streams. Lookups never load anything, so a bundle that failed to load
 * answers every key as missing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;

/**
 * Key=value settings, such as the theme, read from a properties-style resource. A location
 * "file://name" is the jar resource "/name"; other locations are opened through the Connector.
 */
public final class ResourceBundle {

    private Hashtable table = new Hashtable();

    /**
     * Loads the default theme, "file://theme.properties".
     */
    public ResourceBundle() {
        this("file://theme.properties");
    }

    /**
     * A location that cannot be read is logged and leaves the bundle empty.
     */
    public ResourceBundle(String location) {
        try {
            InputStream in = openLocation(location);
            // A missing jar resource gives null, which leaves the bundle empty without logging
            // anything.
            if (in != null) {
                table = TextUtil.parse(in, '=', "UTF-8");
                in.close();
            }
        } catch (Exception e) {
            Log.warn("Failed to load " + location, e);
        }
    }

    private static InputStream openLocation(String location) throws IOException {
        if (location.startsWith("file://")) {
            return ResourceBundle.class.getResourceAsStream("/" + location.substring(7));
        }
        return Connector.openInputStream(location);
    }

    /**
     * Reads "0xRRGGBB", "#RRGGBB" or a decimal number; a missing key gives 0.
     */
    public int getColor(String key) {
        String s = (String) table.get(key);
        if (s == null) {
            return 0;
        }
        if (s.startsWith("0x") || s.startsWith("0X")) {
            // Parsed as a long and then cast, so eight hex digits such as "0xFF000000" fit without
            // overflowing. Text that is not a number throws NumberFormatException to the caller.
            return (int) Long.parseLong(s.substring(2), 16);
        }
        if (s.startsWith("#")) {
            return (int) Long.parseLong(s.substring(1), 16);
        }
        return Integer.parseInt(s);
    }

    /**
     * Reads "face,style,size" with the Font constants, e.g. "0,1,8" for a small bold system font;
     * a missing key gives the default font.
     */
    public Font getFont(String key) {
        String s = (String) table.get(key);
        if (s == null) {
            return Font.getDefaultFont();
        }
        int a = s.indexOf(',');
        // The value needs two commas; with fewer, substring gets a -1 index and throws.
        int b = s.indexOf(',', a + 1);
        return Font.getFont(Integer.parseInt(s.substring(0, a).trim()),
                Integer.parseInt(s.substring(a + 1, b).trim()),
                Integer.parseInt(s.substring(b + 1).trim()));
    }

    /**
     * Opens the location stored under key, e.g. language_file=file://en.txt; null when the key
     * is missing.
     */
    public InputStream open(String key) throws IOException {
        String location = (String) table.get(key);
        if (location == null) {
            return null;
        }
        // The caller owns the returned stream and must close it.
        return openLocation(location);
    }
}
