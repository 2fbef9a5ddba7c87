/**
 * A single callback taking an index and the widget it refers to.
 */
public interface IndexListener
{
    void onChildChanged(int index, Widget widget);
}
