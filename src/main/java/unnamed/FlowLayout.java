/*
 * Places child widgets inside a container in one of four modes held in flowMode. b first runs the
 * superclass pass and reads the container's right-to-left flag. It then either lets each jb0 in
 * childList place itself or, in grid mode, chains the column and row widgets and pins each cell to
 * them. getTracedMinWidth and getTracedMinHeight work out one size of a child from its match mode,
 * and re-measure it through mMeasure when a percentage size changes. mMeasure shares one holder
 * object and one cached measurer across all calls.
 */
package unnamed;

import java.util.ArrayList;

public final class FlowLayout extends fj0 {
    public lg mMeasureHolder;
    public ei1 mMeasurerCache;
    public int horizontalPadding;
    public int horizontalAlignment;
    public int verticalAlignment;
    public int horizontalWrapStyle;
    public int verticalWrapStyle;
    public int wrapCount;
    public int verticalGap;
    public int horizontalGap;
    public int leftPadding;
    public int rightPadding;
    public int horizontalStart;
    public int horizontalEnd;
    public int verticalStart;
    public int verticalEnd;
    public int horizontalStartMargin;
    public int horizontalEndMargin;
    public int verticalStartMargin;
    public int verticalEndMargin;
    public boolean needsLayout;
    /**
     * Items of type jb0; each is told its index, the right-to-left flag and whether it is the last
     * one.
     */
    public ArrayList childList;
    public int horizontalCount;
    /**
     * Bias given to the first grid column; it is mirrored to one minus this value when laying out
     * right to left.
     */
    public float horizontalBiasPercent;
    public float verticalBiasPercent;
    public int childCount;
    public int orientation;
    /**
     * 0 lays out only the first childList item, 1 and 3 lay out every item, and 2 builds the grid;
     * other values place nothing and only clear needsLayout.
     */
    public int flowMode;
    /**
     * Grid size as {columns, rows}; grid mode places nothing while this or either chain array is
     * null.
     */
    public int[] chainCounts;
    /**
     * Grid cells in row order, or in column order when orientation is 1; D() is called on the
     * first childCount of them before any link is made.
     */
    public hr[] allChildren;
    /**
     * horizontalChains holds one widget per column and verticalChains one per row; every cell is
     * aligned to the pair for its position.
     */
    public hr[] horizontalChains;
    public hr[] verticalChains;
    public float horizontalPercent;
    public float verticalPercent;
    public float horizontalWeight;
    public float verticalWeight;

    @Override
    public final void S() {
        for (int i = 0; i < r0; i++) {
            hr widget = q0[i];
            if (widget != null) {
                widget.F = true;
            }
        }
    }

    /**
     * Gives one size of widget, read from k() unless behaviours[1] is 3. In that case widget.s
     * picks the rule, with maxSize as the base for the percentage rule.
     */
    public final int getTracedMinWidth(hr widget, int maxSize) {
        int max;
        if (widget == null) {
            return 0;
        }
        int[] behaviours = widget.p0;
        int vertical = behaviours[1];
        if (vertical == 3) {
            int matchMode = widget.s;
            if (matchMode == 0) {
                return 0;
            }
            if (matchMode == 2) {
                // Percentage of maxSize, truncated: z of 0.5 and maxSize 400 give 200. A result
                // different from k() sets widget.g and measures the widget again at that size.
                max = (int) (widget.z * maxSize);
                if (max != widget.k()) {
                    widget.g = true;
                    mMeasure(behaviours[0], widget.q(), 1, max, widget);
                }
            } else if (matchMode == 1) {
                max = widget.k();
            } else if (matchMode == 3) {
                // Ratio rule rounded to the nearest whole number: q() of 101 and W of 0.5 give
                // (int)(50.5 + 0.5) = 51.
                max = (int) ((widget.q() * widget.W) + 0.5f);
            } else {
                max = widget.k();
            }
            return max;
        }
        return widget.k();
    }

    /**
     * Mirror of getTracedMinWidth that reads behaviours[0], widget.r and widget.w. It returns q()
     * by default and re-measures with the other side fixed at k().
     */
    public final int getTracedMinHeight(hr widget, int maxSize) {
        int max;
        if (widget == null) {
            return 0;
        }
        int[] behaviours = widget.p0;
        int horizontal = behaviours[0];
        if (horizontal == 3) {
            int matchMode = widget.r;
            if (matchMode == 0) {
                return 0;
            }
            if (matchMode == 2) {
                max = (int) (widget.w * maxSize);
                if (max != widget.q()) {
                    widget.g = true;
                    mMeasure(1, max, behaviours[1], widget.k(), widget);
                }
            } else if (matchMode == 1) {
                max = widget.q();
            } else if (matchMode == 3) {
                max = (int) ((widget.k() * widget.W) + 0.5f);
            } else {
                max = widget.q();
            }
            return max;
        }
        return widget.q();
    }

    /**
     * Writes the two modes and two sizes into the shared mMeasureHolder, calls measurer.d, then
     * copies the holder's e, f, h and g onto widget. Because the holder is reused, its fields only
     * describe the latest call.
     */
    public final void mMeasure(int horizontalMode, int horizontalMeasurement, int verticalMode, int verticalMeasurement, hr widget) {
        lg measure = this.mMeasureHolder;
        ei1 measurer;
        // Falls back to the container's measurer until one is cached.
        while (true) {
            measurer = this.mMeasurerCache;
            if (measurer != null) {
                break;
            }
            ir container = this.T;
            if (container == null) {
                break;
            }
            this.mMeasurerCache = container.u0;
        }
        measure.a = horizontalMode;
        measure.b = verticalMode;
        measure.c = horizontalMeasurement;
        measure.d = verticalMeasurement;
        measurer.d(widget, measure);
        widget.O(measure.e);
        widget.L(measure.f);
        widget.E = measure.h;
        widget.I(measure.g);
    }

    @Override
    public final void b(uu0 measure, boolean flag) {
        ArrayList lists = this.childList;
        super.b(measure, flag);
        ir container = this.T;
        // Right to left applies only when a container exists and its v0 is set; without a
        // container the layout runs left to right.
        boolean isRtl = container != null && container.v0;
        int mode = this.flowMode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        int size = lists.size();
                        for (int index = 0; index < size; index++) {
                            ((jb0) lists.get(index)).b(index, isRtl, index == size - 1);
                        }
                    }
                } else if (this.chainCounts != null && this.horizontalChains != null && this.verticalChains != null) {
                    // Grid: chain the columns and the rows, then pin every cell to its column and row.
                    for (int index = 0; index < this.childCount; index++) {
                        this.allChildren[index].D();
                    }
                    int[] counts = this.chainCounts;
                    int columns = counts[0];
                    int rows = counts[1];
                    float bias = this.horizontalBiasPercent;
                    hr previous = null;
                    for (int column = 0; column < columns; column++) {
                        int index;
                        // Right to left walks the column widgets from last to first and mirrors
                        // the bias, so 0.2 becomes 0.8. The first widget visited still takes the
                        // start anchor.
                        if (isRtl) {
                            index = columns - column - 1;
                            bias = 1.0f - this.horizontalBiasPercent;
                        } else {
                            index = column;
                        }
                        hr widget = this.horizontalChains[index];
                        if (widget != null) {
                            uq start = widget.I;
                            // Widgets whose g0 is 8 are passed over and do not become previous, so
                            // the next kept widget links to the last kept one before it.
                            if (widget.g0 != 8) {
                                if (column == 0) {
                                    widget.f(start, this.I, this.horizontalStart);
                                    widget.i0 = this.horizontalStartMargin;
                                    widget.d0 = bias;
                                }
                                if (column == columns - 1) {
                                    widget.f(widget.K, this.K, this.horizontalEnd);
                                }
                                if (column > 0 && previous != null) {
                                    uq previousEnd = previous.K;
                                    widget.f(start, previousEnd, this.horizontalGap);
                                    // Each neighbouring pair is linked both ways, with the later
                                    // widget placed horizontalGap after the earlier one.
                                    previous.f(previousEnd, start, 0);
                                }
                                previous = widget;
                            }
                        }
                    }
                    previous = null;
                    // Rows are never mirrored for right to left and use verticalBiasPercent as it
                    // is.
                    for (int row = 0; row < rows; row++) {
                        hr widget = this.verticalChains[row];
                        if (widget != null) {
                            uq top = widget.J;
                            if (widget.g0 != 8) {
                                if (row == 0) {
                                    widget.f(top, this.J, this.verticalStart);
                                    widget.j0 = this.verticalStartMargin;
                                    widget.e0 = this.verticalBiasPercent;
                                }
                                if (row == rows - 1) {
                                    widget.f(widget.L, this.L, this.verticalEnd);
                                }
                                if (row > 0 && previous != null) {
                                    uq previousBottom = previous.L;
                                    widget.f(top, previousBottom, this.verticalGap);
                                    previous.f(previousBottom, top, 0);
                                }
                                previous = widget;
                            }
                        }
                    }
                    for (int column = 0; column < columns; column++) {
                        for (int row = 0; row < rows; row++) {
                            // The index is row-major by default and column-major when orientation
                            // is 1. With 3 columns and 2 rows, the cell at column 1, row 1 is
                            // index 4 row-major and 3 column-major.
                            int index = row * columns + column;
                            if (this.orientation == 1) {
                                index = column * rows + row;
                            }
                            hr[] children = this.allChildren;
                            // Indices past the end of allChildren are skipped, so the last row or
                            // column may be only partly filled.
                            if (index < children.length) {
                                hr widget = children[index];
                                if (widget != null && widget.g0 != 8) {
                                    hr columnWidget = this.horizontalChains[column];
                                    hr rowWidget = this.verticalChains[row];
                                    // A cell that is itself the column or row widget is not tied
                                    // to itself.
                                    if (widget != columnWidget) {
                                        widget.f(widget.I, columnWidget.I, 0);
                                        widget.f(widget.K, columnWidget.K, 0);
                                    }
                                    if (widget != rowWidget) {
                                        widget.f(widget.J, rowWidget.J, 0);
                                        widget.f(widget.L, rowWidget.L, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                int size = lists.size();
                for (int index = 0; index < size; index++) {
                    ((jb0) lists.get(index)).b(index, isRtl, index == size - 1);
                }
            }
        } else if (lists.size() > 0) {
            ((jb0) lists.get(0)).b(0, isRtl, true);
        }
        // Cleared after every pass, whatever the mode and whether grid data was present.
        this.needsLayout = false;
    }
}
