/*
 * Orders tasks by flag 4 group, then by ascending priority, then by ascending sequence, so earlier
 * sequences break priority ties.
 */
package unnamed;

public final class PriorityTask extends BaseTask implements Comparable {
    public long sequence;
    public PriorityTask(int flags) {
        super(flags);
    }

    @Override
    public final int compareTo(Object o) {
        PriorityTask task = (PriorityTask) o;
        // Sort in ascending order; tasks without flag 4 come first
        if (this.hasFlag(4) != task.hasFlag(4)) {
            return this.hasFlag(4) ? 1 : -1;
        }

        long diff = this.priority - task.priority;
        if (diff == 0) {
            // Two tasks compare equal only when both priority and sequence match.
            diff = sequence - task.sequence;
            if (diff == 0) {
                return 0;
            }
        }
        return diff <= 0 ? -1 : 1;
    }
}
