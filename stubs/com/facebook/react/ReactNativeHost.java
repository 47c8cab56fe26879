// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Lists the app's packages; the host creates their native modules. */
public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public abstract List<ReactPackage> getPackages();
}
