package unnamed;

/**
 * Callback that receives a single ListenerResult through deliver.
 */
public interface ResultListener {
  void deliver(ListenerResult error);
}
