package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Keeps one shared shuffled order of the indices 0 to count-1 and links each index to its
 * neighbours in that order as a closed cycle, so stepping forward or back visits every index once
 * before wrapping. reshuffle must run before lookups, since the maps start empty.
 */
public abstract class ShuffleCycle {
    public static final ArrayList order = new ArrayList();
    public static final HashMap previousOf = new HashMap();
    public static final HashMap nextOf = new HashMap();

    public static int getPrevious(int index) {
        Integer previous;
        return (previous = (Integer) previousOf.getOrDefault(index, -1)) == null?-1:previous.intValue();
    }

    public static int[] getNeighbors(int index, int count) {
        int fallback;
        if(index >= 0 && index < count) {
            fallback = index;
        } else {
            fallback = 0;
        }

        int next = -1;
        int previous;
        if(index >= 0) {
            previous = getPrevious(index);
            Integer value;
            if((value = (Integer) nextOf.getOrDefault(index, -1)) != null) {
                next = value;
            }
        } else {
            previous = -1;
        }

        // Any neighbour that is missing or not below count falls back: with count 3 and index 5
        // both become 0, and a negative index yields [0,0].
        return new int[]{
            previous < 0 || previous >= count ? fallback : previous,
            next < 0 || next >= count ? (index >= 0 ? fallback : 0) : next
        };
    }

    public static void reshuffle(int count) {
        if(order.size() != count) {
            // Growing a non-empty order appends only the new indices, shuffled among themselves,
            // so the existing sequence stays; shrinking or starting empty rebuilds and shuffles
            // the whole order.
            if(count > order.size() && !order.isEmpty()) {
                ArrayList added = new ArrayList();
                for(int position = order.size(); position < count; ++position) {
                    added.add(Integer.valueOf(position));
                }

                Collections.shuffle(added);
                order.addAll(added);
            } else {
                order.clear();

                for(int position = 0; position < count; ++position) {
                    order.add(Integer.valueOf(position));
                }

                Collections.shuffle(order);
            }

            previousOf.clear();
            nextOf.clear();

            for (int position = 0; position < order.size(); ++position) {
                // The modulo closes the cycle: for order [2,0,1], previousOf is {2:1,0:2,1:0} and
                // nextOf is {2:0,0:1,1:2}.
                previousOf.put(order.get(position), order.get((order.size() + position - 1) % order.size()));
                nextOf.put(order.get(position), order.get((position + 1) % order.size()));
            }
        }
    }
}
