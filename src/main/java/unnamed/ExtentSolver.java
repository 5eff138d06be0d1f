/*
 * Walks a graph of RunNode dependents to find the smallest or largest offset reachable from a
 * node, starting at a given offset. Each step into a dependent that belongs to another run adds
 * that dependent's margin. Reaching the run's end (for the minimum) or its start (for the maximum)
 * jumps across the run by its wrapDimension and continues from the opposite node. A node whose run
 * is a HelperRun stops the walk and yields its offset unchanged.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Computes the minimum and maximum offsets reachable from a node by walking
 * its dependents and, at the run's boundary, the opposite end of the run.
 */
public final class ExtentSolver {

    public LayoutRun root;
    public ArrayList nodes;

    public static long computeMinOffset(RunNode placeable, long offset) {
        final LayoutRun parent = placeable.run;
        final ArrayList parentList = placeable.dependents;
        if (parent instanceof HelperRun) return offset;

        int size = parentList.size();
        long minOffset = offset;
        for (int i = 0; i < size; i++) {
            RunDependency possibleChild = (RunDependency) parentList.get(i);
            if (possibleChild instanceof RunNode) {
                final RunNode child = (RunNode) possibleChild;

                // Dependents in the same run are skipped; the run itself is crossed only through
                // the end-to-start jump below.
                if (child.run != parent) {
                    minOffset = Math.min(minOffset,
                            computeMinOffset(child, offset + child.margin));
                }
            }
        }
        final RunNode firstChild = parent.start;
        final RunNode lastChild = parent.end;
        // Only the run's end node jumps back. For example, offset 100, wrapDimension 40 and a
        // start margin of 8 give parentLeft 60 and a candidate of 52.
        if (placeable == lastChild) {
            long parentLeft = offset - parent.wrapDimension();
            return Math.min(Math.min(minOffset, computeMinOffset(firstChild, parentLeft)),
                    parentLeft - firstChild.margin);
        } else {
            return minOffset;
        }
    }


    public static long computeMaxOffset(RunNode placeable, long offset) {
        final LayoutRun parent = placeable.run;
        final ArrayList parentList = placeable.dependents;
        if (parent instanceof HelperRun) return offset;

        int size = parentList.size();
        long maxOffset = offset;
        for (int i = 0; i < size; i++) {
            RunDependency possibleChild = (RunDependency) parentList.get(i);
            if (possibleChild instanceof RunNode) {
                final RunNode child = (RunNode) possibleChild;

                if (child.run != parent) {
                    maxOffset = Math.max(maxOffset,
                            computeMaxOffset(child, offset + child.margin));
                }
            }
        }
        final RunNode firstChild = parent.start;
        final RunNode lastChild = parent.end;
        // Mirrors the end-node case: from the start node, offset 100 and wrapDimension 40 give
        // parentRight 140, and the end node's margin is subtracted from that.
        if (placeable == firstChild) {
            long parentRight = offset + parent.wrapDimension();
            return Math.max(Math.max(maxOffset, computeMaxOffset(lastChild, parentRight)),
                    parentRight - lastChild.margin);
        } else {
            return maxOffset;
        }
    }

}
