/*
 * Collects a form's fields in three parallel vectors while the page is parsed, then on submit
 * joins them into one URL-encoded query and hands it to the engine's fetch. Every field must be
 * added before handleInput runs. Index i in names, fields and values always describes the same
 * field, so the three vectors must grow together.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTML form being filled in. Its fields register while the page is parsed; a submit button
 * sends them, URL-encoded, through the engine.
 */
public final class FormRequest {

    private BrowserEngine engine;
    private String action;
    private String method;
    public String target;
    private Vector names = new Vector();
    private Vector fields = new Vector();
    private Vector values = new Vector();

    /**
     * @param action  the address, relative to the page being parsed; null means the page itself
     * @param method  "GET" or "POST"
     * @param enctype not used: fields are always sent URL-encoded
     */
    public FormRequest(BrowserEngine engine, String action, String method, String enctype) {
        this.engine = engine;
        // The action is resolved once, at construction, and handleInput reuses the stored address
        // on every submission.
        this.action = engine.resolve(action);
        this.method = method;
    }

    /**
     * Registers a field. A text field's value is read from its widget on submit; a hidden field
     * has no widget; a submit button's value is sent only when that button submits.
     */
    public void add(String name, InputHandler field, String value) {
        names.addElement(name);
        fields.addElement(field);
        // Stored as "" rather than null, so handleInput never reads a null value from this vector.
        values.addElement(value == null ? "" : value);
    }

    /**
     * Sends the fields: GET appends them to the action's query string, POST sends them as the
     * body. The result goes to the engine's ResponseListener.
     */
    public void handleInput(InputHandler submit) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            InputHandler field = (InputHandler) fields.elementAt(i);
            String value = (String) values.elementAt(i);
            // A submit button (style 6) is sent only when it is the one passed in: if a form has
            // buttons A and B and B is pressed, B's name and value are sent but A's are not. Other
            // widgets send their current text.
            if (field != null && field.style == 6) {
                if (field != submit) {
                    continue;
                }
            } else if (field != null) {
                value = field.text == null ? "" : field.text;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(TextUtil.urlEncode((String) names.elementAt(i))).append('=').append(TextUtil.urlEncode(value));
        }
        if ("POST".equals(method)) {
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            engine.fetch(action, method, headers, query.toString().getBytes());
        } else {
            // GET keeps any query the action already has: "a?x=1" becomes "a?x=1&q=..." while "a"
            // becomes "a?q=...".
            engine.fetch(action + (action.indexOf('?') < 0 ? '?' : '&') + query, method, null, null);
        }
    }
}
