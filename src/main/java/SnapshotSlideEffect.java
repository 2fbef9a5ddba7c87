import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnapshotSlideEffect extends AnimationEffect {

    private boolean active = true;
    private long lastTime;
    private int dx = 0;
    private int dy = 0;
    private int stepCount = 0;
    private int ex;
    private int ey;
    private Image pic = null;

    /**
     * Slides from (x, y) to (ex, ey) in four equal steps. Integer division can leave a remainder,
     * e.g. a distance of 10 gives steps of 2. finish() covers that by snapping to the end point.
     */
    public SnapshotSlideEffect(int x, int y, int ex, int ey, int w, int h) {
        this.ex = ex;
        this.ey = ey;
        dx = (ex - x) / 4;
        dy = (ey - y) / 4;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final boolean update() {
        long time = System.currentTimeMillis();
        if (stepCount >= 4) {
            finish();
        } else {
            // Moves at most one step every 40 ms. lastTime begins at 0, so the first update steps at
            // once.
            if (time - lastTime >= 40) {
                lastTime = time;
                translate(dx, dy);
                stepCount++;
            }
        }
        return active;
    }

    public final void paint(Graphics g) {
        // The parent is painted into an offscreen image only once, and only once the parent is
        // laid out. Until then nothing is drawn.
        if (pic == null) {
            if (parent.laidOut) {
                pic = Image.createImage(parent.w, parent.h);
                parent.paint(pic.getGraphics());
            } else {
                return;
            }
        }
        g.drawImage(pic, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isActive() {
        return active;
    }

    private void finish() {
        setPosition(ex, ey);
        active = false;
    }
}
