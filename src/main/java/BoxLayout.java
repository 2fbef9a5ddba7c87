/**
 * Lays out a container's children in one row (mode 0) or one column (mode 1), packing them edge to
 * edge from the origin along that axis. Each pass first calls measureChildren, which lays out
 * nested containers and returns the children's combined extent, then settles the container's own
 * size. Children with a requested size shrink in proportion when the row or column overflows, and
 * children without one share any leftover space equally. Across the axis every child gets one
 * common size, centred in the container, and the last child is stretched to reach the far edge.
 */
public final class BoxLayout implements LayoutListener {

    /**
     * Axis selector: 0 means horizontal and 1 means vertical.
     */
    private int mode;

    public BoxLayout(int axis) {
        this.mode = axis;
    }

    public final void layoutChanged(ComponentContainer container) {
        // Any mode other than 0 or 1 leaves the container and its children untouched.
        switch (this.mode) {
        case 0:
            layoutHorizontal(container);
            return;
        case 1:
            layoutVertical(container);
            break;
        }
    }

    private void layoutHorizontal(ComponentContainer container) {
        // Besides measuring, this lays out any nested container children before their sizes are
        // read below.
        int[] childrenSize = measureChildren(container);

        int[] size;
        // If the width and height of the container are defined, use those values
        if ((size = container.getRequestedSize()) == null) {
            // With no requested size, the content size is grown to cover the children's combined
            // extent, and the growth is written into the returned array itself.
            size = container.getContentSize();

            if (childrenSize[0] > size[0]) {
                size[0] = childrenSize[0];
            }
            if (childrenSize[1] > size[1]) {
                size[1] = childrenSize[1];
            }
        }

        int containerWidth = size[0];
        int containerHeight = size[1];

        container.w = containerWidth;
        container.h = containerHeight;

        int totalWidth = 0;
        int finalHeight = 0;
        int unsizedCount = 0;
        for (int n = 0; n < container.children.size(); n++) {
            Widget widget;
            int[] pref;
            if ((pref = (widget = (Widget)container.children.elementAt(n)).getRequestedSize()) == null) {
                pref = widget.getContentSize();
                // unsizedCount counts only children without a requested size, since they alone receive the
                // spare width.
                unsizedCount++;
            }

            // A child whose content size is null adds nothing to the totals, though it was still
            // counted in unsizedCount.
            if (pref != null) {
                totalWidth += pref[0];

                int widgetHeight;
                if ((widgetHeight = pref[1]) > finalHeight) {
                    finalHeight = widgetHeight;
                }
            }
        }

        int scalePerMille = 0;
        int extraWidth = 0;
        // Example: with containerWidth 200 and totalWidth 300, scalePerMille is 666, and a child
        // requesting 90 becomes 59 wide; unsized children are not scaled and keep their content
        // width. With totalWidth 140 and two unsized children, each gets 30 extra.
        if (totalWidth > containerWidth) {
            scalePerMille = 1000 * containerWidth / totalWidth;
        } else if (totalWidth < containerWidth) {
            // With every child sized, the count is forced to 1 to avoid dividing by zero;
            // extraWidth then goes to no child, and the last-child stretch below closes the gap.
            if (unsizedCount == 0) {
                unsizedCount = 1;
            }
            extraWidth = (containerWidth - totalWidth) / unsizedCount;
        }

        // Falls back to the container height when no child reported a height or the tallest one
        // does not fit.
        if ((finalHeight > containerHeight) || (finalHeight == 0)) {
            finalHeight = containerHeight;
        }

        // Example: containerHeight 100 and finalHeight 40 give startY 30, so the row is vertically
        // centred.
        int startY= (containerHeight - finalHeight)/2;
        int startX= 0;

        for (int n = 0; n < container.children.size(); n++) {
            Widget widget;
            int[] pref;
            int width;
            if ((pref = (widget = (Widget)container.children.elementAt(n)).getRequestedSize()) != null) {
                width = pref[0];
                // scalePerMille is also 0 when totalWidth exceeds 1000 times containerWidth, and the
                // widths then stay unscaled.
                if (scalePerMille != 0) {
                    widget.w = (width * scalePerMille / 1000);
                } else {
                    widget.w = width;
                }
            } else {
                // An unsized child gets its content width plus its equal share of the spare width,
                // or just the share if it has no content size.
                int[] cs = widget.getContentSize();
                width = extraWidth;

                if (cs != null) {
                    width += cs[0];
                }
                widget.w = width;
            }
            widget.h = finalHeight;
            widget.x = startX;
            widget.y = startY;
            startX += widget.w;
        }

        Widget lastWidget;
        if (container.children.size() <= 0) {
            return;
        }
        // This absorbs pixels lost to integer division: 50 spare pixels over 3 children give 16
        // each, and the 2 left over go to the last child here. The stretch only grows the last
        // child, never shrinks it.
        if (((lastWidget = (Widget)container.children.elementAt(container.children.size() - 1)).x + lastWidget.w) < containerWidth) {
            lastWidget.w = containerWidth - lastWidget.x;
        }
    }

    /**
     * Mirrors layoutHorizontal with the axes swapped: heights are summed and scaled or padded, one
     * shared width is centred horizontally, and the last child stretches to the bottom edge.
     */
    private void layoutVertical(ComponentContainer container) {
        int[] childrenSize = measureChildren(container);

        int[] size;
        if ((size = container.getRequestedSize()) == null) {
            size = container.getContentSize();

            if (childrenSize[0] > size[0]) {
                size[0] = childrenSize[0];
            }
            if (childrenSize[1] > size[1]) {
                size[1] = childrenSize[1];
            }
        }

        int containerWidth = size[0];
        int containerHeight = size[1];

        container.w = containerWidth;
        container.h = containerHeight;

        int totalHeight = 0;
        int finalWidth = 0;
        int unsizedCount = 0;
        for (int n = 0; n < container.children.size(); n++) {
            Widget widget;
            int[] pref = (widget = (Widget)container.children.elementAt(n)).getRequestedSize();

            if (pref == null) {
                pref = widget.getContentSize();
                unsizedCount++;
            }

            if (pref != null) {
                totalHeight += pref[1];

                int widgetWidth;
                if ((widgetWidth = pref[0]) > finalWidth) {
                    finalWidth = widgetWidth;
                }
            }
        }

        int scalePerMille = 0;
        int extraHeight = 0;
        // Example: containerHeight 120 and totalHeight 240 give scalePerMille 500, which halves
        // each requested height.
        if (totalHeight > containerHeight) {
            scalePerMille = 1000 * containerHeight / totalHeight;
        } else if (totalHeight < containerHeight) {
            if (unsizedCount == 0) {
                unsizedCount = 1;
            }
            extraHeight = (containerHeight - totalHeight) / unsizedCount;
        }

        // Falls back to the container width when no child reported a width or the widest one does
        // not fit.
        if ((finalWidth > containerWidth) || (finalWidth == 0)) {
            finalWidth = containerWidth;
        }

        int startX = (containerWidth - finalWidth)/2;
        int startY = 0;

        for (int n = 0; n < container.children.size(); n++) {
            Widget widget;
            int[] pref;
            int height;
            if ((pref = (widget = (Widget)container.children.elementAt(n)).getRequestedSize()) != null) {
                height = pref[1];
                if (scalePerMille != 0) {
                    widget.h = (height * scalePerMille / 1000);
                } else {
                    widget.h = height;
                }
            } else {
                int[] cs = widget.getContentSize();
                height = extraHeight;

                if (cs != null) {
                    height += cs[1];
                }
                widget.h = height;
            }
            widget.w = finalWidth;
            widget.x = startX;
            widget.y = startY;
            startY += widget.h;
        }

        Widget lastWidget;
        if (container.children.size() <= 0) {
            return;
        }
        // Gives any rounding remainder to the last child by stretching it down to the container's
        // bottom edge.
        if (((lastWidget = (Widget)container.children.elementAt(container.children.size() - 1)).y + lastWidget.h) < containerHeight) {
            lastWidget.h = containerHeight - lastWidget.y;
        }
    }

    /**
     * Returns {width, height} for the children, using their requested size or else their content
     * size. Because it runs each nested container's own layout first, a layout pass on the top
     * container reaches the whole tree depth first. For a mode other than 0 or 1, both values stay
     * sums.
     */
    private int[] measureChildren(ComponentContainer container) {
        int maxW = 0;
        int maxH = 0;
        int sumW = 0;
        int sumH = 0;

        for (int n = 0; n < container.children.size(); n++) {
            Widget w;
            // Nested containers are laid out here only, because the placement loops do not
            // recurse.
            if ((w = (Widget)container.children.elementAt(n)) instanceof ComponentContainer) {
                ((ComponentContainer)w).layout.layoutChanged((ComponentContainer)w);
            }

            int[] pref;
            if ((pref = w.getRequestedSize()) == null) {
                pref = w.getContentSize();
            }

            if (pref != null) {
                int width = pref[0];
                int height = pref[1];

                if (width > maxW) {
                    maxW = width;
                }
                if (height > maxH) {
                    maxH = height;
                }
                sumW += width;
                sumH += height;
            }
        }

        int totalW = sumW;
        int totalH = sumH;

        // along the axis the sizes add up, across it the largest one counts
        if (this.mode == 0)
            totalH = maxH;
        else if (this.mode == 1) {
            totalW = maxW;
        }

        return new int[] {totalW, totalH};
    }
}
