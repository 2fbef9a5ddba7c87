import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Provides a transition effect between two pages.
 * The pages are rendered into an off-screen buffer, which is then
 * drawn to the screen at a moving offset.
 */
public final class PageTransition extends AnimationEffect {
	
	/** 
	 * Modifier for a transition that shows the incoming page
	 * from a buffer of the page's size.
	 */
	public static final int FADE = 256;
	
	/**
	 * Modifier for drawing slider pages. Both pages are rendered
	 * side by side and slide across the screen.
	 */
	public static final int SLIDE = 512;
	
	/** Direction modifier: the buffer moves from right to left. */
	public static final int SLIDE_UP = 1;
	/** Direction modifier: the buffer moves from left to right. */
	public static final int SLIDE_DOWN = 2;
	
	/** Number of frames this effect has been shown so far. */
	private int frameCount = 0;
	
	/** The previously displayed page. */
	private Widget fromPage;
	/** The new page. */
	private Widget toPage;
	
	/** Effect type (high byte) and direction (low byte) of this transition. */
	private int effectFlags;
	/** Position at which the buffer image is drawn to the screen. */
	private int offsetX, offsetY;
	/** The last time in ms returned by <code>System.currentTimeMillis()</code>. */
	private long lastFrameTime;
	/** When true, the buffer image needs to be re-drawn. */
	private boolean needsRender = false;
	/** Off-screen image the pages are rendered into. */
	private static Image buffer = null;
	/** Determines how much the image is moved per call of <code>update()</code>. */
	private int stepSize;
	
	
	/** 
	 * Paints this effect one frame at a time.
	 */
	public final void paint (Graphics g) {
		// High byte selects FADE or SLIDE; low byte holds the direction. For example,
		// SLIDE|SLIDE_UP is 513, giving 512 and 1.
		int effect = effectFlags & 0xFF00;
		int subeffect = effectFlags & 0xFF;
		Graphics screenG = g;

		if ( buffer == null ) { return; }
		
		// Both pages are rendered into the buffer once, on the first paint. Later frames only
		// redraw the buffer at the new offset.
		if (needsRender) {
			needsRender = false;
			g = buffer.getGraphics();
			
			switch (effect) {
				case FADE:
					toPage.paint(g);
				break;
				
				case SLIDE:
					if (subeffect == SLIDE_UP) {
						fromPage.paint(g);
						
						// Draw toPage directly to the right of the current page
						g.translate(w - g.getTranslateX(), -g.getTranslateY());
						// The translate above sets the absolute origin to (width, 0), so this clip
						// covers the buffer's right half.
						g.setClip(0,0,w,h);
						toPage.paint(g);
					} else if (subeffect == SLIDE_DOWN) {
						// Draw toPage in the left half of the buffer
						toPage.paint(g);
						
						// Draw fromPage to the right of toPage
						g.translate(w - g.getTranslateX(), -g.getTranslateY());
						g.setClip(0,0,w,h);
						fromPage.paint(g);
					}
				break;
			}
		}
		
		switch (effect) {
			case FADE:
				screenG.drawImage(buffer, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
			break;
			
			case SLIDE:
				if (subeffect == SLIDE_DOWN) {
					screenG.drawImage(buffer, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
				}
				else {
					// Shifting by width means the start value offsetX == width draws fromPage at x
					// 0.
					screenG.drawImage(buffer, offsetX - w, offsetY, Graphics.TOP|Graphics.LEFT);
				}
			break;
		}
	}
	
	/**
	 * Determines whether this effect is still running.
	 * @return <code>true</code> if the effect is still active. 
	 */
	public final boolean isActive() {
		// Active for the first three frames.
		if (frameCount < 3) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates a new effect for the transition from the Widget <code>from</code> to the Widget <code>to</code>.
	 * @param from Old contents of the display.
	 * @param to new contents of the display.
	 * @param effect effect type combined with a direction modifier.
	 */
	public PageTransition ( Widget from, Widget to, int effect) {
		super(to);
		effectFlags = effect;
		
		x = from.x;
		y = from.y;
		setWidth(from.w);
		setHeight(from.h);
		
		fromPage = from;
		toPage = to;
		
		int t = effect & 0xFF00;
		if (buffer == null ||
				(buffer != null && (buffer.getWidth() != (t == SLIDE ? w*2 : w) || buffer.getHeight() != h)) )
		{
			if ( t == FADE ) {
				buffer = Image.createImage(w, h);
			} else
			if ( t == SLIDE ) {
				// Sliding needs both pages side by side, so the buffer is twice the page width.
				buffer = Image.createImage(w*2, h);
			}
		}
		
		// Three steps cover the whole width. For example, width 240 gives steps of 80, moving
		// offsetX from 240 to 0 over the three active frames. If width is not a multiple of 3, the
		// remainder is left over; width 241 ends at offsetX 1.
		stepSize = w / 3;
		
		effect &= 0xFF;
		if (effect == SLIDE_UP) {
			offsetX = w;
		} else if ( effect == SLIDE_DOWN ) {
			offsetX = -w;
		}
		offsetY = 0;
		
		Graphics g = buffer.getGraphics();
		// Resets the origin to (0, 0) and the clip to the full buffer, so the first render starts
		// at the left edge.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		needsRender = true;
		
		// Initialize timer
		lastFrameTime = System.currentTimeMillis();
	}
	
	/** 
	 * Updates the state of this effect (continuing animation).
	 * @return <code>true</code> when the display should be updated,
	 * <code>false</code> when the state hasn't changed since the last update.
	 *   (A new frame is computed at most every 40ms.)
	 */
	public final boolean update() {
		// Limit frame rate to avoid excessive computation.
		// When not enough time between two frames has elapsed, just pause and continue the current effect.
		long currentTime = 0;
		// At most one step every 40 ms, about 25 frames per second.
		if ( (currentTime = System.currentTimeMillis()) - lastFrameTime < 40 ) { return false; }
		lastFrameTime = currentTime;
		
		frameCount++;
		
		// Update offset values, if necessary
		switch ( effectFlags & 0xFF ) {
		case SLIDE_UP:
			offsetX -= stepSize;
		break;
		
		case SLIDE_DOWN:
			offsetX += stepSize;
		break;
		}
		
		return true;
	}
}
