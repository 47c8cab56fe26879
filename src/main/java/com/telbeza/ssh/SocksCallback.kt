package com.telbeza.ssh

/**
 * Told by Socks5Server what each forwarded connection moved: channel to client as received,
 * client to channel as sent.
 */
interface SocksCallback {
    fun onBytesTransferred(received: Long, sent: Long)
}
