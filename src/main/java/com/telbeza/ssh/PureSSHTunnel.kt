package com.telbeza.ssh

import android.util.Log

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.Session

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Pure SSH Tunnel Implementation
 * 
 * Simple TCP forwarding through an SSH direct-tcpip channel.
 * No protocol awareness, pure byte forwarding.
 * 
 * Client connects to local port, sends 6-byte destination (4 IP + 2 port),
 * then pure byte-for-byte forwarding through SSH channel to that destination.
 */
class PureSSHTunnel(
    private val session: Session,
    private val localPort: Int = 1080
) {
    companion object {
        private const val TAG = "PureSSHTunnel"
        /**
         * Used as both the read chunk and the buffer size in each forwarding direction.
         */
        private const val BUFFER_SIZE = 16384  // 16KB buffer for high throughput
    }
    
    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null
    private val isRunning = AtomicBoolean(false)
    
    // Stats for monitoring
    val bytesReceived = AtomicLong(0)  // From SSH to client
    val bytesSent = AtomicLong(0)      // From client to SSH
    val activeConnections = AtomicLong(0)
    
    /**
     * Start the pure SSH tunnel.
     * Listens on localhost:localPort and forwards all connections through SSH.
     */
    fun start(): Boolean {
        if (isRunning.get()) {
            Log.w(TAG, "Pure SSH tunnel already running")
            return true
        }
        
        return try {
            serverSocket = ServerSocket(localPort, 100, InetAddress.getByName("127.0.0.1"))
            executor = Executors.newCachedThreadPool()
            // The flag is set only after the socket is bound and the pool exists, so the accept
            // loop never starts with either missing.
            isRunning.set(true)
            
            Log.i(TAG, "Pure SSH tunnel started on 127.0.0.1:$localPort")
            
            executor?.execute {
                acceptLoop()
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Pure SSH tunnel: ${e.message}", e)
            false
        }
    }
    
    /**
     * Stop the tunnel
     */
    fun stop() {
        // getAndSet makes stop() idempotent: only the first caller does the teardown.
        if (!isRunning.getAndSet(false)) return
        
        Log.i(TAG, "Stopping Pure SSH tunnel...")
        
        try {
            // Closing the server socket unblocks accept() with an exception, which the accept loop
            // ignores once isRunning is false.
            serverSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing server socket: ${e.message}")
        }
        
        // shutdownNow interrupts the worker threads, but a thread blocked on socket I/O is
        // released only when its socket closes.
        executor?.shutdownNow()
        executor = null
        serverSocket = null
        
        Log.i(TAG, "Pure SSH tunnel stopped. Stats: TX=${bytesSent.get()}, RX=${bytesReceived.get()}")
    }
    
    fun isRunning(): Boolean = isRunning.get()
    
    /**
     * Accepts local connections until stopped; ends when no server socket is left.
     */
    private fun acceptLoop() {
        while (isRunning.get()) {
            try {
                // A null server socket means stop() has cleared it, so the loop exits.
                val client = serverSocket?.accept() ?: break
                activeConnections.incrementAndGet()
                Log.d(TAG, "New tunnel connection from ${client.remoteSocketAddress}")
                executor?.execute {
                    handleClient(client)
                    // This runs after handleClient returns, including on its error paths, because
                    // handleClient catches everything itself.
                    activeConnections.decrementAndGet()
                }
            } catch (e: Exception) {
                if (isRunning.get()) {
                    Log.e(TAG, "Accept error: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Handle a new client connection.
     * 
     * Protocol:
     * 1. Client sends 6-byte destination: 4 bytes IP + 2 bytes port (big-endian)
     * 2. We open an SSH direct-tcpip channel to that destination
     * 3. Pure byte-for-byte forwarding begins
     */
    private fun handleClient(clientSocket: Socket) {
        var channel: ChannelDirectTCPIP? = null
        
        try {
            // The 60 s limit covers waiting for the 6-byte header; forwarding lifts it, so a client
            // that only downloads is not cut off.
            clientSocket.soTimeout = 60000  // 60 sec read timeout
            clientSocket.tcpNoDelay = true
            
            val clientInput = clientSocket.getInputStream()
            
            // ============================================
            // Step 1: Read destination from client
            // Send 6 bytes: 4 IP + 2 port (big-endian)
            // ============================================
            val destBuffer = ByteArray(6)
            var bytesRead = 0
            // read() may return fewer bytes than asked for, so the loop continues until all 6
            // header bytes have arrived. End of stream returns before any channel is opened.
            while (bytesRead < 6) {
                val read = clientInput.read(destBuffer, bytesRead, 6 - bytesRead)
                if (read == -1) {
                    Log.w(TAG, "Connection closed before destination info")
                    return
                }
                bytesRead += read
            }
            
            // Parse destination
            val destIp = "${destBuffer[0].toInt() and 0xFF}.${destBuffer[1].toInt() and 0xFF}.${destBuffer[2].toInt() and 0xFF}.${destBuffer[3].toInt() and 0xFF}"
            // The port is big-endian; bytes 0x1F 0x90 give 8080.
            val destPort = ((destBuffer[4].toInt() and 0xFF) shl 8) or (destBuffer[5].toInt() and 0xFF)
            
            Log.d(TAG, "Tunnel request to $destIp:$destPort")
            
            // ============================================
            // Step 2: Open SSH direct-tcpip channel
            // ============================================
            if (!session.isConnected) {
                Log.e(TAG, "SSH session not connected")
                return
            }
            
            channel = session.openChannel("direct-tcpip") as ChannelDirectTCPIP
            channel.setHost(destIp)
            channel.setPort(destPort)
            // Taken before connect: JSch drops what arrives while a channel has no input stream
            val channelInput = channel.getInputStream()
            
            // Connect the channel (opens SSH tunnel)
            channel.connect(10000)  // 10 sec timeout
            Log.d(TAG, "SSH channel established to $destIp:$destPort")
            
            // ============================================
            // Step 3: Pure byte forwarding (bidirectional)
            // ============================================
            clientSocket.soTimeout = 0
            forwardData(clientSocket, channel, channelInput)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error handling tunnel client: ${e.message}")
        } finally {
            try {
                // Both directions' finally blocks also disconnect and close, so this may run a
                // second time; any errors from that are ignored.
                channel?.disconnect()
                clientSocket.close()
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
        }
    }
    
    /**
     * Bidirectional pure byte forwarding between client and SSH channel.
     * No modifications to data - just forward bytes back and forth.
     */
    private fun forwardData(clientSocket: Socket, channel: ChannelDirectTCPIP, channelInput: java.io.InputStream) {
        val channelOutput = channel.getOutputStream()
        val clientInput = clientSocket.getInputStream()
        val clientOutput = clientSocket.getOutputStream()
        
        // Thread 1: Client -> SSH Channel (outgoing)
        val outgoingThread = Thread {
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                // The loop also stops when the tunnel is stopped, even though the bytes are still
                // flowing.
                while (channel.isConnected && !clientSocket.isClosed && isRunning.get()) {
                    val available = clientInput.available()
                    // When no bytes are already buffered, one byte is read with a blocking call,
                    // so data is forwarded as soon as it arrives. A return of 0 sends nothing and
                    // loops again.
                    val first = if (available > 0) 1 else clientInput.read(buffer, 0, 1)
                    if (first == -1) break
                    
                    if (first > 0) {
                        // With buffered data, at most BUFFER_SIZE bytes are drained in one read;
                        // for example, available 40000 gives a 16384-byte read.
                        val toRead = if (available > 0) minOf(available, BUFFER_SIZE) else 1
                        val read = if (available > 0) {
                            clientInput.read(buffer, 0, toRead)
                        } else {
                            // We already read one byte
                            1
                        }
                        
                        if (read == -1) break
                        
                        // The count is read when data was available, otherwise the single byte
                        // read at buffer[0].
                        channelOutput.write(buffer, 0, if (available > 0) read else 1)
                        // Flushing after each chunk sends it at once rather than leaving it in the
                        // channel's buffer.
                        channelOutput.flush()
                        bytesSent.addAndGet((if (available > 0) read else 1).toLong())
                    }
                }
            } catch (e: Exception) {
                // Connection closed or error - this is normal during disconnect
            } finally {
                try {
                    // Whichever direction ends first closes both sides, which unblocks the other
                    // thread's read so both joins return.
                    channel.disconnect()
                    clientSocket.close()
                } catch (e: Exception) {}
            }
        }
        
        // Thread 2: SSH Channel -> Client (incoming)
        val incomingThread = Thread {
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                while (channel.isConnected && !clientSocket.isClosed && isRunning.get()) {
                    // A blocking read; the loop ends on EOF from the channel or when the socket is
                    // closed by the other thread.
                    val read = channelInput.read(buffer)
                    if (read == -1) break
                    
                    clientOutput.write(buffer, 0, read)
                    clientOutput.flush()
                    bytesReceived.addAndGet(read.toLong())
                }
            } catch (e: Exception) {
                // Connection closed or error - this is normal during disconnect
            } finally {
                try {
                    channel.disconnect()
                    clientSocket.close()
                } catch (e: Exception) {}
            }
        }
        
        outgoingThread.start()
        incomingThread.start()
        
        // Wait for both directions to complete
        try {
            // The handler thread stays blocked here until both directions finish, so the
            // connection is counted as active until then.
            outgoingThread.join()
            incomingThread.join()
        } catch (e: InterruptedException) {
            // Interrupted during shutdown
        }
    }
    
    /**
     * Get current statistics
     */
    fun getStats(): Map<String, Long> = mapOf(
        "bytesReceived" to bytesReceived.get(),
        "bytesSent" to bytesSent.get(),
        "activeConnections" to activeConnections.get()
    )
}
