/*
 * Turns an address into a widget tree: request opens the connection through open, which adds the
 * static headers and cookies and records Set-Cookie replies, then parse feeds kXML pull events to
 * startTag, endTag and the current node's addText. The nodes vector is the parse stack those three
 * methods share; block tags push an HtmlBlockBox or HtmlListItem, other tags push an InlineNode
 * whose text and widgets land in its enclosing block. fetch runs request on its own thread and
 * handleCommand calls fetch for link commands, so pageUrl, nodes and connection belong to
 * whichever request is running.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches pages over HTTP and builds their widget trees. Block and list tags become
 * {@link HtmlBlockBox} and {@link HtmlListItem} nodes; a, b, br, img, input and text are placed
 * here. Links and forms fetch on a thread and report to the {@link ResponseListener}.
 */
public final class BrowserEngine implements ResponseListener {

    /** Sent as the Host header when set. */
    public static String host;
    /** Sent with password as Basic authorization when set. */
    public static String userName;
    /**
     * Only read when userName is set; it is joined as "userName:password" and Base64-encoded into
     * the Authorization header.
     */
    public static String password;
    /** Sent as the User-Agent header when set. */
    public static String agent;

    /** Sends and stores the cookies of every request. */
    public CookieStore cookieStore = new CookieStore();
    /** Target given by a base element; forms take it over. */
    public String defaultTarget;
    /**
     * Set when a response belongs to the platform browser: a download or a ".newwindow" link.
     * The listener clears it.
     */
    public boolean openExternally;

    /** InputHandler style of a text field: any style but 5 and 6, the buttons. */
    private static final byte TEXT_STYLE = 1;

    /**
     * Given to every link and input widget built during parsing, and to the Cursor that shows the
     * page.
     */
    private CommandHandler handler;
    /**
     * May be null; each notification is skipped when no listener is set.
     */
    private ResponseListener listener;
    /** The nodes of the open tags, innermost last. */
    private Vector nodes = new Vector();
    /** The address of the page being parsed; relative links resolve against it. */
    private String pageUrl;
    /**
     * The connection of the request in flight; request sets it and cancel closes and clears it,
     * which is how another thread aborts a running fetch.
     */
    private HttpConnection connection;

    /**
     * An inline tag (a, b or any tag that is no block): it only carries style and link, and its
     * text goes to the enclosing block.
     */
    private static final class InlineNode extends HtmlNode {

        /**
         * Nothing to do: the engine's startTag copies style and reads attributes before pushing
         * the node.
         */
        public void startTag(BrowserEngine engine, Page page, XmlPullParser tag) {
        }

        /**
         * Passes the text up unchanged, keeping source as given, so the block receives the node
         * the text came from.
         */
        public void addText(HtmlNode source, String text) {
            if (parent != null) {
                parent.addText(source, text);
            }
        }

        /**
         * Nothing to lay out when the end tag pops it; its text and widgets went into the block as
         * they arrived.
         */
        public void arrange(Page page) {
        }
    }

    /**
     * Sets the handler that the widgets of links and inputs call.
     */
    public void setCommandHandler(CommandHandler handler) {
        this.handler = handler;
    }

    /**
     * Sets the listener for the results of links, forms, failures and downloads.
     */
    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches and parses a page on the calling thread. A failure goes to the listener's
     * onFailure; a response that is not HTML sets openExternally and goes to onResponse with no
     * page.
     *
     * @return the page, or null if there is none
     */
    public Page request(String url, String method, Hashtable headers, byte[] body) {
        try {
            connection = open(url, method, headers, body);
            // A missing Content-Type is parsed as HTML; any type containing "html" or "xml" is
            // parsed, while a type such as "image/png" takes the external route.
            String type = connection.getType();
            if (type != null && type.indexOf("html") < 0 && type.indexOf("xml") < 0) {
                openExternally = true;
                if (listener != null) {
                    listener.onResponse(url, method, headers, null);
                }
                return null;
            }
            // parse reads the whole stream before returning, so closing the connection in finally
            // does not cut it short.
            return parse(url, connection.openInputStream());
        } catch (Exception e) {
            // Any exception ends here, including IOException, HtmlParseException or a
            // NumberFormatException from a bad maxlength; the caller only sees null.
            Log.warn("Request failed: " + url, e);
            if (listener != null) {
                listener.onFailure(url, method, headers, e);
            }
            return null;
        } finally {
            // Runs on every path, so the connection never outlives the call and the field is null
            // again afterwards.
            cancel();
        }
    }

    /**
     * Fetches on a new thread and reports the page to the listener's onResponse. An address
     * ending in ".newwindow" is not fetched: it sets openExternally instead.
     */
    void fetch(final String url, final String method, final Hashtable headers, final byte[] body) {
        // The suffix check comes before any thread starts, so such links open no connection.
        if (url.endsWith(".newwindow")) {
            openExternally = true;
            if (listener != null) {
                listener.onResponse(url, method, headers, null);
            }
            return;
        }
        // The request blocks on network input and on image loads during parsing, so it runs here
        // instead of on the caller's thread.
        new Thread() {
            public void run() {
                if (listener != null) {
                    // Sent before the request begins; this class's own onEvent only logs the url.
                    listener.onEvent(url, (byte) 0, 0);
                }
                Page page = request(url, method, headers, body);
                // A null page means request has already called onFailure or the external
                // onResponse, so nothing more is sent.
                if (page != null && listener != null) {
                    listener.onResponse(url, method, headers, page);
                }
            }
        }.start();
    }

    /**
     * Runs a command fired by a page widget: a {@link MenuCommand} with a url is a link, which
     * brings the next page.
     */
    public void handleCommand(Command c, Widget w) {
        // Submit buttons carry a MenuCommand whose url is null, so they are not fetched here.
        if (c instanceof MenuCommand && ((MenuCommand) c).url != null) {
            fetch(((MenuCommand) c).url, "GET", null, null);
        }
    }

    /**
     * Aborts the running request by closing its connection; the request then fails.
     */
    public void cancel() {
        // The field is cleared before closing so a second cancel, or the finally in request, finds
        // nothing left to close.
        HttpConnection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * @return the node of the innermost open tag, or null
     */
    public HtmlNode getCurrentNode() {
        // Null before the first tag is pushed and after the stack empties; parse then drops the
        // text and startTag finds no block.
        return nodes.isEmpty() ? null : (HtmlNode) nodes.lastElement();
    }

    /**
     * @return the width of the body: the screen width less a margin and the scrollbar
     */
    public int getBodyWidth() {
        // 8 pixels leave room for the margin and the 2-pixel scrollbar that Cursor draws at its
        // right edge.
        return GameState.screenWidth - 8;
    }

    /**
     * Shows the page in a scrolling view.
     */
    public void onResponse(String url, String method, Hashtable headers, Page page) {
        if (page != null && page.root != null) {
            // 257 is 0x100 | 1: vertical scrolling, with LEFT and RIGHT paging horizontally; true
            // draws the scrollbar.
            Cursor cursor = new Cursor(page.root, 257, true);
            cursor.setCommandListener(handler);
            CanvasScreen.getInstance().setContent(cursor);
        }
    }

    /**
     * Shows the error.
     */
    public void onFailure(String url, String method, Hashtable headers, Throwable error) {
        // A throwable without a message shows the word "null", since String.valueOf turns a null
        // reference into that text.
        CanvasScreen.getInstance().showMessage(String.valueOf(error.getMessage()), (byte) 1, (byte) 1, null, null);
    }

    /**
     * Logs the progress event.
     */
    public void onEvent(String message, byte type, int value) {
        Log.debug(message);
    }

    /**
     * Resolves an address against the page being parsed. Null gives the page itself.
     */
    String resolve(String href) {
        // With either one null there is nothing to resolve against: a null href gives pageUrl, and
        // with no page the href is kept as is.
        if (href == null || pageUrl == null) {
            return href == null ? pageUrl : href;
        }
        // Any "://" after the first character marks an absolute address.
        if (href.indexOf("://") > 0) {
            return href;
        }
        String base = pageUrl;
        if (base.indexOf('?') >= 0) {
            base = base.substring(0, base.indexOf('?'));
        }
        if (href.startsWith("?")) {
            return base + href;
        }
        if (href.startsWith("/")) {
            // Finds the first slash after the scheme separator; with none the host has no path, so
            // href is appended to the whole base.
            int path = base.indexOf('/', base.indexOf("://") + 3);
            return (path < 0 ? base : base.substring(0, path)) + href;
        }
        // Keeps everything up to and including the last slash, dropping the page name.
        return base.substring(0, base.lastIndexOf('/') + 1) + href;
    }

    private HttpConnection open(String url, String method, Hashtable headers, byte[] body) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        c.setRequestMethod(method);
        if (host != null && host.length() > 0) {
            c.setRequestProperty("Host", host);
        }
        if (agent != null && agent.length() > 0) {
            c.setRequestProperty("User-Agent", agent);
        }
        if (userName != null && userName.length() > 0) {
            // Sent on every request through open, image loads included.
            c.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode((userName + ":" + password).getBytes()));
        }
        String cookie = cookieStore.getHeader();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (headers != null) {
            // Caller headers are set after the engine's own ones.
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                c.setRequestProperty(key, (String) headers.get(key));
            }
        }
        if (body != null) {
            // The length is set from the byte count before the body is written, while request
            // properties can still be set.
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
        }
        // All request properties are set above because reading a header field sends the request
        // and ends the connection's setup state.
        String value;
        // getHeaderField returns null past the last header, which ends the loop; each Set-Cookie
        // goes into cookieStore, so later requests, including this page's images, send it.
        for (int i = 0; (value = c.getHeaderField(i)) != null; i++) {
            if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) {
                cookieStore.add(value);
            }
        }
        return c;
    }

    private Page parse(String url, InputStream in) throws IOException, HtmlParseException {
        Page page = new Page();
        page.url = url;
        pageUrl = url;
        // The stack starts empty for each page, so nodes left open by the previous parse do not
        // carry over.
        nodes.removeAllElements();
        KXmlParser parser = new KXmlParser();
        try {
            // Relaxed mode lets kXML accept HTML that is not well-formed XML, such as unclosed
            // tags.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(in, null);
            // nbsp is not predefined in XML; this maps it to a plain space.
            parser.defineEntityReplacementText("nbsp", " ");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    startTag(page, parser);
                } else if (type == XmlPullParser.END_TAG) {
                    // End tag names are lowercased like start tags, so isOneOf matches "BR" and
                    // "br" alike.
                    endTag(page, parser.getName().toLowerCase());
                } else if (type == XmlPullParser.TEXT) {
                    HtmlNode node = getCurrentNode();
                    // Text inside script and style is dropped, as is text with no open node.
                    if (node != null && !"script".equals(node.getTagName()) && !"style".equals(node.getTagName())) {
                        node.addText(node, parser.getText());
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // XML errors are wrapped with the parser, so callers handle one exception type.
            throw new HtmlParseException(null, parser, e);
        }
        return page;
    }

    private void startTag(Page page, XmlPullParser tag) {
        String name = tag.getName().toLowerCase();
        HtmlNode current = getCurrentNode();
        // Block tags become boxes; script, style, meta and title are among them so their content
        // gets a node of its own and stays out of the surrounding text.
        if (isOneOf(name, "ul ol dl li dt dd p div form table tr h1 h2 h3 h4 h5 h6 hr body script style meta title")) {
            // List tags get HtmlListItem, every other block tag a plain HtmlBlockBox.
            HtmlBlockBox box = isOneOf(name, "ul ol dl li dt dd") ? new HtmlListItem() : new HtmlBlockBox();
            box.startTag(this, page, tag);
            // hr has no content and ends at once. meta has no end tag, and title reads its own.
            if ("hr".equals(name)) {
                box.arrange(page);
            } else if (!"meta".equals(name) && !"title".equals(name)) {
                nodes.addElement(box);
            }
            return;
        }
        // base is never pushed; its target is kept for forms on this page and any later one.
        if ("base".equals(name)) {
            defaultTarget = tag.getAttributeValue(null, "target");
            return;
        }
        // Widgets need a block: the current node if it is one, else the block stored as an inline
        // node's parent, which nested inline nodes share.
        HtmlBlockBox block = current == null ? null
            : current instanceof HtmlBlockBox ? (HtmlBlockBox) current : current.parent;
        if ("br".equals(name) || "img".equals(name) || "input".equals(name)) {
            if (block == null) {
                return;
            }
            if ("br".equals(name)) {
                // A line break advances the block by one line of the current node's font.
                block.advanceY(current.font.getHeight(), true);
            } else if ("img".equals(name)) {
                addImage(block, current, tag);
            } else {
                addInput(block, current, page.form, tag);
            }
            return;
        }
        // Every other tag, known or not, becomes an inline node that inherits the current style
        // and emphasis.
        InlineNode node = new InlineNode();
        node.tagName = name;
        if (current != null) {
            node.copyStyle(current);
            node.emphasis = current.emphasis;
            node.parent = block;
        }
        node.readCoreAttributes(tag);
        String href = tag.getAttributeValue(null, "href");
        if ("a".equals(name) && href != null) {
            // The link keeps href as its label while the command url is resolved against this
            // page.
            node.link = new MenuCommand(href, Command.ITEM, 1, resolve(href));
            node.handler = handler;
        } else if ("b".equals(name) && node.font != null) {
            // Each nested b raises emphasis, but the bold bit is OR-ed in, so a second b leaves
            // the font as it was.
            node.emphasis++;
            node.font = Font.getFont(node.font.getFace(), node.font.getStyle() | Font.STYLE_BOLD, node.font.getSize());
        }
        nodes.addElement(node);
    }

    private void endTag(Page page, String name) {
        // These tags are never pushed; the relaxed parser ends them late, or title already did.
        if (isOneOf(name, "hr meta title base br img input") || nodes.isEmpty()) {
            return;
        }
        // The innermost node is popped whatever the end tag's name, so a stray or mismatched end
        // tag closes whichever node is open.
        HtmlNode node = (HtmlNode) nodes.lastElement();
        nodes.removeElementAt(nodes.size() - 1);
        // Arranging on pop lays out each node once its content is complete.
        node.arrange(page);
    }

    private void addImage(HtmlBlockBox block, HtmlNode current, XmlPullParser tag) {
        String src = tag.getAttributeValue(null, "src");
        String alt = tag.getAttributeValue(null, "alt");
        Image image = null;
        if (src != null) {
            HttpConnection c = null;
            try {
                // Loaded synchronously during parsing through open, so the image request carries
                // the same cookies and authorization as the page.
                c = open(resolve(src), "GET", null, null);
                InputStream in = c.openInputStream();
                image = Image.createImage(in);
                in.close();
            } catch (Exception e) {
                Log.warn("Image failed: " + src, e);
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    // already closed
                }
            }
        }
        // A failed or missing image falls back to its alt text; with neither, nothing is added.
        if (image != null) {
            ImageElement element = new ImageElement(image, alt);
            current.applyStyle(element);
            block.addInline(current, element);
        } else if (alt != null) {
            block.addText(current, alt);
        }
    }

    /**
     * Text and password inputs and submit buttons join the form; hidden inputs join it without a
     * widget. Other inputs, and inputs outside a form, are left out.
     */
    private void addInput(HtmlBlockBox block, HtmlNode current, FormRequest form, XmlPullParser tag) {
        if (form == null) {
            return;
        }
        String type = tag.getAttributeValue(null, "type");
        // A missing type is a text field; the type compare ignores case.
        type = type == null ? "text" : type.toLowerCase();
        String name = tag.getAttributeValue(null, "name");
        String value = tag.getAttributeValue(null, "value");
        if ("hidden".equals(type)) {
            if (name != null) {
                // Hidden inputs have no widget, so a null field is stored with their value.
                form.add(name, null, value);
            }
            return;
        }
        InputHandler field;
        if ("submit".equals(type)) {
            field = new InputHandler((byte) 6);
            current.applyStyle(field);
            String label = value != null ? value : "Submit";
            field.setLabel(label);
            // The command carries the form and no url, so handleCommand in this class does not act
            // on it.
            field.setCommand(new MenuCommand(label, Command.OK, 1, null, form));
        } else if ("text".equals(type) || "password".equals(type)) {
            field = new InputHandler(TEXT_STYLE);
            current.applyStyle(field);
            field.text = value == null ? "" : value;
            String max = tag.getAttributeValue(null, "maxlength");
            if (max != null) {
                // A non-numeric maxlength throws NumberFormatException, which ends the parse and
                // reaches onFailure through request.
                field.maxSize = Integer.parseInt(max.trim());
            }
            field.constraints = "password".equals(type) ? TextField.PASSWORD : TextField.ANY;
            // Ten widths of 'm', capped at the block width: with 'm' 7 pixels wide and a 60-pixel
            // block the field asks for 60.
            field.reqWidth = Math.min(block.blockWidth, field.font.charWidth('m') * 10);
        } else {
            return;
        }
        field.setCommandListener(handler);
        if (name != null) {
            // Unnamed inputs are shown but not added to the form.
            form.add(name, field, value);
        }
        int[] size = field.getContentSize();
        // The requested size is pinned to the content size, so layout gives the field exactly that
        // room.
        field.setRequestedSize(size[0], size[1]);
        block.addInline(current, field);
    }

    private static boolean isOneOf(String name, String names) {
        // Spaces around both strings make only whole words match: "d" is not found in "dd", but
        // "p" is found in "dd p div".
        return (" " + names + " ").indexOf(" " + name + " ") >= 0;
    }
}
