/*
 * Captures a target, an argument and a kind at construction, so each instance performs the same
 * action every time it runs. The switch in run casts both objects to the types that kind expects,
 * and a mismatch throws ClassCastException. The actions span fragment transitions, developer
 * tooling, messaging, job scheduling, reflection-based referrer setup, thread priority and a
 * SOCKS5 server.
 */
package app;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.devsupport.DefaultDevLoadingViewImplementation;
import com.facebook.react.devsupport.DevSupportManagerBase;
import com.facebook.react.devsupport.interfaces.PackagerStatusCallback;
import com.facebook.react.fabric.mounting.SurfaceMountingManager;
import com.facebook.react.internal.ChoreographerProvider;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.ImageDownload;
import com.telbeza.ssh.Socks5Server;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.Callable;

// Runs one of several deferred actions, selected by kind, on a target and an argument.
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch taken in run; any value outside 0 to 17 takes the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Fixes kind 2, so running this instance applies the rect to the view.
     */
    public TaskRunnable(ViewRectHelper helper, View view, Rect rect) {
        this.kind = 2;
        this.target = view;
        this.argument = rect;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
        case 0:
            {
                ((RunTracker) target).getClass();
                // The finally block makes the tracker's finish run even when the wrapped runnable
                // throws, and that exception still propagates.
                try {
                    ((Runnable) argument).run();
                } finally {
                    ((RunTracker) target).finish();
                }
                break;
            }
        case 1:
            DefaultDevLoadingViewImplementation.b((DefaultDevLoadingViewImplementation) target, (String) argument);
            break;
        case 2:
            ViewRectHelper.applyRect((View) target, (Rect) argument);
            break;
        case 3:
            {
                androidx.fragment.app.e runnable = (FragmentTransitionInfo) target;
                androidx.fragment.app.y operation = (androidx.fragment.app.y) argument;
                Intrinsics.k(runnable, "$transitionInfo");
                Intrinsics.k(operation, "$operation");
                runnable.a();
                if (Log.isLoggable("FragmentManager", 2)) {
                    operation.toString();
                }
                break;
            }
        case 4:
            DevLoadingModule.a((DevLoadingModule) target, (String) argument);
            break;
        case 5:
            DevSupportManagerBase.d((DevSupportManagerBase) target, (PackagerStatusCallback) argument);
            break;
        case 6:
            DevSupportManagerBase.g((DevSupportManagerBase) target, (Exception) argument);
            break;
        case 7:
            ImageDownload.a((ImageDownload) target, (TaskResultSource) argument);
            break;
        case 8:
            {
                final int schedulerField = JobInfoSchedulerService.b;
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
                break;
            }
        case 9:
            MessageQueueThreadImpl.c((SimpleSettableFuture) target, (Callable) argument);
            break;
        case 10:
            {
                BackgroundThreadFactory stats = (BackgroundThreadFactory) target;
                Runnable runnable = (Runnable) argument;
                Intrinsics.k(stats, "this$0");
                Intrinsics.k(runnable, "$runnable");
                try {
                    // Priority 10 is the Android background priority; a failure to set it is
                    // ignored so the runnable still runs.
                    android.os.Process.setThreadPriority(10);
                } catch (Throwable ignored) {
                }
                runnable.run();
                break;
            }
        case 11:
            {
                ((ProfileInstallerInitializer) target).getClass();
                // API 28 and later get the handler from AsyncHandlers.create on the main looper;
                // older versions use a plain main-looper Handler.
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? AsyncHandlers.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the delay falls between 5000 and 5999
                // milliseconds.
                long randomDelay = new Random().nextInt(Math.max(1000, 1)) + 5000;
                handler.postDelayed(new ContextRunnable((Context) argument, 1), randomDelay);
                break;
            }
        case 12:
            {
                Object[] args = new Object[] {(Context) argument};
                ReferrerFetcher self = (ReferrerFetcher) target;
                // The client library is reached only through reflection: newBuilder(context) is
                // called statically on the client class, build() returns the client, and a dynamic
                // proxy implementing the listener interface is passed to startConnection.
                try {
                    Class<?> builderClass = ReferrerFetcher.clientClass;
                    Object builder = builderClass.getMethod("newBuilder", Context.class).invoke(null, args);
                    self.client = builder.getClass().getMethod("build").invoke(builder);
                    self.listener = Proxy.newProxyInstance(ReferrerFetcher.listenerClass.getClassLoader(),
                            new Class[] {ReferrerFetcher.listenerClass}, new ReferrerListenerHandler(self));
                    builderClass.getMethod("startConnection", ReferrerFetcher.listenerClass).invoke(self.client, self.listener);
                } catch (Exception exception) {
                    PrintStream err = System.err;
                    err.println("RNInstallReferrerClient exception. getInstallReferrer will be unavailable: " + exception.getMessage());
                    exception.printStackTrace(err);
                }
                break;
            }
        case 13:
            ReactChoreographer.c((ReactChoreographer) target, (ChoreographerProvider) argument);
            break;
        case 14:
            {
                ReactInstanceManager manager = (ReactInstanceManager) target;
                ReactInstanceManager.d((ReactApplicationContext) argument, manager);
                break;
            }
        case 15:
            ((TypefaceReceiver) target).applyTypeface((Typeface) argument);
            break;
        case 16:
            // Hands an accepted client socket to the SOCKS5 server's handler.
            Socks5Server.handleAcceptedClient((Socks5Server) target, (Socket) argument);
            break;
        case 17:
            {
                androidx.fragment.app.f impl = (androidx.fragment.app.f) target;
                Intrinsics.k(impl, "this$0");
                androidx.fragment.app.y holder = (androidx.fragment.app.y) argument;
                // The holder is removed from both collections, b first and then c.
                impl.b.remove(holder);
                impl.c.remove(holder);
                break;
            }
        // Every unmatched kind, negative values included, lands here, so the target must then be a
        // SurfaceMountingManager.
        default:
            SurfaceMountingManager.b((SurfaceMountingManager) target, (View) argument);
            break;
        }
    }
}
