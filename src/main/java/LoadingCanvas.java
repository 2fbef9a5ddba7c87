import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen that shows an optional icon and title above a centred "Loading..." line.
 */
public final class LoadingCanvas extends Canvas {

    private Font loadingFont;
    private Font titleFont;
    public Image icon;

    public String title;

    public int backgroundColor;
    public int foregroundColor;

    public LoadingCanvas() {
        this.loadingFont = Font.getFont(0, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        this.icon = null;

        // setColor ignores the high byte, so -1 paints white and 0 paints black.
        this.backgroundColor = -1;
        this.foregroundColor = 0;
    }

    public final void paint(Graphics g) {
        int x = getWidth();
        int y = getHeight();

        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, x, y);

        g.setColor(this.foregroundColor);

        String pleaseWait = "Loading...";
        int pleaseWaitWidth = this.loadingFont.stringWidth(pleaseWait) / 2;
        int titleWidth = 0;
        int iconWidth = 0;
        int iconHeight = 0;

        if (this.icon != null) {
            iconWidth = this.icon.getWidth() + 4;
            iconHeight = this.icon.getHeight();
        }

        // Icon and title are centred as a pair, with the icon 4 pixels left of the title. Without
        // a title the icon alone is centred.
        if (this.title != null) {
            titleWidth = this.titleFont.stringWidth(this.title)/2;
        } else if (this.icon != null) {
            iconWidth = this.icon.getWidth()/2;
        }

        int titleHeight = this.titleFont.getHeight();
        int imageHeight = titleHeight;

        if (titleHeight < iconHeight) {
            imageHeight = iconHeight;
        }

        if (this.icon != null) {
            // The icon's top sits imageHeight above the middle, and the title is centred in that
            // band. The loading text starts at the middle.
            g.drawImage(this.icon, (x / 2) - titleWidth - iconWidth, (y / 2) - imageHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (this.title != null) {
            g.setFont(this.titleFont);
            g.drawString(this.title, x / 2 - titleWidth, y / 2 - imageHeight/2 - titleHeight/2, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(this.loadingFont);
        g.drawString(pleaseWait, x / 2 - pleaseWaitWidth, y / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
