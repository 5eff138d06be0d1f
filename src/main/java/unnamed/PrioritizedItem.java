/*
 * Immutable base holding an item's key, owner, timing, priority, placement and size fields, with a
 * compareTo that orders by sortOrder against a plain Long.
 */
package unnamed;

public abstract class PrioritizedItem implements Comparable {
   public final String key;
   public final ItemOwner owner;
   public final long createdAt;
   public final int priority;
   public final long sortOrder;
   public final ItemOptions options;
   public final String path;
   public final String label;
   public final long size;
   public final long offset;
   public final boolean pinned;

   public PrioritizedItem(String key, ItemOwner owner, long createdAt, int priority, long sortOrder, ItemOptions options, String path, String label, long size, long offset, boolean pinned) {
      this.key = key;
      this.owner = owner;
      this.createdAt = createdAt;
      this.priority = priority;
      this.sortOrder = sortOrder;
      this.options = options;
      this.path = path;
      this.label = label;
      this.size = size;
      this.offset = offset;
      this.pinned = pinned;
   }

   @Override
   public final int compareTo(Object other) {
      // The argument must be a Long, not another item: anything else throws ClassCastException,
      // and null throws NullPointerException on unboxing. Example: sortOrder 5 against 7 gives -1,
      // and against 5 gives 0.
      Long otherOrder = (Long) other;
      byte result;
      if (this.sortOrder > otherOrder) {
         result = 1;
      } else if (this.sortOrder < otherOrder) {
         result = -1;
      } else {
         result = 0;
      }

      return result;
   }
}
