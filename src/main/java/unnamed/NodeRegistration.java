/*
 * Rejects a non-empty node list with an exception from StringFormat2.createException. It then adds
 * the new object to the owner's nodes list unless the list already contains it.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Adds itself to the registrations of its owner when created.
 */
public final class NodeRegistration {
   public final InsetsState owner;
   public final ArrayList entries;
   public int count;
   public boolean closed;

   public NodeRegistration(InsetsState owner, ArrayList nodes) {
      this.owner = owner;
      this.entries = new ArrayList();
      // Only empty node lists are accepted.
      if (nodes.size() > 0) {
         throw StringFormat2.createException(0, nodes);
      }
      if (nodes.size() > 0) {
         throw StringFormat2.createException(0, nodes);
      }
      // The object becomes visible through the owner's list from here on, so owner and entries are
      // assigned before this point.
      ArrayList registrations = owner.nodes;
      if (!registrations.contains(this)) {
         registrations.add(this);
         int i = this.entries.size() - 1;
         if (i >= 0) {
            throw StringFormat2.createException(i, this.entries);
         }
         int last = this.entries.size() - 1;
         if (last >= 0) {
            throw StringFormat2.createException(last, this.entries);
         }
      }
   }

}
