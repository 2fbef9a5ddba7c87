/**
 * Logger facade that writes level-prefixed lines to its sinks.
 * <p>
 * - Writes to the console by default.<br>
 * - Provides debug flag.
 * </p>
 */
public final class Log 
{

    // Receives formatted log lines
    private interface Sink 
    {
        /**
         * Each call receives one complete line that already carries its level prefix.
         */
        void write(String line);
    }

    /**
     * Read on every debug call, so changing it affects later debug messages at once; the other
     * levels ignore it.
     */
    public static boolean debugEnabled = false;
    /**
     * The single default sink prints through System.out.println, which appends the line separator.
     */
    private static Sink[] sinks = { new Sink() 
    {
        public void write(String line) {
            System.out.println(line);
        }
    } };

    /**
     * Private because every member is static.
     */
    private Log() 
    {
    }

    public static void info(String msg) 
    {
        // When sinks is null, the call does nothing rather than throwing.
        if (sinks != null) {
            for (int i = 0; i < sinks.length; i++) {
                sinks[i].write("INFO: " + msg);
            }
        }
    }

    public static void warn(String msg) 
    {
        if (sinks != null) {
            for (int i = 0; i < sinks.length; i++) {
                sinks[i].write("WARN: " + msg);
            }
        }
    }

    public static void warn(String msg, Throwable tr) 
    {
        if (sinks != null) {
            for (int i = 0; i < sinks.length; i++) 
            {
                Sink sink = sinks[i];
                sink.write("WARN: " + msg);
                if (tr != null) 
                {
                    // getMessage may be null, giving the line "WARN: null"; the stack trace goes
                    // to System.err, outside the sinks, once per sink.
                    sink.write("WARN: " + tr.getClass().getName());
                    sink.write("WARN: " + tr.getMessage());
                    tr.printStackTrace();
                }
            }
        }
    }

    public static void error(String msg, Throwable t) 
    {
        if (sinks != null) {
            for (int i = 0; i < sinks.length; i++) 
            {
                Sink sink = sinks[i];
                sink.write("ERROR: " + msg);
                if (t != null) 
                {
                    sink.write("ERROR: " + t.getClass().getName());
                    sink.write("ERROR: " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }
    }

    public static void debug(String msg) 
    {
        // Debug lines are dropped unless debugEnabled is set, even with sinks present.
        if (debugEnabled && sinks != null) 
        {
            for (int i = 0; i < sinks.length; i++) 
            {
                sinks[i].write("DEBUG: " + msg);
            }
        }
    }
}
