package unnamed;

public interface EventListener {
    /**
     * Single callback that receives a Dialog2 together with a Bundle2.
     */
    void onEvent(Dialog2 dialog2, Bundle2 bundle2);
}
