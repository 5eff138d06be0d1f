/*
 * Abstract base that holds one untyped storage object, which its constructors fill with a bounded
 * deque, a map, a given object, or nothing. Abstract methods cover reads and writes of raw values
 * by offset, attach and detach hooks, and inset mapping.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class MemoryAccessor implements ProxyFactory {
   public Object storage;

   public MemoryAccessor(Object storage) {
      this.storage = storage;
   }

   /**
    * Kind 1 stores an empty LinkedHashMap, and every other kind stores an ArrayDeque sized for 20
    * items, the same cap enqueueBounded applies.
    */
   public MemoryAccessor(byte kind) {
      switch (kind) {
         case 1:
            this.storage = new LinkedHashMap();
            break;
         default:
            this.storage = new ArrayDeque(20);
      }

   }

   public abstract void onEvent(ContentWriteTask task);

   public String getName() {
      return null;
   }

   /**
    * Needs ArrayDeque storage, and once 20 entries are held it drops further entries without any
    * signal, so a 21st entry is simply skipped.
    */
   public final void enqueueBounded(EventEntry entry) {
      ArrayDeque queue = (ArrayDeque)this.storage;
      if (queue.size() < 20) {
         queue.offer(entry);
      }

   }

   public abstract void onAttach(Target target);

   public abstract void onDetach(Target target);

   public abstract bn2 mapArguments(bn2 insets, List arguments);

   public abstract InsetBounds resolveValue(Target target, InsetBounds bounds);

   public abstract double getDouble(long offset, Object target);

   public abstract float getFloat(long offset, Object target);

   /**
    * Casts storage to FileCodec and ignores the allocator, so it works only on instances built
    * around a FileCodec.
    */
   public final ResultFactory createProxy(Allocator allocator) {
      return new StorageProxy((FileCodec)this.storage, (byte)2);
   }

   public abstract void putBoolean(Object target, long offset, boolean value);

   public abstract void putDouble(Object target, long offset, double value);

   public abstract void putFloat(Object target, long offset, float value);

   public abstract boolean getBoolean(long offset, Object target);

   /**
    * Leaves storage null until something assigns it.
    */
   public MemoryAccessor() {
   }
}
