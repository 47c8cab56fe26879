/*
 * Forwards activity lifecycle callbacks to a shared ActivityTracker. It counts started activities
 * and notifies the tracker after each activity resumes.
 */
package app;

import android.app.Activity;

public final class ActivityLifecycleObserver extends ActivityCallbacksAdapter {
   final ActivityTracker tracker;

   public ActivityLifecycleObserver(ActivityTracker tracker) {
      this.tracker = tracker;
   }

   @Override
   public void onActivityPostResumed(Activity activity) {
      RuntimeHelpers.checkNotNull(activity, "activity");
      this.tracker.activityResumed();
   }

   @Override
   public void onActivityPostStarted(Activity activity) {
      RuntimeHelpers.checkNotNull(activity, "activity");
      ActivityTracker tracker = this.tracker;
      // The count moves from 0 to 1 only on the first start, so ON_START is sent once, and only
      // while startPending is set; later starts at 2, 3 and so on skip it.
      int started = tracker.startedCount + 1;
      tracker.startedCount = started;
      if (started == 1 && tracker.startPending) {
         tracker.registry.handleEvent(LifecycleEvent.ON_START);
         tracker.startPending = false;
      }

   }
}
