/*
 * Singly linked node pairing a task with the executor meant to run it. `next` chains nodes, and
 * `EMPTY_NODE` is a shared instance with a null task and executor.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutionNode {
    public static final ExecutionNode EMPTY_NODE = new ExecutionNode();
    public final Runnable runnable;
    public final Executor executor;
    public ExecutionNode next;
    
    public ExecutionNode(final Runnable runnable, final Executor executor) {
        this.runnable = runnable;
        this.executor = executor;
    }
    
    public ExecutionNode() {
        this.runnable = null;
        this.executor = null;
    }
}
