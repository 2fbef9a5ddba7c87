/**
 * Listener interface for {@link ComponentContainer}s. Used to "push' updated
 * layout parameters to the ComponentContainer.
 */

public interface LayoutListener {

    /**
     * Called by ComponentContainer.invalidate after every child has been invalidated.
     */
    public void layoutChanged (ComponentContainer container);
}
