import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

public final class HtmlListItem extends HtmlBlockBox {

    private int indent = 10;
    private int itemNumber = 0;
    private Image bullet = null;
    private boolean filled = true;

    /**
     * Built once and cached. Its side is indent - 6, 4 px by default. An outline bullet fills its
     * background only when bgColor differs from the initial 0xFF000000.
     */
    private Image createBullet() {
        if (bullet == null) {
            bullet = Image.createImage(indent - 6, indent - 6);
            Graphics g = bullet.getGraphics();
            g.setColor(color);
            if (filled) {
                g.fillRect(0, 0, indent - 6, indent - 6);
            } else {
                if (bgColor != 0xFF000000) {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, indent - 6, indent - 6);
                }
                g.drawRect(0, 0, indent - 6, indent - 6);
            }
        }
        return bullet;
    }

    /**
     * A block-box parent is adopted directly. For any other node, that node's own block parent is
     * used instead.
     */
    private void inheritParent(HtmlNode parent) {
        if (parent != null) {
            super.copyStyle(parent);
            if (parent instanceof HtmlBlockBox) {
                super.parent = (HtmlBlockBox) parent;
            } else {
                super.parent = parent.parent;
            }
        }
    }

    /**
     * ul, ol and dl nest their element group inside the parent's. They are indented by indent
     * only inside another list item, and bullets alternate between filled and outline at each
     * level. Items (li, dt, dd) bump the parent's counter. Items whose parent isn't a list item
     * return early and are never styled.
     */
    public final void startTag(BrowserEngine engine, Page page, XmlPullParser tag) {
        String elementtype = tag.getName().toLowerCase();
        tagName = elementtype;
        HtmlNode parent = engine.getCurrentNode();
        inheritParent(parent);
        super.readCoreAttributes(tag);
        if ("ul".equals(elementtype) || "ol".equals(elementtype) || "dl".equals(elementtype)) {
            if (super.parent != null) {
                int dleft = 0;
                if (super.parent instanceof HtmlListItem) {
                    dleft = indent;
                    filled = !((HtmlListItem)super.parent).filled;
                }
                super.parent.elements.add(super.elements);
                super.parent.advanceY(super.parent.font.getHeight(), false);
                super.elements.x = super.parent.x + dleft;
                // Subtracting the parent's lineHeight moves back to the top of the line that advanceY
                // just opened.
                super.elements.y = super.parent.y - super.parent.lineHeight;
                super.blockWidth = super.parent.blockWidth - super.parent.x - dleft;
            }
        } else {
            // Items outside of a list are left alone
            if (super.parent == null || !(super.parent instanceof HtmlListItem)) {
                return;
            }
            // Item number
            ((HtmlListItem)super.parent).itemNumber++;
            itemNumber = ((HtmlListItem)super.parent).itemNumber;
            super.parent.advanceY(font.getHeight(), false);
            if ("li".equals(elementtype)) {
                filled = ((HtmlListItem)super.parent).filled;
                int dleft = indent;
                if ("ol".equals(super.parent.getTagName())) {
                    // The third item yields "3.". The marker's width is taken from indent, so the
                    // content starts right after the marker.
                    String s = itemNumber + ".";
                    dleft -= font.stringWidth(s);
                    super.parent.addText(this, s);
                } else {
                    Image bullet = createBullet();
                    dleft -= bullet.getWidth();
                    ImageElement marker = new ImageElement(bullet, indent, indent, font, "");
                    marker.flags = 33;
                    applyStyle(marker);
                    super.parent.addInline(this, marker);
                }
                super.parent.elements.add(super.elements);
                super.elements.x = super.parent.x + dleft;
                super.elements.y = super.parent.y - super.parent.lineHeight;
                super.blockWidth = super.parent.blockWidth - super.parent.x - dleft;
            } else if ("dt".equals(elementtype)) {
                super.parent.elements.add(super.elements);
                super.elements.x = super.parent.x;
                super.elements.y = super.parent.y - super.parent.lineHeight;
                super.blockWidth = super.parent.blockWidth - super.parent.x;
            } else if ("dd".equals(elementtype)) {
                // dd drops one extra line before indenting by indent, so it sits below its dt.
                super.parent.advanceY(super.parent.font.getHeight(), false);
                super.parent.elements.add(super.elements);
                super.elements.x = super.parent.x + indent;
                super.elements.y = super.parent.y - super.parent.lineHeight;
                super.blockWidth = super.parent.blockWidth - super.parent.x - indent;
            }
        }
        applyStyle(super.elements);
    }

    public final void addText(HtmlNode source, String text) {
        super.addText(source, text);
    }

    /**
     * Shifts the parent down by this item's height less the parent's lineHeight, and advances the
     * parent's x by this item's width.
     */
    public final void arrange(Page page) {
        int startY = super.y;
        if (super.parent != null) {
            super.parent.shiftY(startY - super.parent.lineHeight);
            super.parent.x += super.blockWidth;
        }
        super.elements.setRequestedSize(super.blockWidth, startY);
    }
}
