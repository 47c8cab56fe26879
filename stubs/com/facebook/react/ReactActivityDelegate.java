// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

/** Connects a ReactActivity to the application's ReactHost. */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate() {
        getReactHost().onHostResume(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(activity, requestCode, resultCode, data);
    }
}
