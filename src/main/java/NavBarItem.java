import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NavBarItem extends AnimationEffect {

	private int pressCount = 0;
	private String label2;
	private boolean visible2 = true;
	private ResourceBundle resources;
	private Font font2;

	public final boolean isActive() {
		 return visible2;
	 }

	 public final void paint( final Graphics graphics)
	 {
	 		int ydraw = font2.getHeight();
	 		// This centres the text vertically: height 30 with a 12-pixel font gives ydraw 9.
	 		ydraw = h/2 - ydraw / 2;
				// Before any press, 0xff000000 as background skips the fill; after a press, the
				// colours are inverted.
				if( pressCount == 0 ) {
				if(  bgColor != 0xff000000 ) {
				graphics.setColor(  bgColor );
				graphics.fillRect( 0, ydraw, w, font2.getHeight() );
				}
				graphics.setColor(  fgColor);
				}
			else {
				graphics.setColor(  fgColor);
				graphics.fillRect( 0, ydraw, w, font2.getHeight() );
				graphics.setColor(   bgColor);
				}
			graphics.setFont( font2 );
			graphics.drawString( label2, 0, ydraw, Graphics.TOP | Graphics.LEFT );

	 }

	public NavBarItem(final String label )
	{
		super();
		label2 = label;
		resources = CanvasScreen.getResources();
		font2 = resources.getFont("navbar.font");
	}

	 /**
	  * Each call counts one press, and from the third press on, isActive returns false.
	  */
	 public final boolean update()
	 {
		 pressCount++;

		 if( pressCount >= 3 )
			 visible2 = false;

		 // reports true only on the first press
		 if( pressCount == 1 )
			 return true;
		 else
			 return false;
	 }
}
