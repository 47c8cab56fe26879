// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's React context: its native modules by name, the running activity, the activity event
 * listeners, and the JavaScript side that receives emitted events (none until one is set: events
 * are then dropped).
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new ConcurrentHashMap<>();
    private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;
    private volatile RCTDeviceEventEmitter javaScriptSide = (name, data) -> {};

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> created) {
        for (NativeModule module : created) {
            modules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void setJavaScriptSide(RCTDeviceEventEmitter receiver) {
        javaScriptSide = receiver;
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(javaScriptSide);
    }
}
