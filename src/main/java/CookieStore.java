/*
 * Holds cookies in a name-to-value Hashtable that open reads for its Cookie header and fills from
 * Set-Cookie replies. load must run first to tie the jar to a record store; before it, add changes
 * memory only. Each add rewrites the whole store from the table, so after a successful save the
 * records match memory.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Cookie jar kept in a record store, one "name=value" record per cookie. Cookies are sent to
 * every host and never expire.
 */
public final class CookieStore {

    private Hashtable cookies = new Hashtable();
    private String storeName;

    /**
     * Reads the cookies saved in the record store; later cookies are saved there.
     */
    public void load(String storeName) {
        // Set before opening, so later adds still try to save even if this load fails.
        this.storeName = storeName;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                put(new String(records.nextRecord(), "UTF-8"));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.warn("Failed to load cookies.", e);
        }
    }

    /**
     * Stores the cookie of a Set-Cookie header value; its attributes are dropped.
     */
    public void add(String setCookie) {
        // "id=7; Path=/" stores id with value 7; a value with no semicolon is taken whole.
        int end = setCookie.indexOf(';');
        put(end < 0 ? setCookie : setCookie.substring(0, end));
        if (storeName == null) {
            return;
        }
        try {
            // Deleting first and writing every cookie anew needs no record ids, and a replaced
            // cookie leaves no old record.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            // nothing saved yet
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                byte[] data = (name + "=" + cookies.get(name)).getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.warn("Failed to save cookies.", e);
        }
    }

    /**
     * @return the value for a Cookie request header, or null without cookies
     */
    public String getHeader() {
        StringBuffer header = new StringBuffer();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (header.length() > 0) {
                header.append("; ");
            }
            // Two cookies give "a=1; b=2"; their order follows the Hashtable and is not fixed.
            header.append(name).append('=').append(cookies.get(name));
        }
        return header.length() > 0 ? header.toString() : null;
    }

    private void put(String cookie) {
        int i = cookie.indexOf('=');
        // The name must be non-empty: "=x" and text with no '=' are ignored; a repeated name
        // replaces its value.
        if (i > 0) {
            cookies.put(cookie.substring(0, i).trim(), cookie.substring(i + 1).trim());
        }
    }
}
