/*
 * Full-screen canvas that paints a loading screen: a background fill, an optional icon and title
 * in a band above the vertical centre, and a "Loading..." caption starting at the centre. The
 * public fields for colours, icon and title are read on every paint, so a change shows on the next
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas {

    private Font loadingFont;
    private Font titleFont;
    public Image icon;

    public String title;

    public int backgroundColor;
    public int foregroundColor;

    public LoadingCanvas() {
        this.loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        this.icon = null;

        // setColor ignores the high byte, so -1 paints white, and the foreground 0 is black.
        this.backgroundColor = -1;
        this.foregroundColor = 0;
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, width, height);

        g.setColor(this.foregroundColor);

        String loadingText = "Loading...";
        int halfLoadingTextWidth = this.loadingFont.stringWidth(loadingText) / 2;
        int halfTitleWidth = 0;
        int iconWidth = 0;
        int iconHeight = 0;

        if (this.icon != null) {
            // With a title, the icon sits left of it, with a 4-pixel gap included in iconWidth.
            iconWidth = this.icon.getWidth() + 4;
            iconHeight = this.icon.getHeight();
        }

        if (this.title != null) {
            halfTitleWidth = this.titleFont.stringWidth(this.title)/2;
        } else if (this.icon != null) {
            iconWidth = this.icon.getWidth()/2;
        }

        int titleHeight = this.titleFont.getHeight();
        int bandHeight = titleHeight;

        // The band is as tall as the taller of the title font and the icon.
        if (titleHeight < iconHeight) {
            bandHeight = iconHeight;
        }

        if (this.icon != null) {
            // The icon's top sits bandHeight above the middle, and the title is centred in that
            // band. The loading text starts at the middle.
            g.drawImage(this.icon, (width / 2) - halfTitleWidth - iconWidth, (height / 2) - bandHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (this.title != null) {
            g.setFont(this.titleFont);
            // Example: height 200, bandHeight 30 and titleHeight 20 give y = 100 - 15 - 10 = 75,
            // which centres the title in the band from 70 to 100.
            g.drawString(this.title, width / 2 - halfTitleWidth, height / 2 - bandHeight/2 - titleHeight/2, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(this.loadingFont);
        g.drawString(loadingText, width / 2 - halfLoadingTextWidth, height / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
