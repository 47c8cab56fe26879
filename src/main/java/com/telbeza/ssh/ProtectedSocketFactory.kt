package com.telbeza.ssh

import android.net.VpnService
import android.util.Log

import com.jcraft.jsch.SocketFactory

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Socket Factory that creates "protected" sockets.
 * 
 * When a VPN is active, all forwarded traffic (SOCKS/HTTP/Local ports)
 * MUST be protected to prevent routing loops where they try to go through
 * the VPN they are hosting.
 */
class ProtectedSocketFactory(
    private val vpnService: VpnService?
) : SocketFactory {

    companion object {
        private const val TAG = "ProtectedSocketFactory"
    }

    override fun createSocket(host: String, port: Int): Socket {
        Log.i(TAG, "Creating protected socket to $host:$port")
        val socket = Socket()
        
        // Protect the socket if we have a VPN service reference
        if (vpnService != null) {
            // protect() must run before connect() so the socket's route bypasses the VPN
            // interface. A false result is only logged, and the connection still proceeds.
            val protected = vpnService.protect(socket)
            if (protected) {
                Log.i(TAG, "Socket protected successfully")
            } else {
                Log.w(TAG, "Failed to protect socket - VPN routing may fail")
            }
        }
        
        // The timeouts and options are set after connect. A 0 read timeout means reads block
        // indefinitely, so a dead peer is found only through keep-alive or an error.
        socket.connect(InetSocketAddress(host, port), 30000) // 30s connect timeout
        socket.soTimeout = 0 // No read timeout (infinite)
        socket.tcpNoDelay = true // Disable Nagle's algorithm for lower latency
        socket.keepAlive = true // Enable TCP keep-alive
        
        Log.i(TAG, "Protected socket connected to $host:$port")
        return socket
    }

    override fun getInputStream(socket: Socket): InputStream {
        return socket.getInputStream()
    }

    override fun getOutputStream(socket: Socket): OutputStream {
        return socket.getOutputStream()
    }
}
