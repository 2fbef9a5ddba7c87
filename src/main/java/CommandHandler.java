import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * A {@link CommandListener} that also receives the owner of a fired
 * {@link Command}, usually a {@link Widget}.
 */
public interface CommandHandler extends CommandListener {

    /**
     * An event invoked when a {@link Command} was fired.
     *
     * @param command the command that was fired
     * @param owner   the owner of the command, can be a {@link Widget}
     */
    public void onCommand(Command command, Widget owner);
}
