package app;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telbeza.dnsvpn.DnsVpnModule;
import com.telbeza.dnsvpn.DnsVpnService;

/** Sends each DnsVpnService log line to the JavaScript side as a "DnsVpnLog" event. */
public final class ServiceLogBridge implements DnsVpnService.LogCallback {

    private final DnsVpnModule module;

    public ServiceLogBridge(DnsVpnModule module) {
        this.module = module;
    }

    @Override
    public void onLog(String line) {
        // Like the module's state events, a failed emit is swallowed.
        try {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DnsVpnLog", line);
        } catch (Exception ignored) {
        }
    }
}
