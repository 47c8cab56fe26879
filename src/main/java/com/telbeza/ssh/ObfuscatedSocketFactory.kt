package com.telbeza.ssh

import android.util.Log

import com.jcraft.jsch.SocketFactory

import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Random

/**
 * Socket factory that splits the first bytes of the outgoing stream
 * into single-byte writes with small random delays, so the start of the
 * SSH handshake is not sent as one recognizable packet.
 */
class ObfuscatedSocketFactory(
    private val fragmentSize: Int = 1
) : SocketFactory {
    
    companion object {
        private const val TAG = "ObfuscatedSocket"
    }
    
    override fun createSocket(host: String, port: Int): Socket {
        Log.i(TAG, "Creating fragmented socket to $host:$port...")
        val startTime = System.currentTimeMillis()
        
        // Options are set before connect() so that the buffer sizes can apply to the TCP
        // handshake. The 64-byte send buffer is a hint that the OS may round up.
        val socket = Socket().apply {
            // Disable Nagle's algorithm - send packets immediately (crucial for low latency)
            tcpNoDelay = true
            
            // Keep connection alive to detect dead connections faster
            keepAlive = true
            
            // 30 sec read timeout
            soTimeout = 30000
            
            // Small send buffer for interactive low-latency sessions
            sendBufferSize = 64  // Ultra small: 64 bytes (minimize delays)
            receiveBufferSize = 65536  // 64KB receive (plenty for incoming data)
        }
        
        // Connect with timeout
        try {
            Log.i(TAG, "Connecting socket to $host:$port (8s timeout)...")
            // An 8 s connect limit, separate from the 30 s read timeout set above.
            socket.connect(
                InetSocketAddress(host, port),
                8000
            )
            val elapsed = System.currentTimeMillis() - startTime
            Log.i(TAG, "Socket connected to $host:$port in ${elapsed}ms")
        } catch (e: SocketTimeoutException) {
            val elapsed = System.currentTimeMillis() - startTime
            Log.e(TAG, "Socket connection TIMEOUT after ${elapsed}ms to $host:$port")
            // Close errors are swallowed so the original connect exception is the one rethrown.
            try { socket.close() } catch (ex: Exception) {}  // Clean up
            throw e
        } catch (e: ConnectException) {
            val elapsed = System.currentTimeMillis() - startTime
            Log.e(TAG, "Socket connection REFUSED after ${elapsed}ms to $host:$port: ${e.message}")
            try { socket.close() } catch (ex: Exception) {}
            throw e
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            Log.e(TAG, "Socket connection FAILED after ${elapsed}ms to $host:$port: ${e.message}")
            try { socket.close() } catch (ex: Exception) {}
            throw e
        }
        
        return socket
    }
    
    override fun getInputStream(socket: Socket): InputStream {
        return socket.getInputStream()
    }
    
    override fun getOutputStream(socket: Socket): OutputStream {
        // Every byte JSch writes passes through the fragmenting wrapper, but only the first 50
        // bytes are slowed; reads are returned unwrapped.
        return FragmentingOutputStream(socket.getOutputStream(), fragmentSize)
    }
    
    /**
     * Output stream that fragments writes to avoid pattern detection
     */
    private class FragmentingOutputStream(
        private val underlying: OutputStream,
        private val fragmentSize: Int
    ) : OutputStream() {
        
        private val random = Random()
        private var byteCount = 0  // Track total bytes sent
        /**
         * The limit counts bytes, not writes. Up to 50 single-byte writes each get a flush and a
         * 1–5 ms sleep, which adds roughly 50–250 ms to the start of the connection.
         */
        private val maxFragmentedBytes = 50  // Only fragment the first 50 bytes
        
        override fun write(b: Int) {
            underlying.write(b)
            byteCount++
            // Only add delay during the first bytes, then go full speed
            if (byteCount <= maxFragmentedBytes) {
                // The flush pushes each byte out on its own so it is not merged with the next;
                // tcpNoDelay on the socket stops Nagle's algorithm from batching them.
                underlying.flush()
                try {
                    Thread.sleep((1 + random.nextInt(5)).toLong())  // 1-5ms
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so callers still see the interruption; the
                    // byte has already been written.
                    Thread.currentThread().interrupt()
                }
            }
            // After maxFragmentedBytes, data flows at full speed (no more byte-by-byte)
        }
        
        override fun write(b: ByteArray, off: Int, len: Int) {
            // Past the fragmented prefix, pass through in bulk at full speed
            if (byteCount >= maxFragmentedBytes) {
                underlying.write(b, off, len)
                byteCount += len
                return
            }
            
            // Within the prefix, send byte-by-byte
            for (i in off until off + len) {
                // Each byte is routed through write(Int) so the counter and delay logic stay in
                // one place.
                write(b[i].toInt())
            }
        }
        
        override fun write(b: ByteArray) {
            write(b, 0, b.size)
        }
        
        override fun flush() {
            underlying.flush()
        }
        
        override fun close() {
            underlying.close()
        }
    }
    
    /**
     * Not referenced anywhere in this class.
     */
    enum class PayloadType {
        HTTP_CONNECT,
        HTTP_GET,
        HTTP_POST,
        WEBSOCKET,
        NONE
    }
}
