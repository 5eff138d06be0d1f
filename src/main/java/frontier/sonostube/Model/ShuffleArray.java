/*
 * Keeps one random play order for indices 0 to size minus 1 as a circular chain in static maps.
 * updateArray builds it, and getNext and getPrev then walk forward or back, wrapping from the last
 * index to the first.
 */
package frontier.sonostube.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShuffleArray {

    // The random arrangement container
    private static final List<Integer> numbers = new ArrayList<>();

    private static final Map<Integer, Integer> prevMap = new HashMap<>();

    private static final Map<Integer, Integer> nextMap = new HashMap<>();

    /**
     * A new order is drawn only when the stored list's length differs from size. For shuffled [2,
     * 0, 1], next maps 2 to 0, 0 to 1 and 1 to 2, and prev is the reverse.
     */
    public static void updateArray(int size) {
        if (numbers.size() != size) {
            // rebuild the shuffled order and its neighbour links
            numbers.clear();
            prevMap.clear();
            nextMap.clear();
            // A single item links to itself, and a size of zero or less leaves both maps empty.
            if (size == 1) {
                prevMap.put(0, 0);
                nextMap.put(0, 0);
            } else if (size > 1) {
                for (int i = 0; i < size; i++)
                    numbers.add(i);

                // shuffle the numbers
                Collections.shuffle(numbers);
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        prevMap.put(numbers.get(i), numbers.get(size - 1));
                        nextMap.put(numbers.get(i), numbers.get(1));
                    } else if (i == (size - 1)) {
                        prevMap.put(numbers.get(i), numbers.get(size - 2));
                        nextMap.put(numbers.get(i), numbers.get(0));
                    } else {
                        prevMap.put(numbers.get(i), numbers.get(i - 1));
                        nextMap.put(numbers.get(i), numbers.get(i + 1));
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for an index outside the chain, including any call made before updateArray has
     * filled the maps.
     */
    public static int getNext(int curIndex) {
        if (nextMap.containsKey(curIndex)) {
            return nextMap.get(curIndex);
        } else {
            return -1;
        }
    }

    public static int getPrev(int curIndex) {
        if (prevMap.containsKey(curIndex)) {
            return prevMap.get(curIndex);
        } else {
            return -1;
        }
    }
}
