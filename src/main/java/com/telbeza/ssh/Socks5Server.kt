package com.telbeza.ssh

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.Session

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.experimental.or

/**
 * Minimal SOCKS5 server that:
 * - Listens on a local port
 * - Accepts SOCKS5 CONNECT requests
 * - Opens direct-tcpip channels on the SSH session
 * - Forwards data bidirectionally
 */
class Socks5Server(
    private val session: Session,
    private val localPort: Int = 1080,
    private var udpgwPort: Int = 7300,
    // Range of ports where badvpn-udpgw might be listening
    private val udpgwPortRangeStart: Int = 8501,
    private val udpgwPortRangeEnd: Int = 8520,
    /** Told what each forwarded connection moved */
    private val callback: SocksCallback? = null,
    /** Called when session becomes unhealthy (zombie detected) */
    private val onSessionUnhealthy: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "Socks5Server"

        // SOCKS5 protocol constants
        private const val SOCKS5_VERSION: Byte = 0x05
        private const val AUTH_NO_AUTH: Byte = 0x00
        private const val CMD_CONNECT: Byte = 0x01
        private const val CMD_BIND: Byte = 0x02
        private const val CMD_UDP_ASSOCIATE: Byte = 0x03
        private const val CMD_FWD_UDP: Byte = 0x05  // Non-standard: badvpn-udpgw forward
        private const val ADDR_TYPE_IPV4: Byte = 0x01
        private const val ADDR_TYPE_DOMAIN: Byte = 0x03
        private const val ADDR_TYPE_IPV6: Byte = 0x04
        private const val REPLY_SUCCESS: Byte = 0x00
        private const val REPLY_GENERAL_FAILURE: Byte = 0x01
        private const val REPLY_CONNECTION_NOT_ALLOWED: Byte = 0x02
        private const val REPLY_NETWORK_UNREACHABLE: Byte = 0x03
        private const val REPLY_HOST_UNREACHABLE: Byte = 0x04
        private const val REPLY_CONNECTION_REFUSED: Byte = 0x05

        // UDPGW flags
        private const val UDPGW_FLAG_KEEPALIVE: Byte = 0x01
        private const val UDPGW_FLAG_REBIND: Byte = 0x02
        private const val UDPGW_FLAG_DNS: Byte = 0x04
        private const val UDPGW_FLAG_IPV6: Byte = 0x08
    }

    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null
    private val isRunning = AtomicBoolean(false)

    // Limits concurrent channel open attempts on the SSH session
    private val channelOpenSemaphore = java.util.concurrent.Semaphore(20)

    // Channel statistics for debugging
    private var totalChannelAttempts = java.util.concurrent.atomic.AtomicInteger(0)
    private var successfulChannels = java.util.concurrent.atomic.AtomicInteger(0)
    private var failedChannels = java.util.concurrent.atomic.AtomicInteger(0)
    private var activeChannels = java.util.concurrent.atomic.AtomicInteger(0)
    private var peakActiveChannels = java.util.concurrent.atomic.AtomicInteger(0)
    private var totalBytesForwarded = AtomicLong(0)

    // Zombie session detection
    private var consecutiveChannelFailures = java.util.concurrent.atomic.AtomicInteger(0)
    private val ZOMBIE_SESSION_THRESHOLD = 10  // After 10 consecutive failures, session is likely dead
    private val sessionUnhealthyNotified = AtomicBoolean(false)

    // Failed host cache to avoid retrying dead hosts
    // Uses ConcurrentHashMap for thread safety
    private val failedHostsCache = ConcurrentHashMap<String, Pair<Int, Long>>()
    private val FAILED_HOST_THRESHOLD = 3  // After 3 failures, blacklist the host
    private val FAILED_HOST_BLACKLIST_MS = 30000L  // Blacklist for 30 seconds
    private val FAILED_HOST_CLEANUP_INTERVAL = 60000L  // Cleanup stale entries every minute
    private var lastFailedHostCleanup = System.currentTimeMillis()

    /**
     * Start the SOCKS5 server on a dedicated thread.
     * Returns true if started successfully.
     */
    fun start(): Boolean {
        if (isRunning.get()) return true
        return try {
            // The listener binds to loopback only, with a backlog of 50.
            serverSocket = ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"))
            executor = Executors.newCachedThreadPool()
            isRunning.set(true)

            // Accept loop in its own thread
            executor?.execute {
                while (isRunning.get()) {
                    try {
                        // A null server socket ends the accept loop; accept errors are swallowed
                        // and the loop goes on while running is true.
                        val clientSocket = serverSocket?.accept() ?: break
                        executor?.execute {
                            handleClient(clientSocket)
                        }
                    } catch (e: Exception) {
                        // Keep accepting while running
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Stop the SOCKS5 server.
     */
    fun stop() {
        // getAndSet makes stop run once even when called concurrently or twice.
        if (!isRunning.getAndSet(false)) return
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            // Ignore close errors
        }
        // shutdownNow interrupts the handler threads, but blocking socket reads end only when
        // their sockets close.
        executor?.shutdownNow()
        executor = null
        serverSocket = null
    }

    fun isRunning(): Boolean = isRunning.get()

    private fun handleClient(clientSocket: Socket) {
        try {
            // The thirty-second timeout covers only the handshake; forwarding raises it to two
            // minutes.
            clientSocket.soTimeout = 30000 // 30 second timeout for handshake
            clientSocket.tcpNoDelay = true
            val input = clientSocket.getInputStream()
            val output = clientSocket.getOutputStream()

            // === SOCKS5 Auth Handshake ===
            // Read greeting: VER NMETHODS METHODS...
            val ver = input.read()
            if (ver != SOCKS5_VERSION.toInt()) {
                clientSocket.close()
                return
            }

            val nMethods = input.read()
            // The method list is read only to drain it from the stream; no-auth is always chosen
            // regardless of what the client offers.
            if (nMethods <= 0 || nMethods > 255) {
                clientSocket.close()
                return
            }
            val methods = ByteArray(nMethods)
            var read = 0
            while (read < nMethods) {
                val n = input.read(methods, read, nMethods - read)
                if (n == -1) { clientSocket.close(); return }
                read += n
            }

            // Reply: VER, NO_AUTH
            output.write(byteArrayOf(SOCKS5_VERSION, AUTH_NO_AUTH))
            output.flush()

            // === SOCKS5 Request ===
            // Read: VER CMD RSV ATYP DST.ADDR DST.PORT
            val reqHeader = ByteArray(4)
            var totalRead = 0
            while (totalRead < 4) {
                val n = input.read(reqHeader, totalRead, 4 - totalRead)
                if (n == -1) { clientSocket.close(); return }
                totalRead += n
            }

            val reqVer = reqHeader[0].toInt() and 0xFF
            val reqCmd = reqHeader[1].toInt() and 0xFF
            val atyp = reqHeader[3].toInt() and 0xFF

            if (reqVer != SOCKS5_VERSION.toInt()) {
                sendReply(output, REPLY_GENERAL_FAILURE)
                clientSocket.close()
                return
            }

            val isUdpAssociate = (reqCmd == CMD_UDP_ASSOCIATE.toInt())
            val isFwdUdp = (reqCmd == CMD_FWD_UDP.toInt())
            // BIND and any other command are refused with a general failure after the header has
            // been read but before the address.
            if (reqCmd != CMD_CONNECT.toInt() && reqCmd != CMD_UDP_ASSOCIATE.toInt() && reqCmd != CMD_FWD_UDP.toInt()) {
                // BIND and unknown commands are not supported
                sendReply(output, REPLY_GENERAL_FAILURE)
                clientSocket.close()
                return
            }

            // Parse destination address
            val destHost: String
            val destPort: Int

            when (atyp) {
                ADDR_TYPE_IPV4.toInt() -> {
                    val addr = ByteArray(4)
                    readFully(input, addr)
                    // Addresses are turned back into text so the channel and blacklist key use one
                    // string form per host.
                    destHost = InetAddress.getByAddress(addr).hostAddress ?: ""
                }
                ADDR_TYPE_DOMAIN.toInt() -> {
                    val domainLen = input.read()
                    if (domainLen <= 0 || domainLen > 255) {
                        sendReply(output, REPLY_GENERAL_FAILURE)
                        clientSocket.close()
                        return
                    }
                    val domain = ByteArray(domainLen)
                    readFully(input, domain)
                    destHost = String(domain, Charsets.US_ASCII)
                }
                ADDR_TYPE_IPV6.toInt() -> {
                    val addr = ByteArray(16)
                    readFully(input, addr)
                    destHost = InetAddress.getByAddress(addr).hostAddress ?: ""
                }
                else -> {
                    sendReply(output, REPLY_GENERAL_FAILURE)
                    clientSocket.close()
                    return
                }
            }

            // Read port (big-endian)
            val portBytes = ByteArray(2)
            readFully(input, portBytes)
            // The port is big-endian: bytes 0x01 0xBB give 443.
            destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)

            // Handle FWD-UDP command (non-standard, for badvpn-udpgw)
            if (isFwdUdp) {
                // FWD-UDP and UDP ASSOCIATE skip the keepalive, the blacklist and the semaphore
                // used for CONNECT.
                handleFwdUdp(clientSocket, input, output, destHost, destPort, atyp)
                return
            }

            // Handle UDP ASSOCIATE command
            if (isUdpAssociate) {
                handleUdpAssociate(clientSocket, input, output)
                return
            }

            // === CHANNEL OPENING WITH RETRY AND SEMAPHORE ===
            try {
                // Check if session is still connected before trying to open channel
                if (!session.isConnected) {
                    sendReply(output, REPLY_NETWORK_UNREACHABLE)
                    clientSocket.close()
                    return
                }

                // Test if session is still alive by sending a keepalive
                try {
                    // A keepalive is sent before each channel open so a session that reports
                    // connected but can no longer write fails fast with network unreachable.
                    session.sendKeepAliveMsg()
                } catch (e: Exception) {
                    sendReply(output, REPLY_NETWORK_UNREACHABLE)
                    clientSocket.close()
                    return
                }

                // Check failed host cache - skip if host is blacklisted
                if (isHostBlacklisted(destHost, destPort)) {
                    sendReply(output, REPLY_HOST_UNREACHABLE)
                    clientSocket.close()
                    return
                }

                totalChannelAttempts.incrementAndGet()

                // Acquire semaphore to limit concurrent channel attempts
                channelOpenSemaphore.acquire()
                var channel: ChannelDirectTCPIP? = null
                var channelInput: java.io.InputStream? = null
                var lastException: Exception? = null
                val maxRetries = 3
                val channelOpenTimeout = 10000 // 10 seconds
                var actualAttempts = 0

                try {
                    for (attempt in 1..maxRetries) {
                        actualAttempts = attempt
                        if (channel != null) break  // Already have a channel
                        // A retry is abandoned when other connections have meanwhile pushed this
                        // host over the failure threshold.
                        if (attempt > 1 && isHostBlacklisted(destHost, destPort)) {
                            break
                        }
                        try {
                            val newChannel = session.openChannel("direct-tcpip") as ChannelDirectTCPIP
                            newChannel.setHost(destHost)
                            newChannel.setPort(destPort)
                            // Taken before connect: JSch drops what arrives while a channel has no
                            // input stream, such as a server's greeting
                            channelInput = newChannel.inputStream
                            newChannel.connect(channelOpenTimeout)
                            channel = newChannel
                            break  // Success
                        } catch (e: Exception) {
                            lastException = e
                            if (attempt < maxRetries) {
                                // Backoff grows linearly with the attempt number and no sleep
                                // follows the last attempt.
                                Thread.sleep((attempt * 200).toLong())  // Backoff: 200ms, 400ms
                            }
                        }
                    }
                } finally {
                    channelOpenSemaphore.release()
                }

                if (channel == null) {
                    failedChannels.incrementAndGet()
                    // Throwing here sends the request into the catch below, which records the host
                    // failure, counts toward zombie detection and replies host unreachable.
                    throw lastException ?: Exception("Failed to open channel after $actualAttempts attempts")
                }

                val activeAfter = activeChannels.incrementAndGet()
                successfulChannels.incrementAndGet()
                // Reset consecutive failure counter on success
                consecutiveChannelFailures.set(0)
                recordHostSuccess(destHost, destPort)

                // Update peak if needed
                var currentPeak = peakActiveChannels.get()
                // Compare-and-set retries until the peak is at least this connection's count, so
                // concurrent connections cannot overwrite a higher peak with a lower one.
                while (activeAfter > currentPeak) {
                    if (peakActiveChannels.compareAndSet(currentPeak, activeAfter)) break
                    currentPeak = peakActiveChannels.get()
                }

                // Send success response (connected to dest); a domain is not looked up here, so
                // it is answered with the unspecified address
                try {
                    sendReply(output, REPLY_SUCCESS, if (atyp == ADDR_TYPE_DOMAIN.toInt()) "0.0.0.0" else destHost, destPort)
                } catch (e: Exception) {
                    // The client is gone: the open channel is released and the host is not failed
                    channel.disconnect()
                    activeChannels.decrementAndGet()
                    clientSocket.close()
                    return
                }

                // === BIDIRECTIONAL FORWARDING ===
                forwardData(clientSocket, channel, channelInput!!, destHost, destPort)
            } catch (e: Exception) {
                recordHostFailure(destHost, destPort)

                // Detect zombie session - after too many consecutive failures
                if (consecutiveChannelFailures.incrementAndGet() >= ZOMBIE_SESSION_THRESHOLD &&
                    sessionUnhealthyNotified.compareAndSet(false, true)) {
                    onSessionUnhealthy?.invoke()
                }
                sendReply(output, REPLY_HOST_UNREACHABLE)
                clientSocket.close()
            }

        } catch (e: Exception) {
            try { clientSocket.close() } catch (_: Exception) {}
        }
    }

    private fun forwardData(clientSocket: Socket, channel: ChannelDirectTCPIP, channelInput: java.io.InputStream, destHost: String, destPort: Int) {
        val channelOutput = channel.outputStream
        val clientInput = clientSocket.getInputStream()
        val clientOutput = clientSocket.getOutputStream()

        // Optimize socket settings for throughput
        try {
            // Buffer sizes are hints to the socket; if the platform refuses them the defaults stay
            // and forwarding goes on.
            clientSocket.receiveBufferSize = 256 * 1024  // 256KB receive buffer
            clientSocket.sendBufferSize = 256 * 1024    // 256KB send buffer
            // With a two-minute timeout an idle client read throws a timeout, which the
            // client-to-channel loop treats as a cue to recheck the connection rather than as an
            // end.
            clientSocket.soTimeout = 120000  // 2 minute timeout
        } catch (e: Exception) {
            // Keep default socket settings
        }

        val running = AtomicBoolean(true)
        val clientToChannelBytes = AtomicLong(0)
        val channelToClientBytes = AtomicLong(0)

        // Client -> Channel
        val clientToChannel = Thread {
            val bufferSize = 64 * 1024
            var totalBytes = 0L
            var pendingBytes = 0  // Accumulate bytes before flush
            try {
                val buffer = ByteArray(bufferSize)
                while (running.get() && channel.isConnected && !clientSocket.isClosed) {
                    try {
                        val n = clientInput.read(buffer)
                        if (n == -1) break
                        channelOutput.write(buffer, 0, n)

                        // Batch small writes - only flush when available() is 0 or enough data is pending
                        totalBytes += n
                        pendingBytes += n
                        // Flushing when nothing more is waiting keeps interactive traffic moving,
                        // while bulk data is flushed at most once per buffer size.
                        if (pendingBytes >= bufferSize || clientInput.available() == 0) {
                            channelOutput.flush()
                            pendingBytes = 0
                        }
                    } catch (e: java.net.SocketTimeoutException) {
                        // Timeout is OK, just continue if still connected
                        if (!channel.isConnected || clientSocket.isClosed) break
                    }
                }
                channelOutput.flush()  // Final flush
                // The client is done sending: EOF goes to the remote side, which then closes
                channelOutput.close()
            } catch (e: java.io.IOException) {
                // Connection closed
            } catch (e: Exception) {
                // Ignore
            } finally {
                clientToChannelBytes.set(totalBytes)
                // Don't set running.set(false) here - let other direction finish
            }
        }

        // Channel -> Client
        val channelToClient = Thread {
            val bufferSize = 64 * 1024
            var totalBytes = 0L
            var pendingBytes = 0  // Accumulate bytes before flush
            try {
                val buffer = ByteArray(bufferSize)
                while (running.get() && channel.isConnected && !clientSocket.isClosed) {
                    val n = channelInput.read(buffer)
                    if (n == -1) {
                        break
                    }
                    clientOutput.write(buffer, 0, n)
                    totalBytes += n
                    pendingBytes += n

                    // Only flush every ~64KB or when stream has no more data waiting (reduces syscalls)
                    if (pendingBytes >= bufferSize || channelInput.available() == 0) {
                        clientOutput.flush()
                        pendingBytes = 0
                    }
                }
                clientOutput.flush()  // Final flush
            } catch (e: java.net.SocketTimeoutException) {
                // Normal - read timeout ends this direction
            } catch (e: java.io.IOException) {
                // Connection closed is normal at end of transfer
            } catch (e: Exception) {
                // Ignore
            } finally {
                channelToClientBytes.set(totalBytes)
                // Ending this direction stops the client-to-channel loop at its next check.
                running.set(false)
            }
        }

        // Start threads
        clientToChannel.start(); channelToClient.start()

        // Wait for both threads to finish naturally
        try {
            // Both directions are joined before the channel and socket are closed, so the byte
            // counts read below are final.
            clientToChannel.join()  // Wait for client->channel to finish
            channelToClient.join()  // Wait for channel->client to finish
        } catch (_: InterruptedException) {
            // If interrupted, set running to false to help threads exit
            running.set(false)
        }

        // Cleanup - disconnect channel if still connected
        try { channel.disconnect() } catch (_: Exception) {}
        try { clientSocket.close() } catch (_: Exception) {}

        // Decrement active channel count
        activeChannels.decrementAndGet()

        // Update total bytes forwarded
        val sent = clientToChannelBytes.get()
        val received = channelToClientBytes.get()
        totalBytesForwarded.addAndGet(sent + received)
        callback?.onBytesTransferred(received, sent)
    }

    /**
     * Handle UDP ASSOCIATE command.
     * Datagrams arrive on this TCP connection in SOCKS5 UDP format
     * (RSV, FRAG, ATYP, address, port) followed by a 2-byte payload length and the payload.
     * Each payload is forwarded through a direct-tcpip channel to its destination,
     * and responses are sent back to the client in the same format.
     */
    private fun handleUdpAssociate(clientSocket: Socket, input: java.io.InputStream, output: java.io.OutputStream) {
        // Reply for UDP ASSOCIATE - bind to 0.0.0.0:0 (client should not rely on this)
        sendReply(output, REPLY_SUCCESS, "0.0.0.0", 0)

        try {
            // Monitor the TCP connection - when it closes, UDP association ends
            val connectionChannels = ConcurrentHashMap<String, ChannelDirectTCPIP>()

            // The association lasts as long as the TCP connection and the SSH session; each
            // destination gets one channel, reused while it stays connected.
            while (!clientSocket.isClosed && session.isConnected) {
                // Read SOCKS5 UDP header
                // RSV (2 bytes) + FRAG (1 byte)
                val udpHeader = ByteArray(3)
                var read = 0
                while (read < 3) {
                    try {
                        val n = input.read(udpHeader, read, 3 - read)
                        if (n == -1) break
                        read += n
                    } catch (e: Exception) {
                        read = 0
                        break
                    }
                }
                // A short read or any read error ends the association rather than resyncing, since
                // the framing position is then unknown.
                if (read < 3) break

                val frag = udpHeader[2].toInt() and 0xFF

                // Read destination address based on ATYP
                val atyp = input.read()
                if (atyp == -1) break
                val destHost: String

                when (atyp) {
                    ADDR_TYPE_IPV4.toInt() -> {
                        val ip = ByteArray(4)
                        readFully(input, ip)
                        destHost = InetAddress.getByAddress(ip).hostAddress ?: ""
                    }
                    ADDR_TYPE_DOMAIN.toInt() -> {
                        val domainLen = input.read()
                        if (domainLen < 0) break
                        val domain = ByteArray(domainLen)
                        readFully(input, domain)
                        destHost = String(domain, Charsets.US_ASCII)
                    }
                    ADDR_TYPE_IPV6.toInt() -> {
                        val ip = ByteArray(16)
                        readFully(input, ip)
                        destHost = InetAddress.getByAddress(ip).hostAddress ?: ""
                    }
                    // The length of an unknown address is unknown, so the framing is lost
                    else -> break
                }

                // Read port (2 bytes, big-endian)
                val portBytes = ByteArray(2)
                readFully(input, portBytes)
                val destPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)

                // Read UDP payload length (2 bytes, big-endian)
                val lenBytes = ByteArray(2)
                readFully(input, lenBytes)
                val payloadLen = ((lenBytes[0].toInt() and 0xFF) shl 8) or (lenBytes[1].toInt() and 0xFF)

                // Read payload
                if (payloadLen <= 0 || payloadLen > 65535) continue
                val payload = ByteArray(payloadLen)
                readFully(input, payload)
                // Fragmentation not supported: a fragment is skipped whole
                if (frag != 0) continue

                // Open or reuse channel to destination
                val channelKey = "$destHost:$destPort"
                var channel = connectionChannels[channelKey]

                // A closed channel is replaced on the next datagram to the same destination.
                if (channel == null || !channel.isConnected) {
                    // Create new TCP channel
                    try {
                        channel = session.openChannel("direct-tcpip") as ChannelDirectTCPIP
                        channel.setHost(destHost)
                        channel.setPort(destPort)
                        // Taken before connect, so no response arrives before the relay reads
                        val channelInput = channel.inputStream
                        channel.connect(10000)
                        connectionChannels[channelKey] = channel

                        // Start a thread to forward responses back to the client
                        val ch = channel // Capture for lambda
                        // Each new channel gets its own relay thread writing to the shared client
                        // stream.
                        Thread {
                            relayUdpFromChannel(ch, channelInput, clientSocket, output, channelKey, destHost, destPort, atyp)
                        }.start()
                    } catch (e: Exception) {
                        continue
                    }
                }

                // Forward payload through channel
                try {
                    // JSch hands out a new buffering stream on each call: write and flush one
                    channel.outputStream.apply { write(payload); flush() }
                } catch (e: Exception) {
                    // A write failure drops this datagram and the channel, so the next datagram to
                    // that destination opens a new one.
                    connectionChannels.remove(channelKey)
                    try { channel.disconnect() } catch (_: Exception) {}
                }
            }

            // Cleanup all channels
            for ((_, ch) in connectionChannels) {
                try { ch.disconnect() } catch (_: Exception) {}
            }

            try { clientSocket.close() } catch (_: Exception) {}

        } catch (e: Exception) {
            try { clientSocket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Relay responses from an SSH channel back to the SOCKS5 client.
     * Wraps the responses in SOCKS5 UDP format.
     */
    private fun relayUdpFromChannel(
        channel: ChannelDirectTCPIP,
        channelInput: java.io.InputStream,
        clientSocket: Socket,
        clientOutput: java.io.OutputStream,
        channelKey: String,
        destHost: String,
        destPort: Int,
        addressType: Int
    ) {
        try {
            val buffer = ByteArray(8192)
            // The destination is named as the datagram named it, worked out once for the channel
            val isDomain = addressType == ADDR_TYPE_DOMAIN.toInt()
            val address = if (isDomain) byteArrayOf(destHost.length.toByte()) + destHost.toByteArray(Charsets.US_ASCII)
                else InetAddress.getByName(destHost).address
            val replyType = if (isDomain) ADDR_TYPE_DOMAIN else if (address.size == 16) ADDR_TYPE_IPV6 else ADDR_TYPE_IPV4

            while (channel.isConnected && !clientSocket.isClosed) {
                val n = channelInput.read(buffer)
                if (n == -1) break

                // Wrap response in SOCKS5 UDP format and send to client
                synchronized(clientOutput) {
                    // RSV (2 bytes)
                    clientOutput.write(0)
                    clientOutput.write(0)
                    // FRAG (1 byte)
                    clientOutput.write(0)
                    // ATYP (1 byte): domain, IPv6 or IPv4, as the address is
                    clientOutput.write(replyType.toInt())
                    // Destination address (we use the remote host that responded)
                    clientOutput.write(address)
                    // Destination port
                    clientOutput.write((destPort shr 8) and 0xFF)
                    clientOutput.write(destPort and 0xFF)
                    // Payload length
                    clientOutput.write((n shr 8) and 0xFF)
                    clientOutput.write(n and 0xFF)
                    // Payload
                    clientOutput.write(buffer, 0, n)
                    clientOutput.flush()
                }
            }
        } catch (e: Exception) {
            // Relay ends on error
        }
    }

    /**
     * Handle FWD-UDP command for badvpn-udpgw protocol.
     * This is a non-standard SOCKS5 command used by badvpn-udpgw.
     * The TCP connection becomes a multiplexed UDP tunnel.
     *
     * Client framing:
     * Payload length (2 bytes BE) + Header length (1 byte) + ATYP (1 byte) + IP + Port (2 bytes BE) + Payload
     *
     * UDPGW packet format:
     * Packet length (2 bytes LE) + Flags (1 byte) + Conn ID (2 bytes LE) + IP + Port (2 bytes BE) + Payload
     */
    private fun handleFwdUdp(clientSocket: Socket, input: java.io.InputStream, output: java.io.OutputStream,
                             destHost: String, destPort: Int, addressType: Int) {
        var udpgwSocket: Socket? = null
        try {
            if (!session.isConnected) {
                sendReply(output, REPLY_NETWORK_UNREACHABLE)
                clientSocket.close()
                return
            }

            var connected = false

            // Try the configured udpgw port first, then random ports from the range
            val triedPorts = mutableSetOf<Int>()
            // Up to three ports are tried: the configured udpgw port first, then two picked at
            // random from the range.
            for (attempt in 0..2) {
                val testPort = if (attempt == 0) {
                    udpgwPort
                } else {
                    var p: Int
                    do {
                        // The range is inclusive at both ends; with 8501 to 8520 there are 20
                        // candidate ports and the random offset is scaled by 20.
                        p = (udpgwPortRangeStart + Math.random() * (udpgwPortRangeEnd - udpgwPortRangeStart + 1)).toInt()
                    } while (triedPorts.contains(p) && triedPorts.size < (udpgwPortRangeEnd - udpgwPortRangeStart + 1))
                    p
                }
                triedPorts.add(testPort)

                try {
                    // Forward the remote port to the same local port
                    if (testPort != udpgwPort && session.isConnected) {
                        try {
                            // Ports other than the configured one are first forwarded locally to
                            // the same remote port on the SSH server, so a local connect reaches
                            // whatever listens there.
                            session.setPortForwardingL(testPort, "127.0.0.1", testPort)
                        } catch (e: Exception) {
                            // Already forwarded or port unavailable - that's OK
                        }
                    }
                    val socket = Socket("127.0.0.1", testPort)
                    udpgwSocket = socket
                    socket.soTimeout = 30000
                    socket.tcpNoDelay = true
                    // A port that accepts a connection becomes the configured port, so later
                    // FWD-UDP requests try it first.
                    udpgwPort = testPort
                    connected = true
                    break
                } catch (e: Exception) {
                    // Port not available or not listening, try next
                    udpgwSocket = null
                }
            }

            if (udpgwSocket == null || !connected) {
                sendReply(output, REPLY_NETWORK_UNREACHABLE)
                clientSocket.close()
                return
            }

            // Connection successful - send success reply
            sendReply(output, REPLY_SUCCESS, "0.0.0.0", 0)

            val udpgwInput = udpgwSocket.getInputStream()
            val udpgwOutput = udpgwSocket.getOutputStream()
            val running = AtomicBoolean(true)

            // Send initial KEEPALIVE to activate the connection
            try {
                // The keepalive body is nine bytes: the flags byte followed by zeros, with the
                // length prefix written low byte first as 0x09 0x00.
                val keepalivePacket = ByteArray(9)
                keepalivePacket[0] = UDPGW_FLAG_KEEPALIVE  // Flags
                // The length prefix goes out as separate writes before the body, so this direction
                // relies on nothing else writing to the gateway stream yet; the worker threads
                // start only after this.
                udpgwOutput.write(0x09)  // Packet Length low byte
                udpgwOutput.write(0x00)  // Packet Length high byte
                udpgwOutput.write(keepalivePacket)
                udpgwOutput.flush()
            } catch (e: Exception) {
                // Keepalive send failed - connection may still work
            }

            // Connection ID counter
            var nextConId: Short = 1
            // Connection ID mapping: (destHost:destPort) -> connID
            val destToConId = ConcurrentHashMap<String, Short>()
            // Reverse mapping: connID -> (destHost, destPort)
            val conIdToDest = ConcurrentHashMap<Short, Pair<ByteArray, Int>>()

            // Thread 1: Client -> UDPGW (wrap UDP packets in UDPGW format)
            val clientToUdpgw = Thread {
                try {
                    while (running.get() && !clientSocket.isClosed) {
                        if (udpgwSocket!!.isClosed) break

                        // Read client header: payload length (2 bytes BE) + header length (1 byte)
                        val header = ByteArray(3)
                        var totalRead = 0
                        while (totalRead < 3) {
                            val n = input.read(header, totalRead, 3 - totalRead)
                            if (n == -1) { running.set(false); return@Thread }
                            totalRead += n
                        }

                        // Client framing is big-endian here: bytes 0x01 0x00 mean a 256-byte UDP
                        // payload, followed by the address block and then the payload itself.
                        val udpLen = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
                        val headerLen = header[2].toInt() and 0xFF

                        if (udpLen == 0) {
                            // No payload: discard the rest of the header
                            if (headerLen > 3) {
                                val skipLen = headerLen - 3
                                val skip = ByteArray(skipLen)
                                totalRead = 0
                                while (totalRead < skipLen) {
                                    val n = input.read(skip, totalRead, skipLen - totalRead)
                                    if (n == -1) break
                                    totalRead += n
                                }
                            }
                            continue
                        }

                        // Header length must fit an IPv4 or IPv6 address
                        if (headerLen < 10 || headerLen > 22) continue

                        // Read address part of the header followed by the payload
                        val addrLen = headerLen - 3
                        val bodyLen = addrLen + udpLen
                        val body = ByteArray(bodyLen)
                        totalRead = 0
                        while (totalRead < bodyLen) {
                            val n = input.read(body, totalRead, bodyLen - totalRead)
                            if (n == -1) { running.set(false); return@Thread }
                            totalRead += n
                        }

                        // ATYP
                        val at = body[0].toInt() and 0xFF
                        val targetIp: ByteArray
                        val portOffset: Int
                        val isIpv6: Boolean

                        when (at) {
                            ADDR_TYPE_IPV4.toInt() -> {
                                targetIp = ByteArray(4)
                                System.arraycopy(body, 1, targetIp, 0, 4)
                                portOffset = 5
                                isIpv6 = false
                            }
                            ADDR_TYPE_IPV6.toInt() -> {
                                targetIp = ByteArray(16)
                                System.arraycopy(body, 1, targetIp, 0, 16)
                                portOffset = 17
                                isIpv6 = true
                            }
                            else -> continue
                        }

                        // Port (2 bytes BE)
                        val targetPort = ((body[portOffset].toInt() and 0xFF) shl 8) or (body[portOffset + 1].toInt() and 0xFF)

                        // UDP payload
                        val payload = ByteArray(udpLen)
                        // The payload starts right after the address block, so it is copied from
                        // offset addrLen rather than from the port offset plus two.
                        System.arraycopy(body, addrLen, payload, 0, udpLen)

                        // Get or create connection ID for this destination
                        val destKey = "${InetAddress.getByAddress(targetIp).hostAddress}:$targetPort"
                        var connIdShort = destToConId[destKey]
                        var flags: Byte = 0

                        if (connIdShort == null) {
                            // New connection ID needed
                            connIdShort = nextConId++
                            destToConId[destKey] = connIdShort
                            conIdToDest[connIdShort] = Pair(targetIp, targetPort)
                            flags = flags or UDPGW_FLAG_REBIND  // Set REBIND to establish association
                        }

                        // Check if this is DNS (port 53) and set flag
                        if (targetPort == 53) {
                            flags = flags or UDPGW_FLAG_DNS
                        }

                        // Check if IPv6
                        if (isIpv6) {
                            flags = flags or UDPGW_FLAG_IPV6
                        }

                        // Build UDPGW packet
                        // Flags (1 byte) + Conn ID (2 bytes LE) + IP + Port (2 bytes BE) + Payload
                        val ipLen = if (isIpv6) 16 else 4
                        // A udpgw body is flags (1) plus connection id (2) plus address plus port
                        // (2) plus payload; an IPv4 packet carrying 100 bytes is 4 + 5 + 100 = 109
                        // bytes.
                        val packetSize = ipLen + 5 + udpLen
                        val packet = ByteArray(packetSize)

                        packet[0] = flags

                        // Conn ID (2 bytes LE)
                        packet[1] = (connIdShort.toInt() and 0xFF).toByte()
                        packet[2] = ((connIdShort.toInt() shr 8) and 0xFF).toByte()

                        // IP address
                        System.arraycopy(targetIp, 0, packet, 3, ipLen)

                        // Port (2 bytes BE)
                        packet[3 + ipLen] = ((targetPort shr 8) and 0xFF).toByte()
                        packet[4 + ipLen] = (targetPort and 0xFF).toByte()

                        // Payload
                        System.arraycopy(payload, 0, packet, 5 + ipLen, udpLen)

                        // The keepalive thread writes to the same stream, so the length prefix and
                        // body must be written under one lock or a keepalive could land between
                        // them and corrupt the framing.
                        synchronized(udpgwOutput) {
                            // Write 2-byte length prefix (LE)
                            udpgwOutput.write(packetSize and 0xFF)  // Low byte
                            udpgwOutput.write((packetSize shr 8) and 0xFF)  // High byte
                            udpgwOutput.write(packet)
                            udpgwOutput.flush()
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                } finally {
                    running.set(false)
                }
            }

            // Thread 2: UDPGW -> Client (parse UDPGW packets and convert back to client framing)
            val udpgwToClient = Thread {
                try {
                    while (running.get() && !clientSocket.isClosed) {
                        if (udpgwSocket!!.isClosed) break

                        // Read UDPGW length prefix (2 bytes LE)
                        val header = ByteArray(2)
                        var totalRead = 0
                        while (totalRead < 2) {
                            val n = udpgwInput.read(header, totalRead, 2 - totalRead)
                            if (n == -1) { running.set(false); return@Thread }
                            totalRead += n
                        }

                        // The udpgw length prefix is little-endian, unlike the big-endian client
                        // framing and ports, so the low byte arrives first; bytes 0x2D 0x00 give a
                        // packet length of 45.
                        val packetLen = (header[0].toInt() and 0xFF) or ((header[1].toInt() and 0xFF) shl 8)
                        // Validate packet length
                        if (packetLen <= 0 || packetLen > 65535) {
                            // Invalid packet, stop to avoid hanging
                            break
                        }

                        // Read body
                        val body = ByteArray(packetLen)
                        totalRead = 0
                        while (totalRead < packetLen) {
                            val n = udpgwInput.read(body, totalRead, packetLen - totalRead)
                            if (n == -1) { running.set(false); return@Thread }
                            totalRead += n
                        }

                        // Parse body: Flags (1 byte) + Conn ID (2 bytes LE) + IP + Port (2 bytes BE) + Payload
                        if (packetLen < 3) continue

                        val flags = body[0].toInt()
                        // Keepalive packets carry no data
                        if ((flags and UDPGW_FLAG_KEEPALIVE.toInt()) != 0) continue

                        val isIpv6 = (flags and UDPGW_FLAG_IPV6.toInt()) != 0
                        val addrLen = if (isIpv6) 16 else 4
                        // Body layout is flags (1) + id (2) + address + port (2), so the payload
                        // starts 9 bytes in for IPv4 and 21 bytes in for IPv6.
                        val offset = addrLen + 5

                        // A packet shorter than its address layout is dropped instead of read past
                        // its end.
                        if (packetLen < offset) continue  // Not enough data

                        // Extract IP
                        val targetIp = ByteArray(addrLen)
                        System.arraycopy(body, 3, targetIp, 0, addrLen)

                        // Extract Port (2 bytes BE)
                        val destPort = ((body[addrLen + 3].toInt() and 0xFF) shl 8) or (body[addrLen + 4].toInt() and 0xFF)

                        // Payload is the rest
                        val payloadLen = packetLen - offset
                        if (payloadLen <= 0) continue

                        // Send to client (thread-safe)
                        synchronized(output) {
                            // Payload length (2 bytes BE)
                            output.write((payloadLen shr 8) and 0xFF)
                            output.write(payloadLen and 0xFF)
                            // Header length
                            output.write(addrLen + 6)
                            // ATYP
                            output.write((if (isIpv6) ADDR_TYPE_IPV6 else ADDR_TYPE_IPV4).toInt())
                            // Destination address
                            output.write(targetIp)
                            // Destination port
                            output.write((destPort shr 8) and 0xFF)
                            output.write(destPort and 0xFF)
                            // Payload
                            output.write(body, offset, payloadLen)
                            output.flush()
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                } finally {
                    running.set(false)
                }
            }

            // Thread 3: KEEPALIVE sender - sends KEEPALIVE packets every 5 seconds to prevent connection timeout
            val keepaliveSender = Thread {
                try {
                    val keepalivePacket = ByteArray(9)
                    keepalivePacket[0] = UDPGW_FLAG_KEEPALIVE
                    var sendFailed = false
                    while (!sendFailed) {
                        if (!running.get() || udpgwSocket!!.isClosed) break
                        // The sleep comes between two state checks so a shutdown during the
                        // five-second wait is noticed before another keepalive is written.
                        Thread.sleep(5000)
                        if (!running.get() || udpgwSocket!!.isClosed) break
                        // Holding the same lock as the packet writer keeps each keepalive frame
                        // whole on the shared stream.
                        synchronized(udpgwOutput) {
                            try {
                                udpgwOutput.write(0x09)
                                udpgwOutput.write(0x00)
                                udpgwOutput.write(keepalivePacket)
                                udpgwOutput.flush()
                            } catch (e: Exception) {
                                sendFailed = true
                            }
                        }
                    }
                } catch (_: InterruptedException) {
                    // Interrupted on shutdown
                } catch (e: Exception) {
                    // Ignore
                }
            }

            clientToUdpgw.start()
            udpgwToClient.start()
            keepaliveSender.start()

            // Wait for threads
            try {
                clientToUdpgw.join()
                udpgwToClient.join()
                // The keepalive thread is interrupted only after both data directions have ended,
                // because its sleep would otherwise delay shutdown by up to five seconds.
                keepaliveSender.interrupt()
                keepaliveSender.join(1000)
            } catch (_: InterruptedException) {}
        } catch (e: Exception) {
            // Ignore
        } finally {
            // Cleanup
            try { udpgwSocket?.close() } catch (_: Exception) {}
            try { clientSocket.close() } catch (_: Exception) {}
        }
    }

    private fun sendReply(output: java.io.OutputStream, status: Byte, boundAddr: String = "0.0.0.0", boundPort: Int = 0) {
        // The reply always uses the IPv4 form, ten bytes: version, status, reserved, type, four
        // address bytes and a big-endian port.
        val reply = ByteArray(10)
        reply[0] = SOCKS5_VERSION
        reply[1] = status
        reply[2] = 0x00 // RSV
        reply[3] = ADDR_TYPE_IPV4
        // BND.ADDR
        val ipBytes = InetAddress.getByName(boundAddr).address
        // A non-IPv4 bound address leaves the address bytes at zero instead of overflowing the
        // ten-byte reply.
        if (ipBytes.size == 4) {
            System.arraycopy(ipBytes, 0, reply, 4, 4)
        }
        // BND.PORT
        reply[8] = ((boundPort shr 8) and 0xFF).toByte()
        reply[9] = (boundPort and 0xFF).toByte()
        output.write(reply)
        output.flush()
    }

    // Helper function to check if a host is blacklisted (had too many recent failures)
    private fun isHostBlacklisted(host: String, port: Int): Boolean {
        val key = "$host:$port"
        val entry = failedHostsCache[key]
        if (entry != null) {
            val (failCount, timestamp) = entry
            val age = System.currentTimeMillis() - timestamp
            // Expiry runs from the most recent failure, and an expired entry is removed here so
            // the count starts fresh.
            if (age > FAILED_HOST_BLACKLIST_MS) {
                // Entry expired, remove it
                failedHostsCache.remove(key)
                return false
            }
            // Not expired, check if over threshold
            return failCount >= FAILED_HOST_THRESHOLD
        }
        return false
    }

    // Helper function to read exact number of bytes
    private fun readFully(input: java.io.InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val n = input.read(buffer, offset, buffer.size - offset)
            if (n == -1) {
                // A stream that ends early throws, which the caller's catch turns into closing the
                // client socket.
                throw java.io.IOException("Unexpected end of stream after $offset bytes (expected ${buffer.size})")
            }
            offset += n
        }
    }

    // Helper function to record host failure - increments count and updates timestamp
    private fun recordHostFailure(host: String, port: Int) {
        val key = "$host:$port"
        val now = System.currentTimeMillis()
        // Each failure renews the timestamp, so a host that keeps failing stays blocked; the
        // count is updated atomically, so concurrent failures are all counted.
        failedHostsCache.merge(key, Pair(1, now)) { old, _ -> Pair(old.first + 1, now) }
        // Periodic cleanup of stale entries
        if (now - lastFailedHostCleanup > FAILED_HOST_CLEANUP_INTERVAL) {
            lastFailedHostCleanup = now
            val cutoff = now - FAILED_HOST_BLACKLIST_MS
            // Entries older than the blacklist window are dropped, the same age at which a lookup
            // would treat them as expired.
            failedHostsCache.entries.removeIf { (_, timestamp) -> timestamp.second < cutoff }
        }
    }

    // Helper function to record host success - clears failure count
    private fun recordHostSuccess(host: String, port: Int) {
        val key = "$host:$port"
        // One success clears the host's whole failure history.
        failedHostsCache.remove(key)
    }
}
