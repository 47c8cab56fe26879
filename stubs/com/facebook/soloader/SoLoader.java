// Stand-in for SoLoader (stubs/): the served library cannot initialise under Robolectric, which
// gives the app neither a source directory nor a native library directory to load from.
package com.facebook.soloader;

import android.content.Context;

/** Keeps the application and the mapping of merged native library names. */
public final class SoLoader {
    private static Context applicationContext;
    private static ExternalSoMapping externalSoMapping;

    private SoLoader() {}

    public static synchronized void init(Context context, ExternalSoMapping mapping) {
        applicationContext = context.getApplicationContext();
        externalSoMapping = mapping;
    }
}
