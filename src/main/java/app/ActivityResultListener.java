package app;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.telbeza.dnsvpn.DnsVpnModule;

/** Answers DnsVpnModule.prepareVpn's consent request with whether the user allowed the VPN. */
public final class ActivityResultListener implements ActivityEventListener {

    private static final int VPN_REQUEST_CODE = 25;

    private final DnsVpnModule module;

    public ActivityResultListener(DnsVpnModule module) {
        this.module = module;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_REQUEST_CODE) return;
        Promise promise = module.vpnPermissionPromise;
        module.vpnPermissionPromise = null;
        if (promise != null) promise.resolve(resultCode == Activity.RESULT_OK);
    }
}
