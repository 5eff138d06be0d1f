/*
 * Owns a SimpleArrayList created in the constructor, and clearList works on the list's size and
 * backing elements array directly.
 */
package unnamed;

public class ListHolderBase extends ClearableHolder {
   public final SimpleArrayList list;

   public ListHolderBase() {
      SimpleArrayList items = new SimpleArrayList();
      this.list = items;
   }

   @Override
   public final void clearList() {
      SimpleArrayList items = this.list;
      int size = items.size;
      Object[] elements = items.elements;
      if(size > 0) {
         elements[0].getClass();
         DiagnosticsSupplier.throwClassCast();
      } else {
         for(int index = 0; index < size; ++index) {
            elements[index] = null;
         }

         items.size = 0;
      }

   }
}
