/**
 * The web credential computed at login.
 */
public final class Credentials {
    /**
     * Static, so every part of the program reads the same value; empty until assigned.
     */
    public static String token = "";
}
