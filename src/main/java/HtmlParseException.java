/*
 * Wraps an HTML parsing failure; the message is built from an optional text, the parser position
 * and the cause, and printing shows the cause's trace when one is set.
 */
import org.xmlpull.v1.XmlPullParser;

/**
 * Exception cho quá trình phân tích HTML.
 */
public final class HtmlParseException extends Exception {

    public Throwable cause;

    public HtmlParseException(String message, XmlPullParser tag, Throwable cause) {
        // Each null part is left out, so message "Bad tag" with no tag or cause gives "Bad tag "
        // with a trailing space.
        super((message == null ? "" : message + " ")
                + (tag == null ? "" : "(position:" + tag.getPositionDescription() + ") ")
                + (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause != null) {
            synchronized (System.err) {
                Log.warn(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        } else {
            super.printStackTrace();
        }
    }

}
