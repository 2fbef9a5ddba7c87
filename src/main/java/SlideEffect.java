/*
 * Animates a Cursor from a start point to a target point in at most three steps, with each step at
 * least 40 ms apart, and paints by delegating to the cursor. The constructor moves the cursor to
 * the start and splits the distance into per-step offsets. The caller then calls update
 * repeatedly, and each call advances at most one step. finish places the cursor exactly on the
 * target and marks all steps done, so isActive turns false.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideEffect extends AnimationEffect 
{
    public final void paint(Graphics graphics)
    {
        parent.paint(graphics);
    }

    public final boolean isActive()
    {
        if (stepCount < 3)
        {
            return true;
        }
        return false;
    }

    public SlideEffect(Cursor target, int x, int y, int targetX, int targetY)
    {
        super(target);
        stepCount = 0;
        stepX = 0;
        stepY = 0;
        this.targetX = targetX;
        this.targetY = targetY;
        target.moveTo(x, y);
        int deltaX = targetX - x;
        int deltaY = targetY - y;
        // The slide covers the distance in three steps
        stepX = deltaX / 3;
        stepY = deltaY / 3;
        w = target.w;
        h = target.h;
        this.x = target.x;
        this.y = target.y;
        lastTime = System.currentTimeMillis();
    }

    public final boolean update()
    {
        long currentTime;
        
        // Only one step is taken per call, however much time has passed since the last one.
        if ((currentTime = System.currentTimeMillis()) - lastTime >= 40)
        {
            Cursor cursor;
            int prevX = (cursor = (Cursor)parent).getX();
            int prevY = cursor.getY();
            
            lastTime = currentTime;
            stepCount++;
            
            cursor.moveTo(prevX + stepX, prevY + stepY);
            // Positions are read back after the move, so the comparison below sees where the
            // cursor actually ended up.
            int newX = cursor.getX();
            int newY = cursor.getY();
            
            // The third step ends on the target, whatever remainder the division left
            if (stepCount >= 3)
            {
                finish();
                return true;
            }
            // Snap to the target once the cursor stops moving
            if (newX == prevX && newY == prevY)
            {
                finish();
                return false;
            }
            return true;
        }
        return false;
    }

    private int stepCount;
    private int stepX;
    private int stepY;
    private int targetX;
    private int targetY;
    private long lastTime;

    private void finish() 
    {
        // Forcing the count to 3 makes isActive return false from now on.
        stepCount = 3;
        ((Cursor)parent).moveTo(targetX, targetY);
    }
}
