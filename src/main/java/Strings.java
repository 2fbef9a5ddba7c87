import java.io.InputStream;
import java.util.Hashtable;

/**
 * A simple class for managing locatable strings.
 */
public final class Strings {

    private static String language;
    private static Hashtable table = null;

    static {
        // Runs once at class load; Throwable is caught inside, so a missing or bad file never
        // stops the class from initialising.
        loadLanguage();
        // In case language parsing fails, default to English.
        if (language == null) {
            language = "EN";
        }
    }

    private Strings () {}

    // Loads the language file into the Strings hashtable.
    private static void loadLanguage () {
        try {
            ResourceBundle bundle = new ResourceBundle ();
            InputStream in = null;
            if ((in = bundle.open("language_file")) != null) {
                table = TextUtil.parse(in, '=', "UTF-8");
                language = (String)table.get ("language_key");
            }
        }
        catch (Throwable t) {
            Log.error ("Resource Bundle load failed.", t);
        }
    }

    /**
     * Gets the specified String with the language key specified.
     *
     * @param key the key for the String
     * @return the language-specific String
     */
    public static String get (String key) {
        // A missing key, or a table that failed to load, returns the key itself, so keys double as
        // fallback text.
        String result = null;
        if (table != null) {
            if ((result = (String)table.get(key)) != null) {
                return result;
            }
        }
        // Not localized... return the key.
        return key;
    }
}
