import java.util.Hashtable;

public interface ResponseListener {

    /**
     * onResponse carries the resulting Page; onFailure carries the Throwable instead.
     */
    public void onResponse (String type, String pageName, Hashtable params, Page result);

    public void onFailure (String type, String pageName, Hashtable params, Throwable error);

    public void onEvent (String eventName, byte eventType, int eventValue);
}
