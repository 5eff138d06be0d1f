/*
 * Declares lookups between int positions, long times and the items at a time.
 */
package unnamed;

import java.util.List;

public interface SampleTimeIndex {
    int getCount();

    long getTimeAt(int i);

    int getIndexAt(long j);

    List getItemsAt(long m);
}
