/*
 * Pairs a Runnable with the Executor that should run it and links pairs through next into a singly
 * linked list; EMPTY is a shared entry whose fields are both null.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorCommand {
   public static final ExecutorCommand EMPTY = new ExecutorCommand((Runnable)null, (Executor)null);
   public final Runnable command;
   public final Executor executor;
   public ExecutorCommand next;

   public ExecutorCommand(Runnable command, Executor executor) {
      this.command = command;
      this.executor = executor;
   }
}
