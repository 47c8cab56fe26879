// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.defaults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Map;
import java.util.WeakHashMap;

/** One host per application: its React context holds the native modules of every package. */
public final class DefaultReactHost implements ReactHost {
    private static final Map<Context, DefaultReactHost> HOSTS = new WeakHashMap<>();

    private final ReactApplicationContext reactContext;

    private DefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : reactNativeHost.getPackages()) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    public static synchronized ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        return HOSTS.computeIfAbsent(context, c -> new DefaultReactHost(c, reactNativeHost));
    }

    @Override
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    @Override
    public void onHostResume(Activity activity) {
        reactContext.setCurrentActivity(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}
