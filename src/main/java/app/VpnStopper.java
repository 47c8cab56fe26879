package app;

import com.telbeza.ssh.SSHVpnService;

/** Stops the running SSH VPN at once. */
public final class VpnStopper {

    private VpnStopper() {}

    public static void stop() {
        SSHVpnService.Companion.forceCleanup();
    }
}
