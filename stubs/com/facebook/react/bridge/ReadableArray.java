// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
