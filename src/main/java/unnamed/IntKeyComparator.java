/*
 * One Comparator type whose mode byte picks the ordering and the type both arguments are cast to,
 * so passing objects of another type throws ClassCastException. Modes 0 to 6 each order one kind
 * of item; any other mode falls back to natural String order. byTimestamp is the shared mode-0
 * instance.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.util.Comparator;

public final class IntKeyComparator implements Comparator {
    public static final IntKeyComparator byTimestamp = new IntKeyComparator((byte) 0);
    public final byte mode;

    public IntKeyComparator(byte mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                DelayedRunnable left = (DelayedRunnable) a;
                DelayedRunnable right = (DelayedRunnable) b;
                // Mode 0 sorts by ascending deadline using == and >, so the result is always -1, 0
                // or 1.
                if (left.deadline == right.deadline) {
                    return 0;
                }
                return left.deadline > right.deadline ? 1 : -1;
            }
            case 1: {
                ByteBuffer x = (ByteBuffer) a;
                ByteBuffer y = (ByteBuffer) b;
                if (x.capacity() == y.capacity()) {
                    return 0;
                }
                return x.capacity() > y.capacity() ? 1 : -1;
            }
            case 2: {
                // Compares characters from index 4 on, then falls back to length.
                String s1 = (String) a;
                String s2 = (String) b;
                // With both strings shorter than five characters the loop does not run and only
                // the lengths decide; for "abcdX" against "zzzzA" index 4 gives 'X' over 'A', so
                // the result is 1 despite the earlier letters.
                int limit = Math.min(s1.length(), s2.length());
                for (int i = 4; i < limit; i++) {
                    char c1 = s1.charAt(i);
                    char c2 = s2.charAt(i);
                    if (c1 != c2) {
                        return c1 > c2 ? 1 : -1;
                    }
                }
                int la = s1.length();
                int lb = s2.length();
                if (la == lb) {
                    return 0;
                }
                return la > lb ? 1 : -1;
            }
            case 3: {
                View v1 = (View) a;
                View v2 = (View) b;
                float z1 = ViewZUtils.getZ(v1);
                float z2 = ViewZUtils.getZ(v2);
                // Mode 3 is descending: the view with the larger Z value comes first.
                if (z1 > z2) {
                    return -1;
                }
                return z1 < z2 ? 1 : 0;
            }
            case 4: {
                PositionItem t1 = (PositionItem) a;
                PositionItem t2 = (PositionItem) b;
                RecyclerView view = t1.recyclerView;
                // Mode 4 puts items with a RecyclerView before those without, then pinned items
                // first, then larger offset first, since t2 is subtracted from t1, then ascending
                // rank.
                if ((view == null) != (t2.recyclerView == null)) {
                    return view == null ? 1 : -1;
                }
                if (t1.pinned != t2.pinned) {
                    return t1.pinned ? -1 : 1;
                }
                int positionDiff = t2.offset - t1.offset;
                if (positionDiff != 0) {
                    return positionDiff;
                }
                int types = t1.rank - t2.rank;
                return types != 0 ? types : 0;
            }
            case 5: {
                SortableItem l = (SortableItem) a;
                SortableItem r = (SortableItem) b;
                // Mode 5 sorts by ascending priority; mode 6 below sorts views top edge first.
                return l.priority - r.priority;
            }
            case 6: {
                View v1 = (View) a;
                View v2 = (View) b;
                return v1.getTop() - v2.getTop();
            }
            default: {
                return ((String) a).compareTo((String) b);
            }
        }
    }
}
