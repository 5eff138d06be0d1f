/*
 * Iterator over views that yields each view before its descendants. It keeps the parent-level
 * iterators on a stack while a child level is walked, and it refuses removal.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Walks a view tree depth-first, descending into view groups and resuming the parent level once a child level runs out.
public final class ViewTreeIterator implements Iterator {
   public Iterator current;
   /**
    * Suspended parent-level iterators, with the innermost last.
    */
   public final ArrayList stack;

   public ViewTreeIterator(ArrayIterator iterator) {
      this.stack = new ArrayList();
      this.current = iterator;
   }

   public final boolean hasNext() {
      // Checking only the current level is enough, because next pops every exhausted level before
      // it returns.
      return this.current.hasNext();
   }

   public final Object next() {
      Object next = this.current.next();
      View view = (View)next;
      ViewGroup group;
      if (view instanceof ViewGroup) {
         group = (ViewGroup)view;
      } else {
         group = null;
      }

      ArrayIterator children = null;
      if (group != null) {
         children = new ArrayIterator(group, (byte)1);
      }

      ArrayList stack = this.stack;
      // A group with at least one child saves the current level and descends into it; an empty
      // group counts as a leaf.
      if (children != null && children.hasNext()) {
         stack.add(this.current);
         this.current = children;
      } else {
         // Pops levels until one still has items or none remain. For a root [A, C] where A holds
         // only B, returning B exhausts A's level and returns to the root, so C comes next.
         while(!this.current.hasNext() && !stack.isEmpty()) {
            if (stack.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }

            this.current = (Iterator)StringFormat.getFromEnd(1, stack);
            if (stack.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }

            stack.remove(stack.size() - 1);
         }
      }

      return next;
   }

   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
