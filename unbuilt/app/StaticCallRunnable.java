/*
 * Runs one static action chosen by kind: kind 0 reads a static field of the alarm scheduler
 * receiver and discards the value, kinds 1 and 2 each call one static method, and any other kind
 * calls a third.
 */
package app;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.runtime.ReactHostImpl;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class StaticCallRunnable implements Runnable {

    public final int kind;

    public StaticCallRunnable(int kind) {
        this.kind = kind;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                int i = AlarmManagerSchedulerBroadcastReceiver.a_3;
                return;
            case 1:
                ReactHostImpl.M();
                return;
            case 2:
                ReactInstanceManager.g();
                return;
            default:
                ReactInstanceManager.a();
                return;
        }
    }
}
