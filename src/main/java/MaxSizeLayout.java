/**
 * Sizes each child to its requested size, or else its content size, without moving it. Nested
 * containers are laid out first, recursively. The container takes its requested size if set.
 * Otherwise it covers the larger of its content size and the farthest child edge, measured as x
 * plus w and y plus h. One shared INSTANCE is created statically.
 */
public final class MaxSizeLayout implements LayoutListener {

    public static final MaxSizeLayout INSTANCE;

    public final void layoutChanged(ComponentContainer container) {
        int maxW = 0;
        int maxH = 0;

        for (int n = 0; n < container.children.size(); n++) {
            Widget w;
            if ((w = (Widget)container.children.elementAt(n)) instanceof ComponentContainer) {
                ComponentContainer cc;
                (cc = (ComponentContainer)w).layout.layoutChanged(cc);
            }

            int[] pref;
            if ((pref = w.getRequestedSize()) == null) {
                pref = w.getContentSize();
            }

            if (pref == null) {
                continue;
            }

            w.w = pref[0];
            w.h = pref[1];

            int width = w.x + w.w;
            int height = w.y + w.h;

            if (width > maxW) {
                maxW = width;
            }
            if (height > maxH) {
                maxH = height;
            }
        }

        int[] req;
        if ((req = container.getRequestedSize()) == null) {
                int[] cs = container.getContentSize();

                container.w = (cs[0] > maxW) ? cs[0] : maxW;
                container.h = (cs[1] > maxH) ? cs[1] : maxH;
        }
        else
        {
                container.w = req[0];
                container.h = req[1];
        }
    }

    static {
        INSTANCE = new MaxSizeLayout();
    }
}
