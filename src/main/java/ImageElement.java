/*
 * Wraps an Image as a widget whose requested size defaults to the image's own size, and draws the
 * image aligned inside the box that layout gives it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An inline image: icons, list bullets and horizontal rules.
 */
public class ImageElement extends Widget {

    private Image img;
    private int reqW;
    private int reqH;

    public ImageElement(Image img, String alt) {
        this(img, img.getWidth(), img.getHeight(), null, alt);
    }

    public ImageElement(Image img, int w, int h, Font f, String alt) {
        this.img = img;
        reqW = w;
        reqH = h;
        font = f;
    }

    public void invalidate() {
        // The stored size is requested again on every invalidate, before the base class
        // recomputes.
        setRequestedSize(reqW, reqH);
        super.invalidate();
    }

    /**
     * Places the image by flags: 1 centre, 2 right, else left; 32 middle, 16 bottom, else top.
     */
    public void paint(Graphics g) {
        int ix = 0;
        int iy = 0;
        if ((flags & 1) == 1) {
            // Centring truncates: a box 50 wide and an image 21 wide give ix 14. An image wider
            // than the box gets a negative offset and starts left of the box.
            ix = (w - img.getWidth()) / 2;
        } else if ((flags & 2) == 2) {
            ix = w - img.getWidth();
        }
        if ((flags & 32) == 32) {
            iy = (h - img.getHeight()) / 2;
        } else if ((flags & 16) == 16) {
            iy = h - img.getHeight();
        }
        g.drawImage(img, ix, iy, Graphics.TOP | Graphics.LEFT);
    }
}
