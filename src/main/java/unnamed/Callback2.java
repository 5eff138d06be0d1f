/*
 * Callback that receives a result value and a ResultInfo in one call.
 */
package unnamed;

public interface Callback2 {
   void onResult(Object value, ResultInfo info);
}
