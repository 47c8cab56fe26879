// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react

/** What the application hands React Native: its package list and the host built from it. */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}
