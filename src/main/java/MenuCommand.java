/*
 * Command subclass carrying extra state for menus and links: display text, flags, its own priority
 * field, a URL and a FormRequest handler.
 */
import javax.microedition.lcdui.Command;

/**
 * Extending the base {@link Command} class. The command can hold an URL and
 * a request handler.
 */
public final class MenuCommand extends Command {

    public String text = null;
    public boolean flagged = false;
    public boolean enabled = true;
    /**
     * Separate from the priority given to the Command constructor; this field starts at 5.
     */
    public int priority = 5;
    public boolean isMenu = false;
    public String url;
    public FormRequest handler;

    /**
     * Always labelled "Menu" with type OK and priority 1; the given text goes to the text field
     * and isMenu is set.
     */
    public MenuCommand(String text) {
        super("Menu", Command.OK, 1);
        this.text = text;
        isMenu = true;
    }

    public MenuCommand(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }

    public MenuCommand(String label, int commandType, int priority, String url) {
        super(label, commandType, priority);
        this.url = url;
    }

    public MenuCommand(String label, int commandType, int priority, String url, FormRequest handler) {
        super(label, commandType, priority);
        this.url = url;
        this.handler = handler;
    }
}
