package com.telbeza

import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** An SSH server on loopback with password authentication, forwarding and exec allowed. */
fun startSshServer(port: Int = 0, user: String = "user", password: String = "secret"): SshServer =
    SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        commandFactory = ProcessShellCommandFactory.INSTANCE
        start()
    }

/** A TCP server on loopback that echoes what one read brings, then closes the connection. */
fun startEchoServer(): ServerSocket {
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: Exception) { break }
            thread(isDaemon = true) {
                client.use {
                    val buffer = ByteArray(4096)
                    val n = it.getInputStream().read(buffer)
                    if (n > 0) it.getOutputStream().write(buffer, 0, n)
                }
            }
        }
    }
    return server
}

/** Runs an SSH server for the start example: port, user and password from the arguments. */
fun main(args: Array<String>) {
    val server = startSshServer(args[0].toInt(), args[1], args[2])
    println("SSH server on 127.0.0.1:${server.port}")
    Thread.currentThread().join()
}

/** A JSch session to the SSH server, as the app opens them. */
fun openSession(server: SshServer): com.jcraft.jsch.Session =
    com.jcraft.jsch.JSch().getSession("user", "127.0.0.1", server.port).apply {
        setPassword("secret")
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Waits until the app has let go of a local port. */
fun waitUntilFree(host: Host, port: Int) = host.waitFor {
    try {
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
        true
    } catch (e: Exception) {
        false
    }
}
