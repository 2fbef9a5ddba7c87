/*
 * Holds what parsing builds for one document: its address, title, root container, the form being
 * filled and its meta values.
 */
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * One parsed document. The browser history keeps these.
 */
public final class Page {

    /** The address the page was requested from. */
    public String url;
    public String title;
    /** The container of the body element. */
    public ComponentContainer root;
    /** The form being parsed; input fields attach to it. Null outside a form. */
    public FormRequest form;
    private Hashtable meta = new Hashtable();

    /**
     * Records the content of a meta element under its http-equiv or name attribute.
     */
    public void readMeta(XmlPullParser tag) {
        String name = tag.getAttributeValue(null, "http-equiv");
        if (name == null) {
            name = tag.getAttributeValue(null, "name");
        }
        String content = tag.getAttributeValue(null, "content");
        if (name != null && content != null) {
            // Keys are lower-cased so "Refresh" and "refresh" share one entry. A later meta with
            // the same key replaces the earlier value, and a meta missing its key or content is
            // ignored.
            meta.put(name.toLowerCase(), content);
        }
    }
}
