package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import androidx.activity.ReportFullyDrawnExecutorImpl;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.devsupport.BridgeDevSupportManager;
import com.facebook.react.devsupport.DefaultDevLoadingViewImplementation;
import com.facebook.react.devsupport.DoubleTapReloadRecognizer;
import com.facebook.react.fabric.mounting.SurfaceMountingManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.modules.debug.DevMenuModule;
import com.facebook.react.modules.debug.DevSettingsModule;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.facebook.react.runtime.ReactSurfaceImpl;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.firebase.installations.FirebaseInstallations;
import com.telbeza.ssh.Socks5Server;
import com.telbeza.vpn.Tun2Socks;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

/**
 * One Runnable type that picks its work by kind; target must have the type that kind's case casts
 * to.
 */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // A kind paired with a target of another type throws ClassCastException. Any kind not
        // listed, including negatives, falls to the default case.
        switch (kind) {
        case 0: {
            Activity activity = (Activity) target;
            // A finishing activity is left alone and nothing is recreated.
            if (!activity.isFinishing()) {
                // From API 28 the plain recreate is used without reflection.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate();
                    return;
                }
                // Only on API 26 and 27 is the reflected launch method required; below 26 the
                // reflective path ends in recreate().
                final boolean targetApi26 = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27;
                Method activityLaunchMethod = ActivityRelauncher.launchMethod;
                // Any missing reflected member skips straight to the plain recreate at the end.
                if ((!targetApi26 || activityLaunchMethod != null)
                        && (ActivityRelauncher.destroyMethod != null || ActivityRelauncher.relaunchMethod != null)) {
                    try {
                        // A null token or thread also falls through to the plain recreate.
                        final Object activityToken = ActivityRelauncher.tokenField.get(activity);
                        if (activityToken != null) {
                            final Object activityThread = ActivityRelauncher.instanceField.get(activity);
                            if (activityThread != null) {
                                final Application application = activity.getApplication();
                                // Callbacks are registered and the first dispatch posted before
                                // the relaunch, so both are in place when it happens.
                                final LifecycleCallbacks callbacks = new LifecycleCallbacks(activity);
                                application.registerActivityLifecycleCallbacks(callbacks);
                                ActivityRelauncher.handler.post(new DispatchRunnable(callbacks, activityToken, 2, false));
                                try {
                                    if (targetApi26) {
                                        // Arguments must match the reflected method's parameters
                                        // exactly; if invoke throws, the outer catch leads to the
                                        // plain recreate.
                                        activityLaunchMethod.invoke(
                                                activityThread,
                                                activityToken,
                                                null,
                                                null,
                                                0,
                                                false,
                                                null,
                                                null,
                                                false,
                                                false);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // The finally posts this second dispatch even when the
                                    // relaunch throws.
                                    ActivityRelauncher.handler.post(new DispatchRunnable(application, callbacks, 3, false));
                                }
                                // Skips the fallback so the activity is not recreated twice.
                                return;
                            }
                        }
                    }
                    catch (Throwable ignored) { }
                }
                // Relaunch path unavailable or failed: recreate the usual way.
                activity.recreate();
            }
            return;
        }
        case 1: {
            BridgeDevSupportManager.G((BridgeDevSupportManager) target);
            return;
        }
        case 2: {
            FragmentActivity fragmentActivity = (FragmentActivity) target;
            fragmentActivity.invalidateMenu();
            return;
        }
        case 3: {
            ReportFullyDrawnExecutorImpl executor = (ReportFullyDrawnExecutorImpl) target;
            Runnable runnable = executor.runnable;
            // Runs the stored runnable at most once; it is cleared only after run() returns
            // without throwing.
            if (runnable != null) {
                runnable.run();
                executor.runnable = null;
            }
            return;
        }
        case 4: {
            ReactHelper reactHelper = (ReactHelper) target;
            ReactHelper.runPosted(reactHelper);
            return;
        }
        case 5: {
            DefaultDevLoadingViewImplementation defaultDevLoadingViewImplementation = (DefaultDevLoadingViewImplementation) target;
            DefaultDevLoadingViewImplementation.c(defaultDevLoadingViewImplementation);
            return;
        }
        case 6: {
            DevLoadingModule devLoadingModule = (DevLoadingModule) target;
            DevLoadingModule.b(devLoadingModule);
            return;
        }
        case 7: {
            DevMenuModule devMenuModule = (DevMenuModule) target;
            DevMenuModule.a(devMenuModule);
            return;
        }
        case 8: {
            DevSettingsModule devSettingsModule = (DevSettingsModule) target;
            DevSettingsModule.b(devSettingsModule);
            return;
        }
        case 9: {
            DefaultHardwareBackBtnHandler defaultHardwareBackBtnHandler = (DefaultHardwareBackBtnHandler) target;
            DeviceEventManagerModule.a(defaultHardwareBackBtnHandler);
            return;
        }
        case 10: {
            DoubleTapReloadRecognizer doubleTapReloadRecognizer = (DoubleTapReloadRecognizer) target;
            DoubleTapReloadRecognizer.a(doubleTapReloadRecognizer);
            return;
        }
        case 11: {
            FirebaseInstallations firebaseInstallations = (FirebaseInstallations) target;
            FirebaseInstallations.d(firebaseInstallations);
            return;
        }
        case 12: {
            FontLoader loader = (FontLoader) target;
            // A cleared callback means the load was already completed or dropped; this returns
            // before fetching and without calling finish().
            synchronized (loader.lock) {
                if (loader.callback == null) {
                    // already finished.
                    return;
                }
            }
            Throwable th = null;
            try {
                FontEntry fontEntry = loader.fetch();
                int status = fontEntry.status;
                if (status == 2) {
                    synchronized (loader.lock) {
                    }
                }
                // Any status other than 0, including 2, fails the load.
                if (status != 0) {
                    throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                }

                Typeface typeface;
                EmojiMetadata metadata;
                // Each finally ends the section its own begin opened, so trace sections stay
                // balanced even when parsing throws.
                try {
                    TraceSection.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    Context context = loader.context;

                    typeface = TypefaceBuilder.impl.createTypeface(context, new FontEntry[]{ fontEntry }, 0);

                    MappedByteBuffer buffer = FontFileReader.mapFile(loader.context, fontEntry.path);
                    // Either a null buffer or a null typeface fails the load.
                    if (buffer == null || typeface == null) {
                        throw new RuntimeException("Unable to open file.");
                    }
                    try {
                        TraceSection.begin("EmojiCompat.MetadataRepo.create");
                        metadata = new EmojiMetadata(typeface, MetadataParser.parse(buffer));
                    } finally {
                        TraceSection.end();
                    }
                } finally {
                    TraceSection.end();
                }
                // The callback is read again under the lock, so one cleared during loading is
                // never called.
                synchronized (loader.lock) {
                    FontLoadCallback loadCallback = loader.callback;
                    if (loadCallback != null)
                        loadCallback.onLoaded(metadata);
                }
            } catch (Throwable th2) {
                // Any Throwable, including one thrown by onLoaded, is reported through onFailed.
                th = th2;
            }

            if (th != null) {
                synchronized (loader.lock) {
                    FontLoadCallback loadCallback = loader.callback;
                    if (loadCallback != null)
                        loadCallback.onFailed(th);
                }
            }
            // Reached after both success and failure, but not after the early return above.
            loader.finish();
            return;
        }
        case 13: {
            SimpleSettableFuture simpleSettableFuture = (SimpleSettableFuture) target;
            MessageQueueThreadImpl.b(simpleSettableFuture);
            return;
        }
        case 14: {
            MessageQueueThreadImpl messageQueueThreadImpl = (MessageQueueThreadImpl) target;
            MessageQueueThreadImpl.a(messageQueueThreadImpl);
            return;
        }
        case 15: {
            NetworkMonitor networkMonitor = (NetworkMonitor) target;
            // A SecurityException skips both the assignment and update(), leaving the previous
            // capabilities.
            try {
                networkMonitor.capabilities = networkMonitor.connectivityManager.getNetworkCapabilities(networkMonitor.network);
                networkMonitor.update();
            }
            catch (SecurityException ignored) {}
            return;
        }
        case 16: {
            ReceiverHelper receiverHelper = (ReceiverHelper) target;
            receiverHelper.refresh();
            return;
        }
        case 17: {
            ActivityTracker activityTracker = (ActivityTracker) target;
            // ON_PAUSE is sent only when no activity is resumed.
            if (activityTracker.resumedCount == 0) {
                activityTracker.paused = true;
                activityTracker.registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
            }
            // ON_STOP needs no started activity and paused already set, here or earlier, so it
            // never precedes ON_PAUSE from this task.
            if (activityTracker.startedCount == 0 && activityTracker.paused) {
                activityTracker.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                activityTracker.stopped = true;
            }
            return;
        }
        case 18: {
            ReferrerHolder holder = (ReferrerHolder) target;
            ReferrerClient referrerClient = holder.client;
            try {
                // Any reflective failure is logged to stderr; the saved referrer is then left
                // unchanged and endConnection is not reached.
                Object response = ReferrerClient.clientClass.getMethod("getInstallReferrer").invoke(referrerClient.clientInstance);
                String referrer = (String) ReferrerClient.detailsClass
                        .getMethod("getInstallReferrer").invoke(response);
                SharedPreferences.Editor editor = referrerClient.prefs.edit();
                editor.putString("installReferrer", referrer);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                ReferrerClient.clientClass.getMethod("endConnection").invoke(referrerClient.clientInstance);
            } catch (Exception e) {
                System.err.println("RNInstallReferrerClient exception. getInstallReferrer will be unavailable: " + e.getMessage());
                e.printStackTrace(System.err);
            }
            return;
        }
        case 19: {
            ReactChoreographer reactChoreographer = (ReactChoreographer) target;
            ReactChoreographer.b(reactChoreographer);
            return;
        }
        case 20: {
            ReactDelegate reactDelegate = (ReactDelegate) target;
            ReactDelegate.a(reactDelegate);
            return;
        }
        case 21: {
            ReactInstanceManager reactInstanceManager = (ReactInstanceManager) target;
            ReactInstanceManager.b(reactInstanceManager);
            return;
        }
        case 22: {
            ReactSurfaceImpl reactSurfaceImpl = (ReactSurfaceImpl) target;
            ReactSurfaceImpl.a(reactSurfaceImpl);
            return;
        }
        case 23: {
            UIManagerModule uIManagerModule = (UIManagerModule) target;
            UIImplementation uiImplementation = uIManagerModule.getUIImplementation();
            uiImplementation.dispatchViewUpdates(-1);
            return;
        }
        case 24: {
            ViewHolderHelper viewHolderHelper = (ViewHolderHelper) target;
            viewHolderHelper.apply();
            return;
        }
        case 25: {
            ViewRef ref = (ViewRef) target;
            View view;
            // A null ref or a view that is no longer available does nothing.
            if (ref != null && (view = ref.getView()) != null)
                view.bringToFront();
            return;
        }
        case 26: {
            Socks5Server.runAcceptLoop((Socks5Server) target);
            return;
        }
        case 27: {
            SurfaceMountingManager surfaceMountingManager = (SurfaceMountingManager) target;
            SurfaceMountingManager.a(surfaceMountingManager);
            return;
        }
        // Every kind above 27 lands here and must carry a Tun2Socks target.
        default: {
            final Tun2Socks socks2tun = (Tun2Socks) target;
            Tun2Socks.runMonitor(socks2tun);
            return;
        }
        }
    }
}
