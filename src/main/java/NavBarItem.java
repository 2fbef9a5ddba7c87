/*
 * Draws a navigation bar caption centred vertically in its box, in plain colours before the first
 * update and inverted after it. update counts presses and makes the item inactive from the third
 * press on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NavBarItem extends AnimationEffect {

	private int pressCount = 0;
	private String caption;
	private boolean active = true;
	private ResourceBundle resources;
	private Font captionFont;

	public final boolean isActive() {
		 return active;
	 }

	 public final void paint( final Graphics graphics)
	 {
	 		int ydraw = captionFont.getHeight();
	 		// Centres the text: with h 20 and a 12-pixel font, ydraw is 10 - 6 = 4.
	 		ydraw = h/2 - ydraw / 2;
				if( pressCount == 0 ) {
				// A bgColor of 0xff000000 skips the fill and leaves the background as drawn.
				if(  bgColor != 0xff000000 ) {
				graphics.setColor(  bgColor );
				graphics.fillRect( 0, ydraw, w, captionFont.getHeight() );
				}
				graphics.setColor(  fgColor);
				}
			else {
				graphics.setColor(  fgColor);
				graphics.fillRect( 0, ydraw, w, captionFont.getHeight() );
				graphics.setColor(   bgColor);
				}
			graphics.setFont( captionFont );
			graphics.drawString( caption, 0, ydraw, Graphics.TOP | Graphics.LEFT );

	 }

	public NavBarItem(final String label )
	{
		super();
		caption = label;
		resources = CanvasScreen.getResources();
		captionFont = resources.getFont("navbar.font");
	}

	 public final boolean update()
	 {
		 pressCount++;

		 if( pressCount >= 3 )
			 active = false;

		 // reports true only on the first press
		 if( pressCount == 1 )
			 return true;
		 else
			 return false;
	 }
}
