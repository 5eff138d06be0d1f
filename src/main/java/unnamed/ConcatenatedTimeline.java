/*
 * Maps global window and period indices to a child timeline plus a local index. The constructor
 * fills prefix-sum offset arrays and a map from uid to child. Lookups locate the owning child in
 * those offsets, delegate to it, and add the offset back. Period uids are pairs of the child uid
 * and the child's own period uid. Moving across children follows either natural order or the
 * shuffle permutation, and skips empty children.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Concatenates multiple {@link Timeline}s. */
public final class ConcatenatedTimeline extends Timeline {
    /**
     * Starting child index for the unshuffled walks.
     */
    public static final int FIRST_INDEX = 0;

    /**
     * A shuffled order containing each child exactly once.
     */
    public final Permutation shuffleOrder;
    /**
     * Taken from the permutation length, and navigation treats it as the number of children, so
     * the permutation must cover every entry of children.
     */
    public final int childCount;

    /**
     * Partial sums: for each child at index i the number of windows in children[0 ... i - 1].
     */
    public final int[] windowOffsets;

    /**
     * Partial sums: for each child at index i the number of periods in children[0 ... i - 1].
     */
    public final int[] periodOffsets;

    /**
     * Maps each child uid to its index in children; with duplicate uids, HashMap.put leaves the
     * last index.
     */
    public final HashMap childIndexByUid;
    public final Timeline[] children;
    /**
     * Parallel to children: uids[i] identifies children[i] and prefixes its period uids.
     */
    public final Object[] uids;
    /**
     * Totals over all children, summed in the constructor.
     */
    public final int windowCount;
    public final int periodCount;

    /**
     * Creates a concatenated timeline for the given child timelines.
     */
    public ConcatenatedTimeline(Timeline[] timelines, Object[] uids, Permutation shuffleOrder) {
        this.shuffleOrder = shuffleOrder;
        childCount = shuffleOrder.permutation.length;
        children = timelines;
        periodOffsets = new int[children.length];
        windowOffsets = new int[children.length];
        this.uids = uids;
        childIndexByUid = new HashMap<>();

        int windowCount = 0;
        int periodCount = 0;
        int index = FIRST_INDEX;

        // Example: children with 2, 0 and 3 windows give windowOffsets 0, 2, 2 and windowCount 5;
        // periods accumulate the same way into periodOffsets.
        for (Timeline timeline : timelines) {
            children[index] = timeline;
            windowOffsets[index] = windowCount;
            periodOffsets[index] = periodCount;
            windowCount += timeline.getWindowCount();
            periodCount += children[index].getPeriodCount();
            childIndexByUid.put(uids[index], index);
            ++index;
        }

        this.windowCount = windowCount;
        this.periodCount = periodCount;
    }

    /**
     * Creates a concatenated timeline from the timelines and uids of the given holders.
     */
    public ConcatenatedTimeline(ArrayList builders, Permutation shuffleOrder) {
        // Copies timelines and uids out of the holders in list order, so holder i becomes child i.
        this(ConcatenatedTimeline.timelinesOf(builders), ConcatenatedTimeline.uidsOf(builders), shuffleOrder);
    }

    @Override
    public final int getFirstWindowIndex(boolean shuffleModeEnabled) {
        // An empty concatenation has no first window and returns -1.
        if (childCount != 0) {
            int firstWindow;
            int firstIndex = FIRST_INDEX;

            // In shuffle mode the walk starts at the first child of the permutation; otherwise it
            // starts at child 0.
            if (shuffleModeEnabled) {
                int permutation[] = shuffleOrder.permutation;

                if (permutation.length > 0)
                    firstIndex = permutation[0];
                else
                    firstIndex = -1;
            }

            // Empty children are skipped in the active order; running off the end of that order
            // means no window exists.
            while(this.children[firstIndex].isEmpty()) {
                firstIndex = nextChildIndex(firstIndex, shuffleModeEnabled);

                if (firstIndex == -1) {
                    return -1;
                }
            }

            firstWindow = windowOffsets[firstIndex];
            // The child's first window index is local, so its window offset turns it into a global
            // index.
            return firstWindow + this.children[firstIndex].getFirstWindowIndex(shuffleModeEnabled);
        } else
            return -1;
    }

    @Override
    public final int getIndexOfPeriod(Object uid) {
        int childIndex;

        // Only Pair uids, the form getPeriod and getUidOfPeriod produce, can match; anything else
        // gives -1.
        if (!(uid instanceof Pair)) {
            return -1;
        } else {
            Pair uidPair = (Pair) uid;
            Object firstUid = uidPair.first;
            Object secondUid = uidPair.second;

            // The first element selects the child and the second is looked up inside it; a miss at
            // either level returns -1. Example: a pair whose child sits at index 1, with
            // periodOffsets[1] equal to 4 and local period 2, yields 6.
            Integer index = (Integer) childIndexByUid.get(firstUid);

            if (index == null) {
                childIndex = -1;
            } else {
                childIndex = index;
            }

            if (childIndex == -1)
                return -1;
            else {
                int periodInChild = children[childIndex].getIndexOfPeriod(secondUid);
                return periodInChild == -1 ? -1 : periodOffsets[childIndex] + periodInChild;
            }
        }
    }

    @Override
    public final int getLastWindowIndex(boolean shuffleModeEnabled) {
        int lastIndex;
        if (childCount != 0) {
            int permutation[];

            if (shuffleModeEnabled) {
                permutation = shuffleOrder.permutation;

                if (permutation.length > 0)
                    lastIndex = permutation[permutation.length - 1];
                else
                    lastIndex = -1;
            } else {
                lastIndex = childCount - 1;
            }

            while(children[lastIndex].isEmpty()) {
                lastIndex = previousChildIndex(lastIndex, shuffleModeEnabled);
                if (lastIndex == -1)
                    return -1;
            }

            int windowOffset = windowOffsets[lastIndex];
            return windowOffset + children[lastIndex].getLastWindowIndex(shuffleModeEnabled);
        } else
            return -1;
    }

    @Override
    public final int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // The child is the one binarySearchFloor picks from windowOffsets for windowIndex + 1; its
        // offset is then subtracted to get the child-local index.
        int childIndex = ArrayUtils.binarySearchFloor(windowOffsets, windowIndex + 1, false, false);
        int firstWindowInChild = windowOffsets[childIndex];
        // Mode 2 reaches the child as 0, and mode 2 is instead honoured at the end of this method
        // through getFirstWindowIndex.
        int nextWindowIndexInChild = children[childIndex].getNextWindowIndex(windowIndex - firstWindowInChild, repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);

        if (nextWindowIndexInChild != -1) {
            return firstWindowInChild + nextWindowIndexInChild;
        } else {
            // Past the child's last window, the next non-empty child in the active order supplies
            // its first window.
            childIndex = nextChildIndex(childIndex, shuffleModeEnabled);

            while (childIndex != -1) {
                if (!children[childIndex].isEmpty()) {
                    firstWindowInChild = windowOffsets[childIndex];
                    return firstWindowInChild + children[childIndex].getFirstWindowIndex(shuffleModeEnabled);
                }

                childIndex = nextChildIndex(childIndex, shuffleModeEnabled);
            }
        }

        // With no later window, mode 2 restarts from the first window of the whole timeline; every
        // other mode ends with -1.
        return repeatMode == 2 ? this.getFirstWindowIndex(shuffleModeEnabled) : -1;
    }

    @Override
    public final PeriodHolder getPeriod(int periodIndex, PeriodHolder period, boolean setIds) {
        // Periods are located the same way through periodOffsets; the child's window index is then
        // shifted by that child's window offset.
        int childIndex = ArrayUtils.binarySearchFloor(periodOffsets, periodIndex + 1, false, false);
        int firstWindowInChild = windowOffsets[childIndex];
        int offset = periodOffsets[childIndex];
        children[childIndex].getPeriod(periodIndex - offset, period, setIds);
        period.windowIndex += firstWindowInChild;
        if (setIds) {
            Object childUid = uids[childIndex];
            Object periodUid = period.uid;
            // getClass throws NullPointerException if the child left the period uid null, before
            // it is wrapped in a Pair with the child uid. getIndexOfPeriod and getPeriodByUid take
            // that Pair form back.
            periodUid.getClass();
            period.uid = Pair.create(childUid, periodUid);
        }

        return period;
    }

    @Override
    public final PeriodHolder getPeriodByUid(Object uid, PeriodHolder period) {
        // Expects the Pair form produced here; after the child fills the holder, the incoming uid
        // is stored back unchanged.
        Pair uidPair = (Pair) uid;
        Object firstUid = uidPair.first;
        Object secondUid = uidPair.second;

        Integer index = (Integer) childIndexByUid.get(firstUid);
        int childIndex;
        if (index == null) {
            childIndex = -1;
        } else {
            childIndex = index;
        }

        int firstWindowInChild = windowOffsets[childIndex];
        children[childIndex].getPeriodByUid(secondUid, period);
        period.windowIndex += firstWindowInChild;
        period.uid = uid;
        return period;
    }

    @Override
    public final int getPeriodCount() {
        return periodCount;
    }

    @Override
    public final int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // Mirrors getNextWindowIndex. The child is asked first, with mode 2 turned into 0. Earlier
        // non-empty children then supply their last window. Finally, mode 2 wraps to the overall
        // last window.
        int properChildIindex = ArrayUtils.binarySearchFloor(windowOffsets, windowIndex + 1, false, false);

        int firstWindowInChild = windowOffsets[properChildIindex];
        int previousWindowIndexInChild = children[properChildIindex].getPreviousWindowIndex(windowIndex - firstWindowInChild, repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);

        if (previousWindowIndexInChild != -1) {
            return firstWindowInChild + previousWindowIndexInChild;
        } else {
            for(properChildIindex = previousChildIndex(properChildIindex, shuffleModeEnabled); properChildIindex != -1; properChildIindex = previousChildIndex(properChildIindex, shuffleModeEnabled)) {
                if (!children[properChildIindex].isEmpty()) {
                    firstWindowInChild = windowOffsets[properChildIindex];
                    return firstWindowInChild + children[properChildIindex].getLastWindowIndex(shuffleModeEnabled);
                }
            }
        }

        return repeatMode == 2 ? this.getLastWindowIndex(shuffleModeEnabled) : -1;
    }

    @Override
    public final Object getUidOfPeriod(int periodIndex) {
        int properChildIindex = ArrayUtils.binarySearchFloor(periodOffsets, periodIndex + 1, false, false);
        int firstPeriodInChild = periodOffsets[properChildIindex];
        Object periodUid = children[properChildIindex].getUidOfPeriod(periodIndex - firstPeriodInChild);

        // Example: child uid A and child period uid p give Pair(A, p).
        return Pair.create(uids[properChildIindex], periodUid);
    }

    @Override
    public final WindowHolder getWindow(int windowIndex, WindowHolder window, long defaultPositionProjectionUs) {
        int properWindowIndex = ArrayUtils.binarySearchFloor(windowOffsets, windowIndex + 1, false, false);
        int firstWindowInChild = windowOffsets[properWindowIndex];
        int firstPeriodInChild = periodOffsets[properWindowIndex];

        children[properWindowIndex].getWindow(windowIndex - firstWindowInChild, window, defaultPositionProjectionUs);
        Object windowUid = uids[properWindowIndex];
        Object windowHolderUid = window.uid;
        // A child window uid equal to SINGLE_WINDOW_UID is replaced by the child uid alone; any
        // other is paired with it. The period range is shifted by the child's period offset, so
        // local periods 0 to 1 in a child with offset 4 become 4 to 5.
        if (WindowHolder.SINGLE_WINDOW_UID != windowHolderUid) {
            window.uid = Pair.create(windowUid, windowHolderUid);
        } else {
            window.uid = windowUid;
        }

        window.firstPeriodIndex += firstPeriodInChild;
        window.lastPeriodIndex += firstPeriodInChild;
        return window;
    }

    @Override
    public final int getWindowCount() {
        return windowCount;
    }

    /**
     * In shuffle mode, inverse[childIndex] is used as the child's position in permutation, and the
     * entry one position later is returned; -1 marks the end of either order. Example: with
     * permutation 2, 0, 1 and inverse 1, 2, 0, child 1 follows child 0.
     */
    public final int nextChildIndex(int childIndex, boolean shuffleModeEnabled) {
        int permutation[];

        if (shuffleModeEnabled) {
            permutation = shuffleOrder.inverse;
            return permutation[childIndex] + 1 < shuffleOrder.permutation.length ? shuffleOrder.permutation[permutation[childIndex] + 1] : -1;
        } else {
            return childIndex < childCount - 1 ? childIndex + 1 : -1;
        }
    }

    /**
     * Same lookup one position back; the first child in the active order has no predecessor and
     * yields -1.
     */
    public final int previousChildIndex(int childIndex, boolean shuffleModeEnabled) {
        int permutation[];

        if (shuffleModeEnabled) {
            permutation = shuffleOrder.inverse;
            return permutation[childIndex] - 1 < 0 ? -1 : shuffleOrder.permutation[permutation[childIndex] - 1];
        } else {
            return childIndex > 0 ? childIndex - 1 : -1;
        }
    }

    /**
     * Builds the children array in list order from each holder's getSource.
     */
    private static Timeline[] timelinesOf(ArrayList<ValueSource> parameters) {
        Timeline[] timelines = new Timeline[parameters.size()];
        int timelineIndex = 0;

        for(Iterator<ValueSource> iterator = parameters.iterator(); iterator.hasNext();) {
            ValueSource holder = iterator.next();
            timelines[timelineIndex] = holder.getSource();
            timelineIndex += 1;
        }

        return timelines;
    }

    /**
     * uids[i] comes from getValue of the same holder as timelines[i], so the two arrays stay
     * aligned.
     */
    private static Object[] uidsOf(ArrayList<ValueSource> parameters) {
        Object[] uids = new Object[parameters.size()];
        int timelineIndex = 0;

        for(Iterator<ValueSource> iterator = parameters.iterator(); iterator.hasNext();) {
            ValueSource holder = iterator.next();
            uids[timelineIndex] = holder.getValue();
            timelineIndex += 1;
        }

        return uids;
    }
}
