/*
 * Animates a frozen image of the parent widget sliding to a target position. Callers poll update
 * until it returns false and call paint between polls. Each update moves the effect by a quarter
 * of the distance, at most once every 40 ms. After four moves, the next update snaps it to the end
 * point and ends it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnapshotSlideEffect extends AnimationEffect {

    private boolean active = true;
    private long lastTime;
    private int dx = 0;
    private int dy = 0;
    private int stepCount = 0;
    private int endX;
    private int endY;
    private Image snapshot = null;

    /**
     * Slides from (x, y) to (endX, endY) in four equal steps. Integer division can leave a remainder,
     * e.g. a distance of 10 gives steps of 2. finish() covers that by snapping to the end point.
     */
    public SnapshotSlideEffect(int x, int y, int endX, int endY, int w, int h) {
        this.endX = endX;
        this.endY = endY;
        dx = (endX - x) / 4;
        dy = (endY - y) / 4;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final boolean update() {
        long time = System.currentTimeMillis();
        // The fourth move still returns true; only the update after it finishes, so an effect runs
        // for at least five updates. Later updates call finish again, which leaves the same end
        // state.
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
        if (snapshot == null) {
            if (parent.laidOut) {
                // The snapshot keeps the parent's size and look at this moment; later changes to
                // the parent are not shown.
                snapshot = Image.createImage(parent.w, parent.h);
                parent.paint(snapshot.getGraphics());
            } else {
                return;
            }
        }
        g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isActive() {
        return active;
    }

    private void finish() {
        setPosition(endX, endY);
        active = false;
    }
}
