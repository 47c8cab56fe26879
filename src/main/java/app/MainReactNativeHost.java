package app;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.telbeza.dnsvpn.DnsVpnPackage;
import com.telbeza.ssh.SSHPackage;

import java.util.Arrays;
import java.util.List;

/** The React Native host of the app, with the packages of its native modules. */
public final class MainReactNativeHost extends ReactNativeHost {

    public MainReactNativeHost(Application application) {
        super(application);
    }

    @Override
    public List<ReactPackage> getPackages() {
        return Arrays.asList(new DnsVpnPackage(), new SSHPackage());
    }
}
