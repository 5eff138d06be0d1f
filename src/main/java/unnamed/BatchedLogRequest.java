/*
 * Value object that wraps a list of log requests. Its equality, hash and text form all come from
 * that list's contents.
 */
package unnamed;

import java.util.ArrayList;

public final class BatchedLogRequest extends LogRequest {
   public final ArrayList logRequests;

   public BatchedLogRequest(ArrayList logRequests) {
      this.logRequests = logRequests;
   }

   /**
    * Two instances are equal when their lists hold equal elements in the same order, as
    * ArrayList.equals compares them.
    */
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (other instanceof LogRequest) {
         ArrayList otherRequests = ((BatchedLogRequest)((LogRequest)other)).logRequests;
         return this.logRequests.equals(otherRequests);
      } else {
         return false;
      }
   }

   public final int hashCode() {
      // Mixes the list hash with the constant 1000003, so an empty list hashes to 1 ^ 1000003 =
      // 1000002.
      return this.logRequests.hashCode() ^ 1000003;
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("BatchedLogRequest{logRequests=");
      builder.append(this.logRequests);
      builder.append("}");
      return builder.toString();
   }
}
