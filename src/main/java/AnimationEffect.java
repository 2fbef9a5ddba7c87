import javax.microedition.lcdui.Graphics;

/**
 * Represents a DOM animation effect, like appearing/disappearing. Effects are
 * usually attached to existing widgets, unless explicitly constructed as
 * standalone effects to be later attached to widgets.
 */
public abstract class AnimationEffect extends Widget {

    /**
     * Constructor for effects attached to a parent widget.
     *
     * @param parent the parent widget to which this effect is attached
     */
    public AnimationEffect(Widget parent) {
        // Only links the effect to its parent. The parent's effect field is left as it is, whereas
        // Widget.setEffect sets both sides.
        this.parent = parent;
    }

    /**
     * Constructor for standalone effects, to be attached to a widget later.
     */
    public AnimationEffect() {
    }

    /**
     * Checks whether the effect is running or not.
     *
     * @return true if active running, false otherwise
     */
    public abstract boolean isActive();

    /**
     * Advances the effect. The update is done incrementally, requiring
     * multiple calls.
     *
     * @return returns true if animation active, in which case more updates are
     *         necessary, returns false if animation completed
     */
    public abstract boolean update();

    /**
     * Draws the current animation frame.
     *
     * @param g graphics context
     */
    public abstract void paint(Graphics g);

}
