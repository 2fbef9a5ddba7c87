/*
 * Builds a message box three quarters of the canvas width: a scrollable text panel, with an
 * optional icon before the text, stacked above a row of buttons chosen by alertType. Each button
 * carries its own MenuCommand and has this alert as its command listener. The widget that held
 * canvas focus at construction is remembered, and onCommand gives focus back to it after
 * CanvasScreen.hideAlert removes the alert. The text area is at least half the canvas height and
 * grows to fit the icon or the wrapped text. Its visible part is capped at three quarters of the
 * canvas height.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class Alert extends ComponentContainer implements CommandHandler {

    /**
     * Only the commands for the chosen alertType are created and the rest stay null; for example,
     * type 4 sets yesCommand and noCommand only.
     */
    private MenuCommand yesCommand, noCommand, okCommand, cancelCommand;

    /**
     * The button focused when the alert opens. Types 2 and 3 and any unlisted type always set it
     * to the Ok button. Types 4 and 5 set it only when defaultSelection names a button that type
     * has; otherwise it stays null and no button starts focused, as with type 4 and
     * defaultSelection 4.
     */
    public Widget defaultItem;
    /**
     * Read from CanvasScreen.focused before any button is focused, so onCommand can hand focus
     * back to it; null when nothing was focused.
     */
    private Widget previousItem;

    public Alert (String text, Image icon, byte alertType, byte defaultSelection) {
        super (new BoxLayout (1));

        // A null message fails at once with NullPointerException, before any widget is built.
        if (text == null) throw new NullPointerException ("Alert message cannot be null.");

        InputHandler button;
        ComponentContainer textPanel = null;
        ComponentContainer buttonPanel = null;

        CanvasScreen canvas = CanvasScreen.getInstance ();
        previousItem = canvas.focused;

        int cw = canvas.getWidth (), ch = canvas.getHeight ();
        // Example: on a 240 by 320 canvas the alert is 180 wide and the text area starts 160 high.
        int width = 3 * cw / 4, height = ch/2;

        textPanel = new ComponentContainer (new BoxLayout (0));
        textPanel.bold = true;

        ResourceBundle resources = CanvasScreen.getResources ();


        try {
            // Types 2 and 3 and any unlisted value give one Ok button; 4 gives Yes and No; 5 gives
            // Yes, No and Cancel. defaultSelection values 2, 3 and 4 pick Yes, No and Cancel.
            switch (alertType) {
                case 2:
                case 3:
                    buttonPanel = new ComponentContainer (new GridLayout (1,1));
                    button = new InputHandler ((byte) 5);
                    okCommand = new MenuCommand (Strings.get("Ok"), Command.OK, 1);
                    button.setLabel (okCommand.getLabel ());
                    button.reqWidth = width;
                    button.setCommand (okCommand);
                    button.setFocused (true);
                    defaultItem = button;
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);
                    // The row is as tall as the Ok button's own content height.
                    buttonPanel.setRequestedSize (width, button.getContentSize ()[1]);
                    break;

                case 4:
                    buttonPanel = new ComponentContainer (new GridLayout (1,2));
                    button = new InputHandler ((byte) 5);
                    yesCommand = new MenuCommand (Strings.get("Yes"), Command.OK, 1);
                    button.setLabel (yesCommand.getLabel ());
                    button.reqWidth = width/2;
                    button.setCommand (yesCommand);
                    // Yes takes the initial focus only when defaultSelection is 2.
                    if (defaultSelection == 2) {
                        button.setFocused (true);
                        defaultItem = button;
                    }
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);

                    button = new InputHandler ((byte) 5);
                    noCommand = new MenuCommand (Strings.get("No"), Command.OK, 1);
                    button.setLabel (noCommand.getLabel ());
                    button.reqWidth = width/2;
                    button.setCommand (noCommand);
                    if (defaultSelection == 3) {
                        button.setFocused (true);
                        defaultItem = button;
                    }
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);
                    // The row height comes from the last button built, the No button.
                    buttonPanel.setRequestedSize (width, button.getContentSize ()[1]);
                    break;

                case 5:
                    buttonPanel = new ComponentContainer (new GridLayout (1,3));
                    button = new InputHandler ((byte) 5);
                    yesCommand = new MenuCommand (Strings.get("Yes"), Command.OK, 1);
                    button.setLabel (yesCommand.getLabel ());
                    button.reqWidth = width/2;
                    button.setCommand (yesCommand);
                    if (defaultSelection == 2) {
                        button.setFocused (true);
                        defaultItem = button;
                    }
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);

                    button = new InputHandler ((byte) 5);
                    noCommand = new MenuCommand (Strings.get("No"), Command.OK, 1);
                    button.setLabel (noCommand.getLabel ());
                    button.reqWidth = width/2;
                    button.setCommand (noCommand);
                    if (defaultSelection == 3) {
                        button.setFocused (true);
                        defaultItem = button;
                    }
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);

                    button = new InputHandler ((byte) 5);
                    cancelCommand = new MenuCommand (Strings.get("Cancel"), Command.OK, 1);
                    button.setLabel (cancelCommand.getLabel ());
                    button.reqWidth = width/2;
                    button.setCommand (cancelCommand);
                    if (defaultSelection == 4) {
                        button.setFocused (true);
                        defaultItem = button;
                    }
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);

                    // The row height here is the Cancel button's content height.
                    buttonPanel.setRequestedSize (width, button.getContentSize ()[1]);
                    break;

                default:
                    buttonPanel = new ComponentContainer (new GridLayout (1,1));
                    button = new InputHandler ((byte) 5);
                    okCommand = new MenuCommand (Strings.get("Ok"), Command.OK, 1);
                    button.setLabel (okCommand.getLabel ());
                    button.reqWidth = width;
                    button.setCommand (okCommand);
                    button.setFocused (true);
                    defaultItem = button;
                    button.fgColor = CanvasScreen.getResources().getColor ("alert.fg.color");
                    button.bgColor = CanvasScreen.getResources().getColor ("alert.bg.color");
                    button.flags = 33;
                    button.setCommandListener (this);
                    buttonPanel.add (button);
                    // Unlike the Ok case for types 2 and 3, the row height here is twice the
                    // button font height, not the button's content height.
                    buttonPanel.setRequestedSize (width, button.font.getHeight () * 2);
                    break;

            }
        } catch (Exception e) {
            Log.warn ("Failed to create Alert.", e);
        }

        int textWidth = width;
        // The icon is added before the text, and its width comes off the text wrap width. A taller
        // icon raises the text area height. Example: width 180 with a 40 pixel wide icon leaves
        // 140 for the text.
        if (icon != null) {
            ImageElement pic = new ImageElement (icon, "");
            pic.flags = 9;
            pic.invalidate ();
            int adjHeight = 0;
            if ((adjHeight = icon.getHeight ()) > height) {
                height = adjHeight;
            }
            textWidth -= icon.getWidth ();
            textPanel.add (pic);
        }

        // The text wraps to textWidth. invalidate runs after the font is set and before
        // getContentHeight is read, so the height check below uses this font.
        TextElement textElement = new TextElement (text, textWidth);
        textElement.font = resources.getFont ("alert.font");
        textElement.flags = 36;
        textElement.invalidate ();

        int adjHeight = 0;
        if ((adjHeight = textElement.getContentHeight ()) > height) {
            height = adjHeight;
        }
        textPanel.add (textElement);
        // The panel keeps the full, uncapped height, which becomes the scrollable content inside
        // the Cursor below.
        textPanel.setRequestedSize (width, height);

        // Only the visible viewport is capped. Example: a 320 pixel high canvas gives a cap of
        // 240, so 400 pixels of text keep the panel at 400 while 240 of it show.
        int maxHeight = 3 * CanvasScreen.getInstance ().getHeight () / 4;
        if (height > maxHeight) {
            height = maxHeight;
        }

        // The Cursor wraps the text panel so content taller than the capped height can be
        // scrolled. Its own size is the capped height.
        Cursor cursor = new Cursor (textPanel, 1, false);
        cursor.scrollable = true;
        cursor.setRequestedSize (width, height);

        add (cursor);
        add (buttonPanel);
        // The total requested height is the viewport plus the button row, e.g. 240 plus the row
        // height.
        setRequestedSize (width, height + buttonPanel.getRequestedSize ()[1]);

    }

    /**
     * Hides the alert before restoring focus to the widget focused at construction. The listener
     * receives this alert's command field, so it is notified only when both command and
     * handler are set.
     */
    public final void onCommand (Command cmd, Widget owner) {
        CanvasScreen.getInstance ().hideAlert (this);
        if (previousItem != null) {
            previousItem.setFocused (true);
            CanvasScreen.getInstance ().setFocus (previousItem);
        }
        if (command != null && handler != null) {
            handler.onCommand (command, this);
        }
    }

    public final void commandAction (Command c, Displayable component) {
    }
}
