// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

/** Holds the app's React context and hands it the running activity and its results. */
public interface ReactHost {
    ReactApplicationContext getCurrentReactContext();

    void onHostResume(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
