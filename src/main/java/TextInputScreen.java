/*
 * Gives an InputHandler a full-screen text editor, filled from its text, maxSize and constraints.
 * When OK or Back is chosen, it returns to the canvas content it replaced.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends TextBox implements CommandHandler {

  private Widget previousScreen;
  private InputHandler owner;
  private Command okCommand;
  private Command backCommand;
    
  public TextInputScreen( InputHandler owner ) {
	super( "", owner.text, owner.maxSize, owner.constraints );
	this.owner = owner;
        okCommand = new Command( Strings.get( "Ok" ), Command.OK, 1 );
	backCommand = new Command( Strings.get( "Back" ), Command.BACK, 1 );
	addCommand( okCommand );
	addCommand( backCommand );
	setCommandListener( this );
	
	CanvasScreen frontend = CanvasScreen.getInstance();
	// Captured at construction, so commandAction restores whatever was showing then, not what is
	// showing when the box closes.
	previousScreen = frontend.getContent();
  }

  public final void onCommand(  Command command, Widget parent ) {
  }

    /**
     * OK copies the text into owner, while Back leaves it unchanged; both restore the view, and a
     * Cursor loses its selection through (-1, -1).
     */
    public final void commandAction( Command c, Displayable d ) {
	if( c == okCommand ) {
	    owner.setText( getString() );
	}
	CanvasScreen frontend = CanvasScreen.getInstance();
	frontend.setContent( previousScreen );
	// updateField runs after the view is restored, so the owner's field is redrawn with its
	// current text.
	frontend.updateField( owner );
	if( previousScreen instanceof Cursor ) {
	    Cursor cursor = ( Cursor )previousScreen;
	    cursor.setSelection( -1, -1 );	    
	}
	frontend.repaint();
    }
}
