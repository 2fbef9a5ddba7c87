import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * Phần tử khối HTML: đoạn văn, div, biểu mẫu, bảng, dòng, tiêu đề, đường kẻ ngang và body.
 */
public class HtmlBlockBox extends HtmlNode {

    /** Các phần tử HTML con được gom nhóm. */
    public ComponentContainer elements = new ComponentContainer();

    /** Chiều rộng khối tính theo pixel. */
    public int blockWidth;

    /**
     * The default font comes from the "font" setting, so every block starts with it until
     * copyStyle or a heading replaces it.
     */
    public HtmlBlockBox() {
        // Gán font mặc định
        font = CanvasScreen.getResources().getFont("font");
    }

    /**
     * Gắn khối hiện tại vào khối cha và xác định vị trí bắt đầu.
     *
     * @param parent phần tử nút cha
     * @param newline xuống dòng ở khối cha trước khi bắt đầu
     */
    public final void enterBlock(HtmlNode parent, boolean newline) {
        // A null parent leaves this block unattached; only the body tag is expected to start
        // without one.
        if (parent != null) {
            // Sao chép kiểu từ nút cha
            copyStyle(parent);

            // Inline nodes cannot hold blocks, so a non-block parent hands over its own enclosing
            // block.
            if (parent instanceof HtmlBlockBox) {
                this.parent = (HtmlBlockBox) parent;
            } else {
                this.parent = parent.parent;
            }
        }
        if (this.parent != null) {
            // Tham chiếu đến container cha
            this.parent.elements.add(this.elements);

            // Xuống dòng
            if (newline) {
                this.parent.advanceY(this.parent.font.getHeight(), false);
            }

            // Xác định thông số
            this.elements.x = this.parent.x;
            this.elements.y = this.parent.y - this.parent.lineHeight;
            this.blockWidth = this.parent.blockWidth - this.parent.x;
        }
    }

    /** {@inheritDoc} */
    public void startTag(BrowserEngine engine, Page page, XmlPullParser tag) {
        String tagName = tag.getName().toLowerCase();
        this.tagName = tagName;
        HtmlNode p = engine.getCurrentNode();

        // Bắt đầu đọc phần tử
        // Đoạn văn
        if ("p".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            if (this.parent != null) {
                this.parent.advanceY(this.parent.font.getHeight(), true);
            }
        // Khối độc lập
        } else if ("div".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            // Đọc chế độ canh lề
            this.readAlignment(tag);
        // Biểu mẫu
        } else if ("form".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            this.advanceY(this.font.getHeight(), false);

            String action = tag.getAttributeValue(null, "action");
            String method = tag.getAttributeValue(null, "method");
            String enctype = tag.getAttributeValue(null, "enctype");
            // A missing method, or "get" in any case, gives GET; every other value becomes POST.
            method = (method != null && !method.toLowerCase().equals("get"))
                ? "POST" : "GET";
            FormRequest form = new FormRequest(engine, action, method, enctype);
            // An engine-wide default target replaces any target the form already has.
            if (engine.defaultTarget != null) {
                form.target = engine.defaultTarget;
            }
            // Inputs read until this form's end tag attach to page.form; arrange clears it again.
            page.form = form;
        // Bảng
        } else if ("table".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            // Đọc chế độ canh lề
            this.readAlignment(tag);
            this.advanceY(this.font.getHeight(), false);
        // Dòng
        } else if ("tr".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            this.readAlignment(tag);
            this.advanceY(this.font.getHeight(), true);
        // Tiêu đề
        } else if ("h1".equals(tagName)) {
            this.startStyledBlock(p, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE));
        } else if ("h2".equals(tagName)) {
            this.startStyledBlock(p, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
        } else if ("h3".equals(tagName)) {
            this.startStyledBlock(p, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        } else if ("h4".equals(tagName)) {
            this.startStyledBlock(p, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL));
        } else if ("h5".equals(tagName) || "h6".equals(tagName)) {
            this.startStyledBlock(p, tag, Font.getFont(this.font.getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // Đường kẻ ngang
        } else if ("hr".equals(tagName)) {
            this.enterBlock(p, true);
            this.readCoreAttributes(tag);
            if (this.parent != null) {
                this.parent.advanceY(this.parent.font.getHeight(), false);
            }
            this.advanceY(this.font.getHeight() / 2, true);
        // Thẻ gốc của nội dung
        } else if ("body".equals(tagName)) {
            // Body never enters a parent block; its container becomes the page root, and it
            // returns before the shared style code at the end.
            this.readCoreAttributes(tag);
            this.readColors(tag);

            // Độ rộng khối
            this.blockWidth = engine.getBodyWidth();
            this.advanceY(this.font.getHeight(), false);

            // Xác nhận đó là phần tử gốc
            this.applyStyle(this.elements);
            this.elements.label = this.elementId;
            page.root = this.elements;
            return;
        // Bỏ qua
        } else if ("script".equals(tagName) || "style".equals(tagName)) {
            Log.debug("<" + tagName + ">");
            Log.debug(".....Skipped.....");
            Log.debug("</" + tagName + ">");
            return;
        // Các loại thẻ meta
        } else if ("meta".equals(tagName)) {
            page.readMeta(tag);
            return;
        // Tiêu đề trang
        } else if ("title".equals(tagName)) {
            // A failed title read is only logged, and page.title keeps its previous value.
            try {
                // Đọc nội dung thẻ title nếu có
                if (tag.next() == XmlPullParser.TEXT) {
                    page.title = tag.getText().trim();
                    tag.next();
                }
            } catch (Exception ex) {
                Log.warn("Failed to parse page title.", ex);
            }
            return;
        }
        // Applied only for block tags and unknown tags.
        this.applyStyle(this.elements);
        this.elements.label = this.elementId;
    }

    /** {@inheritDoc} */
    public void arrange(Page page) {
        // Sắp xếp các thành phần của phần tử
        String tagName = this.getTagName();

        // Đoạn văn
        if ("p".equals(tagName)) {
            int h = this.y;
            if (this.parent != null) {
                // The parent's current line is replaced by this block's full height, measured from
                // the top of that line.
                this.parent.shiftY(h - this.parent.lineHeight);
                this.parent.advanceY(this.parent.font.getHeight(), true);
            }
            this.elements.setRequestedSize(blockWidth, h);
        // Hiệu ứng tiêu đề
        } else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName)
            || "h4".equals(tagName) || "h5".equals(tagName) || "h6".equals(tagName)) {

            this.advanceY(this.font.getHeight(), true);
            if (this.parent != null) {
                this.parent.shiftY(this.y - this.parent.lineHeight);
                this.parent.x += this.blockWidth;
            }
            this.elements.setRequestedSize(blockWidth, this.y);
        // Khối độc lập
        } else if ("div".equals(tagName)) {
            int h = this.y;
            if (this.parent != null) {
                int g = this.lineHeight;
                // When the block ends on an empty line, that trailing line height is left out of
                // the reported height.
                if (this.x == 0 && g > 0) {
                    h -= g;
                }
                this.parent.shiftY(h - this.parent.lineHeight);
                this.parent.x += this.blockWidth;
            }
            this.elements.setRequestedSize(blockWidth, h);
        // Bảng, dòng
        } else if ("table".equals(tagName) || "tr".equals(tagName)) {
            if (this.parent != null) {
                this.parent.shiftY(this.y - this.parent.lineHeight);
                this.parent.x += this.blockWidth;
            }
            this.elements.setRequestedSize(blockWidth, this.y);
        // Biểu mẫu
        } else if ("form".equals(tagName)) {
            int h = this.y;
            if (this.parent != null) {
                this.parent.shiftY(h - this.parent.lineHeight);
                this.parent.x += this.blockWidth;
            }
            this.elements.setRequestedSize(blockWidth, h);
            // Fields after this end tag no longer belong to the form.
            page.form = null;
        // Đường kẻ ngang
        } else if ("hr".equals(tagName)) {
            // Rules 3 pixels wide or narrower draw nothing and leave the parent untouched.
            if (blockWidth > 3) {
                // Tạo ảnh đường kẻ ngang
                Image hri = Image.createImage(blockWidth, 2);
                Graphics g = hri.getGraphics();
                g.setColor(this.color);
                g.drawLine(0, 0, blockWidth - 2, 0);
                // Thêm ảnh
                ImageElement hr = new ImageElement(hri, blockWidth, 2, this.font, "");
                this.applyStyle(hr);
                this.addInline(this, hr);
                this.advanceY(2, true);
                // Cập nhật khối cha
                int h = this.y;
                if (this.parent != null) {
                    this.parent.shiftY(h - this.parent.lineHeight);
                    this.parent.x += this.blockWidth;
                }
                this.elements.setRequestedSize(blockWidth, h);
            }
        // Thẻ gốc của nội dung
        } else if ("body".equals(tagName)) {
            this.elements.setRequestedSize(blockWidth, this.y);
        }
    }

    /**
     * Tạo đoạn có định dạng.
     * @param p nút cha
     * @param tag thông tin phần tử
     * @param font kiểu chữ
     */
    private void startStyledBlock(HtmlNode p, XmlPullParser tag, Font font) {
        this.enterBlock(p, true);
        this.readCoreAttributes(tag);
        this.readAlignment(tag);
        this.font = font;
        this.advanceY(this.font.getHeight(), false);
        this.advanceY(this.font.getHeight(), true);
    }

    /**
     * Thêm nội dung văn bản đơn vào khối chứa hiện tại.
     * 
     * @param source nút nguồn
     * @param text   chuỗi văn bản
     */
    public void addText(HtmlNode source, String text) {
        // Loại bỏ khoảng trắng nếu cần
        if (this.x == 0 || (!this.getTagName().equals("p") && !this.getTagName().equals("tr"))) {
            text = TextUtil.collapseWhitespace(text);
        }
        // Text that collapses to nothing, or splits into no lines, adds no element.
        if (text.length() == 0) {
            return;
        }
        // Tạo phần tử TextElement
        TextElement element = new TextElement(text, blockWidth, x);
        source.applyStyle(element);

        // Chia dòng
        int nLines;
        element.invalidate();
        if ((nLines = element.lines.size()) == 0) {
            return;
        }

        // Đặt phần tử vào dòng hiện tại
        int fh = source.font.getHeight();
        // Raises the current line to at least the source font height before the text is placed at
        // its top.
        this.growLine(fh);
        element.x = 0;
        element.y = this.y - fh;

        int lastLineWidth = element.getLastLineWidth();
        int totalHeight = element.getContentHeight();
        this.elements.add(element);

        // Cập nhật vị trí dòng
        if (nLines == 1) {
            this.x += lastLineWidth;
        } else {
            // Đỉnh = gốc + độ cao tổng - độ cao dòng cuối cùng
            this.y += totalHeight - element.getLastLineHeight();
            this.lineHeight = element.getLastLineHeight();
            this.x = lastLineWidth;
        }
        element.label = source.elementId;
    }

    /**
     * Thêm thành phần vào cuối dòng hiện tại.
     * 
     * @param source  nút nguồn
     * @param element thành phần
     */
    public final void addInline(HtmlNode source, Widget element) {

        // Tính kích cỡ
        int[] dim;
        element.invalidate();
        int width = (dim = element.getRequestedSize())[0],
            height = dim[1];

        // Xuống dòng nếu không đủ chỗ
        if (this.x > 0
            && this.x + width > this.blockWidth) {
            this.advanceY(source.font.getHeight(), false);
        }

        // Thêm tăng độ rộng để thành phần lắp vừa
        if (width > this.blockWidth) {
            this.widen(width - this.blockWidth);
        }

        // Đặt thành phần vào dòng
        this.growLine(height);
        element.x = this.x;
        element.y = this.y - height;
        this.elements.add(element);
        this.x += width;

        element.label = source.elementId;
    }

    /**
     * Thêm chiều rộng khối chứa, phản chiếu xuống khối cha
     *
     * @param change số điểm ảnh thay đổi
     */
    private void widen(int change) {
        // Each level first uses up the space before its own cursor, and only the remainder widens
        // it. For example, change 30 with cursors 0 and 10 widens this block by 30 and its parent
        // by 20. The walk stops once nothing remains.
        HtmlBlockBox node = this;
        while (node != null && change > 0) {
            change -= node.x;

            if (change > 0) {
                node.blockWidth += change;
                node = node.parent;
            }
        }
    }

    /**
     * Tăng độ cao dòng hiện tại, dời các phần tử nằm trên dòng xuống theo.
     * 
     * @param height độ cao dòng mới
     */
    private void growLine(int height) {

        int y = this.y,
            oldHeight = this.lineHeight;
        // Lines only grow; a smaller height changes nothing.
        if (height > oldHeight) {
            int dh = height - oldHeight;
            Widget widget; int index = this.elements.size() - 1;
            // Walks back from the newest element and stops at the first one whose bottom is not on
            // the current line. Only elements sitting on this line are adjusted.
            while (index >= 0) {
                if ((widget = this.elements.getChild(index)).y + widget.getContentHeight() != y) {
                    break;
                }

                // Văn bản: tăng độ cao yêu cầu
                if (widget instanceof TextElement) {
                    TextElement text;
                    (text = (TextElement) widget).extra += dh;
                    int[] dim;
                    // With no requested size yet, the content size is used as the base.
                    if ((dim = text.getRequestedSize()) == null) {
                        dim = text.getContentSize();
                    }
                    text.setRequestedSize(dim[0], dim[1] + dh);
                    text.invalidate();
                // Phần tử khác: dời xuống
                } else {
                    widget.y += dh;
                }
                index--;
            }
            // The line bottom moves down by the same amount. For example, height 12 raised to 16
            // adds 4 to y.
            this.y = y + dh;
            this.lineHeight = height;
        }
    }

}
