package com.telbeza.dnsvpn

import android.content.Context

/**
 * The DNS VPN's native library: it holds the API host and path and checks the app's signature.
 */
object Native {
    init {
        System.loadLibrary("dnsvpn")
    }

    external fun getApiHost(): String

    external fun getApiPath(): String

    external fun verifyAppSignature(context: Context): Int

    external fun isEnvironmentClean(): Int
}
