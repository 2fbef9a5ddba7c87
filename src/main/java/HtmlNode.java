/*
 * Base of parsed HTML elements, holding the style an element inherits (font, colors, alignment,
 * link and handler), a layout cursor (x, y, lineHeight) and the enclosing block box. Subclasses
 * handle startTag, addText and arrange, while the shared helpers read core, alignment and color
 * attributes, copy style from a parent node with copyStyle and push the result onto a Widget with
 * applyStyle.
 */
import javax.microedition.lcdui.Font;

import org.xmlpull.v1.XmlPullParser;

public abstract class HtmlNode {

    public Font font;
    public int color = 0x000000;
    /**
     * HtmlListItem compares bgColor against this initial value to decide whether an outline bullet
     * gets its background filled.
     */
    public int bgColor = 0xFF000000;
    public int align;
    public MenuCommand link;
    public CommandHandler handler;
    public String elementId;
    public String language;
    public int x;
    public int y;
    public int lineHeight = 0;
    public HtmlBlockBox parent;
    public String tagName = "";
    public int emphasis = 0;

    public String getTagName() {
        return tagName;
    }

    public abstract void startTag(BrowserEngine engine, Page page, XmlPullParser tag);

    public abstract void addText(HtmlNode source, String text);

    public abstract void arrange(Page page);

    /**
     * id and lang overwrite the node's values only when the attribute is present, so a language
     * inherited through copyStyle stays otherwise; the style attribute is handed to
     * StyleParser.applyStyle with this node.
     */
    public final void readCoreAttributes(XmlPullParser tag) {
        // id
        String id = tag.getAttributeValue(null, "id");
        if (id != null) {
            elementId = id;
        }
        // class
        String cls = tag.getAttributeValue(null, "class");
        // title
        String title = tag.getAttributeValue(null, "title");
        // style
        String style = tag.getAttributeValue(null, "style");
        if (style != null) {
            StyleParser.applyStyle(this, style);
        }
        // lang
        String lang = tag.getAttributeValue(null, "lang");
        if (lang != null) {
            language = lang;
        }
    }

    /**
     * Opens a new line only when something sits on the current one (x != 0) or force is set. The
     * delta is kept in lineHeight so children can return to the line's top. Example: y 20 with delta 12
     * gives y 32 and lineHeight 12, and a child placed at y - lineHeight lands at 20.
     */
    public final void advanceY(int newLineDelta, boolean force) {
        if (force || x != 0) {
            x = 0;
            y += newLineDelta;
            lineHeight = newLineDelta;
        }
    }

    public final void shiftY(int dy) {
        y += dy;
    }

    /**
     * Reads implicit CSS alignment attributes.
     *
     * @param tag
     */
    public final void readAlignment(XmlPullParser tag) {
        // align="left/right/center/justify/none"
        String align = tag.getAttributeValue(null, "align");
        if (align != null) {
            // Alignment is OR-ed in, so horizontal and vertical bits combine and bits already set
            // are kept.
            this.align |= StyleParser.parseAlign(align);
        }
        // valign="top/middle/bottom/baseline"
        String valign = tag.getAttributeValue(null, "valign");
        if (valign != null) {
            this.align |= StyleParser.parseValign(valign);
        }
    }

    /**
     * Reads implicit CSS color attributes.
     *
     * @param tag
     */
    public final void readColors(XmlPullParser tag) {
        // bgcolor
        String bgcolor = tag.getAttributeValue(null, "bgcolor");
        if (bgcolor != null) {
            String val = bgcolor.toLowerCase();
            // Colors are looked up by lowercased name in StyleParser.colors; a name missing from
            // that table leaves the current color unchanged.
            Integer i = (Integer) StyleParser.colors.get(val);
            if (i != null) {
                this.bgColor = i;
            }
        }
        // text
        String text = tag.getAttributeValue(null, "text");
        if (text != null) {
            String val = text.toLowerCase();
            Integer i = (Integer) StyleParser.colors.get(val);
            if (i != null) {
                this.color = i;
            }
        }
    }

    /**
     * Copies font and colors onto the widget, ORs the alignment bits into its flags and sets bold
     * when emphasis is positive; bold is never cleared here. A link installs the command and its
     * handler together.
     */
    public final void applyStyle(Widget widget) {
        widget.font = font;
        widget.fgColor = color;
        widget.bgColor = bgColor;
        widget.flags |= align;
        if (emphasis > 0) {
            widget.bold = true;
        }
        if (link != null) {
            widget.setCommand(link);
            widget.setCommandListener(handler);
        }
    }

    /**
     * bgColor, emphasis, tagName and position are not copied, so each node keeps its own.
     */
    public final void copyStyle(HtmlNode node) {
        this.font = node.font;
        this.color = node.color;
        this.align = node.align;
        this.language = node.language;
        this.link = node.link;
        this.handler = node.handler;
    }
}
