/*
 * A task wrapping a coroutine created from block, with this task as both receiver and completion;
 * execute starts the coroutine through its interceptor.
 */
package app;

public final class SuspendingTask extends AbstractTask {
   public final Continuation coroutine;

   public SuspendingTask(ParentContext context, Continuation2 block) {
      super(context, false);
      this.coroutine = CoroutineUtils.createCoroutine(block, this, this);
   }

   @Override
   public final void execute() {
      Continuation continuation = this.coroutine;

      try {
         RuntimeHelpers.resumeCancellable(CoroutineUtils.intercepted(continuation), UnitValue.INSTANCE, null);
      } catch (Throwable error) {
         this.resumeWith(ResultUtils.createFailure(error));
         throw error;
      }
   }
}
