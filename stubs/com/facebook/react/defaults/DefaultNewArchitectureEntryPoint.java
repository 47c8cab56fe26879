// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    /** Fabric is React Native's renderer, which does not run here. */
    public static final boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {}
}
