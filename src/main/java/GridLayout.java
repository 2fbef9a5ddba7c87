/*
 * Arranges a container's children in a fixed grid of rows by columns, with every cell the same
 * size. Children fill it row by row. Each cell's size is either fixed by cellWidth and cellHeight
 * or, when those are -1, the container's size minus the gaps, divided evenly. The whole grid is
 * then offset inside the container according to alignment bits in the container's flags. Children
 * past rows times columns are given no size or position.
 */
import java.util.Vector;

public final class GridLayout implements LayoutListener {

    private int rows;
    public int columns;
    private int hGap;
    private int vGap;
    /**
     * -1 means the cell size is derived from the container; the public constructors always leave
     * both at -1 and both gaps at 0.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;

    public GridLayout() {
        this(1, 1);
    }

    public GridLayout(int rows, int columns) {
        this(rows, columns, 0, 0);
    }

    private GridLayout(int rows, int columns, int hGap, int vGap) {
        this(rows, columns, hGap, vGap, -1, -1);
    }

    private GridLayout(int rows, int columns, int hGap, int vGap, int cellWidth, int cellHeight) {
        // Rejecting counts below 1 keeps the cell-size divisions from dividing by zero.
        if ((rows < 1) || (columns < 1) || (hGap < 0) || (vGap < 0)) {
            throw new IllegalArgumentException("Illegal arguments on GridLayout manager");
        }

        this.rows = rows;
        this.columns = columns;
        this.hGap = hGap;
        this.vGap = vGap;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public final void layoutChanged(ComponentContainer container) {
        // Lays out nested child containers before this one.
        computeGridSize(container);

        int[] size;
        // If the width and height of the container are defined, use those values
        if ((size = container.getRequestedSize()) == null) {
            // Unlike BoxLayout, the content size is not grown to fit the children.
            size = container.getContentSize();
        }

        int containerWidth = size[0];
        int containerHeight = size[1];
        container.w = containerWidth;
        container.h = containerHeight;

        int cw;
        if (this.cellWidth == -1) {
            // Example: width 100, 3 columns and hGap 5 give cw = (100 - 10) / 3 = 30.
            cw = (containerWidth - (hGap * (this.columns - 1)) ) / this.columns;
        } else {
            cw = this.cellWidth;
        }
        int ch;
        if (this.cellHeight == -1) {
            ch = (containerHeight - (vGap * (this.rows - 1) )) / this.rows;
        } else {
            ch = this.cellHeight;
        }

        int gridW = (this.columns * cw + (this.columns - 1) * hGap);
        int gridH = (this.rows * (ch + vGap));

        int startX = 0;
        int startY = 0;
        int align;
        // vertical placement flags
        if (((align = container.flags) & 8) == 8) {
            startY = 0;
        } else if ((align & 0x20) == 0x20) {
            startY = (container.h/2) - (gridH/2);
        } else if ((align & 0x10) == 0x10) {
            startY = container.h - gridH;
        }
        // horizontal placement flags
        if ((align & 4) == 4) {
            startX = 0;
        } else if ((align & 1) == 1) {
            startX = (container.w - gridW)/2;
        } else if ((align & 2) == 2) {
            startX =  container.w - gridW;
        }

        Vector kids = container.children;

        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int n;
                Widget widget;
                // Once the children run out, break ends the current row, and each later row breaks
                // at its first cell.
                if ((n = row * this.columns + col) < kids.size()) {
                    widget = (Widget)kids.elementAt(n);
                } else {
                    break;
                }
                widget.w = cw;
                widget.h = ch;
                widget.x = (col * (cw + hGap) + startX);
                widget.y = (row * (ch + vGap) + startY);
            }
        }

    }

    /**
     * Lays out nested containers, then returns the container's requested size if it has one, else
     * the largest child width and height multiplied by the column and row counts.
     */
    private int[] computeGridSize(ComponentContainer container) {
        int maxW = 0;
        int maxH = 0;

        for (int n = 0; n < container.children.size(); n++) {
            Widget widget;
            if ((widget = (Widget)container.children.elementAt(n)) instanceof ComponentContainer) {
                ComponentContainer cc;
                (cc = (ComponentContainer)widget).layout.layoutChanged(cc);
            }

            int[] pref;
            if ((pref = widget.getRequestedSize()) == null) {
                pref = widget.getContentSize();
            }

            if (pref != null) {
                if (pref[0] > maxW) {
                    maxW = pref[0];
                }
                if (pref[1] > maxH) {
                    maxH = pref[1];
                }
            }
        }

        int[] size;
        if ((size = container.getRequestedSize()) != null) {
            return size;
        } else {
            return new int[] {maxW * this.columns, maxH * this.rows};
        }
    }
}
