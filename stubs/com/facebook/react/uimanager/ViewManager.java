// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.uimanager;

/** A native view type; the app registers none. */
public abstract class ViewManager<T, C> {}
