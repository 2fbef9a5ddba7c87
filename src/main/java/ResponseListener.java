/*
 * Receives a request's outcome, either the parsed Page or the failure's Throwable, plus typed
 * events carrying a message and a value.
 */
import java.util.Hashtable;

public interface ResponseListener {

    public void onResponse (String url, String method, Hashtable headers, Page page);

    public void onFailure (String url, String method, Hashtable headers, Throwable error);

    public void onEvent (String message, byte type, int value);
}
