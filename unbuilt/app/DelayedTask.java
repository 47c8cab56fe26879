/*
 * A scheduled task that hands its key to the callback when run; the time goes to ScheduledTask.
 */
package app;

public final class DelayedTask extends ScheduledTask {
   public final TaskKey future;
   public final TaskCallback callback;

   public DelayedTask(TaskKey future, long time, TaskCallback callback) {
      super(time);
      this.future = future;
      this.callback = callback;
   }

   @Override
   public final void run() {
      this.callback.execute(this.future);
   }

   @Override
   public final String toString() {
      // Appends the callback's text to the base description.
      return super.toString() + this.callback;
   }
}
