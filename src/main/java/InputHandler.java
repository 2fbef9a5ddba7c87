/*
 * Draws a bordered form control sized from its font. FIRE or a pointer release either sends a
 * command to the handler (buttons) or opens a TextInputScreen to edit the text (fields).
 * FormRequest reads style and text when the form is sent, so text must hold the current value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A form control: style 5 is a push button, style 6 a form submit button, and any other style a
 * text field, which is edited in a TextInputScreen.
 */
public class InputHandler extends Widget {

    public byte style;
    /** Preferred width; -1 sizes the control to its caption. */
    public int reqWidth = -1;
    /** The field's value, its maximum length and its TextField constraints. */
    public String text = "";
    public int maxSize = 256;
    public int constraints;

    private String caption;

    public InputHandler(byte style) {
        this.style = style;
        font = CanvasScreen.getResources().getFont("font");
    }

    public void setLabel(String s) {
        caption = s;
    }

    public void setText(String s) {
        text = s;
        invalidate();
    }

    private boolean isButton() {
        return style == 5 || style == 6;
    }

    private String shown() {
        return isButton() ? caption : text;
    }

    public int[] getContentSize() {
        String s = shown();
        int width = reqWidth;
        if (width < 0) {
            // The width is the caption or text width plus 4 pixels of padding, so a 30-pixel
            // caption gives 34; the height is the font height plus 4.
            width = ((s != null) ? font.stringWidth(s) : 0) + 4;
        }
        return new int[]{width, font.getHeight() + 4};
    }

    /**
     * FIRE presses a button or opens a text field for editing; other keys go to the listener.
     */
    public void fireEvent(int keyCode) {
        if (CanvasScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE) {
            activate();
        } else {
            super.fireEvent(keyCode);
        }
    }

    public void onPointerReleased(int x, int y) {
        // A release anywhere on the control activates it; the coordinates are not used.
        activate();
    }

    private void activate() {
        if (!isButton()) {
            CanvasScreen.getInstance().display.setCurrent(new TextInputScreen(this));
        } else if (command != null && handler != null) {
            handler.onCommand(command, this);
        }
    }

    /**
     * Draws the caption, or the field's value, centred when flags has bit 1; focused controls
     * swap their colours.
     */
    public void paint(Graphics g) {
        int bg = focused ? fgColor : bgColor;
        // 0xff000000 marks an unset colour: no background is filled, and for the focused text
        // colour the theme's bg.color stands in.
        if (bg != 0xff000000) {
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
        }
        int fg = bgColor;
        if (fg == 0xff000000) {
            fg = CanvasScreen.getResources().getColor("bg.color");
        }
        g.setColor(focused ? fg : fgColor);
        g.drawRect(0, 0, w - 1, h - 1);
        String s = shown();
        if (s != null) {
            g.setFont(font);
            // Unless centred, the text starts 2 pixels in, matching the padding added in
            // getContentSize.
            int tx = ((flags & 1) == 1) ? (w - font.stringWidth(s)) / 2 : 2;
            g.drawString(s, tx, (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
