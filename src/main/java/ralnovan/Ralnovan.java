package ralnovan;

import go.Seq;

public abstract class Ralnovan {
    
    private Ralnovan() {}

    // called by other classes of this package to make sure the native side is initialized
    public static void touch() {}

    private static native void _init();
    
    /**
     * Each flag is a distinct bit (1, 2, 4, 8), so they can be OR'd together, e.g. KEEPALIVE|DNS =
     * 5, and passed as connect's flags.
     */
    public static final long UDPGW_FLAG_KEEPALIVE = 1L;

    public static final long UDPGW_FLAG_DNS = 4L;

    public static final long UDPGW_FLAG_IPV6 = 8L;

    public static final long UDPGW_PORT_START = 8501L;

    public static final long UDPGW_FLAG_REBIND = 2L;

    public static final long UDPGW_PORT_END = 8520L;

    public static native void connect(String host, long port, String user, String password, long flags);
    
    public static native void disconnect();
    
    public static native boolean isConnected();
    
    public static native long getBytesDown();
    
    public static native long getBytesUp();

    static {
        // The library must be loaded by Seq.touch before _init runs, because _init is itself a
        // native method.
        Seq.touch(); // for loading the native library
        _init();
    }
}
