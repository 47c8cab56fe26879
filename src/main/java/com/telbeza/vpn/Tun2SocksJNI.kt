package com.telbeza.vpn

/**
 * JNI wrapper for hev-socks5-tunnel (libtun2socks_jni.so)
 */
class Tun2SocksJNI {

    companion object {
        /**
         * Loads the JNI bridge once, when the companion is first used; a load failure is
         * swallowed, so the external calls fail later instead.
         */
        init {
            try {
                System.loadLibrary("tun2socks_jni")
            } catch (e: UnsatisfiedLinkError) {
                // The external calls fail instead
            }
        }
    }

    /**
     * Start the tunnel with given configuration
     * @param libPath Absolute path to libhev-socks5-tunnel.so
     * @param config YAML configuration string
     * @param tunFd TUN file descriptor to use
     * @return true if started successfully
     */
    external fun start(libPath: String, config: String, tunFd: Int): Boolean

    /**
     * Stop the tunnel
     */
    external fun stop()

    /**
     * Check if tunnel is running
     */
    external fun isRunning(): Boolean

    /**
     * Get tunnel statistics
     * @return counters reported by the native tunnel, or null
     */
    external fun getStats(): LongArray?

    /**
     * Start BadVPN binary.
     *
     * @param binaryPath        path to the binary
     * @param tunFd             TUN file descriptor
     * @param tunMtu            TUN MTU
     * @param socksServerAddr   SOCKS5 address (e.g. "127.0.0.1:1080")
     * @param udpgwServerAddr   UDP gateway address (e.g. "127.0.0.1:7300")
     * @param tunIp             TUN IP (e.g. "10.0.0.2")
     * @param tunNetmask        TUN netmask (e.g. "255.255.255.0")
     * @return true if the binary started successfully
     */
    external fun startBadvpnBinary(
        binaryPath: String,
        tunFd: Int,
        tunMtu: Int,
        socksServerAddr: String,
        udpgwServerAddr: String,
        tunIp: String,
        tunNetmask: String
    ): Boolean

    /**
     * Check whether the BadVPN binary process is running
     */
    external fun isBadvpnBinaryRunning(): Boolean

    /**
     * Stop subprocess BadVPN binary
     */
    external fun stopBadvpnBinary()
}
