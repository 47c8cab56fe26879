// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** The JavaScript side's receiver of native events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
