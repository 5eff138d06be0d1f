/*
 * Pooled key identified by an array size and an array class; equality compares the size and the
 * class by identity, and recycle offers the key back to its queue.
 */
package unnamed;

public final class CacheKey implements Poolable {
   public int size;
   public Class<?> arrayClass;
   public final StrategyFactory queue;

   public CacheKey(StrategyFactory queue) {
      this.queue = queue;
   }

   @Override
   public final void recycle() {
      this.queue.offer(this);
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof CacheKey) {
         CacheKey key = (CacheKey)other;
         if(this.size == key.size && this.arrayClass == key.arrayClass) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Hash is size times 31 plus the class hash (0 for a null class), so keys that are equal
      // hash alike.
      int hash = this.size * 31;
      Class<?> type = this.arrayClass;
      return hash + (type != null ? type.hashCode() : 0);
   }

   @Override
   public final String toString() {
      return "Key{size=" + this.size + "array=" + this.arrayClass + "}";
   }
}
