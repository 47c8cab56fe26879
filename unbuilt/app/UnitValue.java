/*
 * Combines several small roles: releasing objects, opening tuned TCP sockets and their streams,
 * recovering from native link errors, and building a straight-line Path. Only release and toString
 * look at kind; the two shared instances carry kind 1 and kind 2, and the socket, stream, path and
 * link-error methods behave the same for any kind.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Path;

import com.jcraft.jsch.SocketFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class UnitValue implements BitmapReleaser, SocketFactory, RecoveryPolicy {
    public static final UnitValue bitmapReleaser = new UnitValue(1);
    public static final UnitValue unitFactory = new UnitValue(2);
    public final int kind;
    public static UnitValue current;

    public UnitValue(int kind) {
        this.kind = kind;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        // All options are set on the still unconnected socket, before connect runs.
        Socket socket = new Socket();

        socket.setTcpNoDelay(true);           // Disable Nagle's algorithm
        socket.setKeepAlive(true);            // Enable TCP keep-alive
        socket.setSoTimeout(30000);           // Set 30-second read timeout
        socket.setSendBufferSize(64);         // Small send buffer
        socket.setReceiveBufferSize(65536);   // 64KB receive buffer

        try {
            // 8-second connection timeout
            socket.connect(new InetSocketAddress(host, port), 8000);

            return socket;

        } catch (SocketTimeoutException e) {
            // Each failure branch closes the socket, ignores any close error and rethrows the
            // original exception unchanged, so callers never receive a socket that failed to
            // connect.
            try {
                socket.close();
            } catch (Exception ignored) {}
            throw e;
        } catch (ConnectException e) {
            try {
                socket.close();
            } catch (Exception ignored) {}
            throw e;
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ignored) {}
            throw e;
        }
    }
    /**
     * Returns a Path holding one segment, e.g. (0,0) and (10,5) give a single line from the origin
     * to x 10, y 5.
     */
    public static Path makeLine(float x1, float y1, float x2, float y2) {

        Path path = new Path();

        path.moveTo(x1, y1);

        path.lineTo(x2, y2);

        return path;

    }

    /**
     * Creates output stream
     */
    @Override
    public OutputStream getOutputStream(Socket sock) throws IOException {
        Intrinsics.checkNotNullParameter(sock, "socket");

        // The output side is wrapped in OutputWrapper, while getInputStream hands back the
        // socket's stream as it is.
        OutputStream outputStream = sock.getOutputStream();

        Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
        return new OutputWrapper(outputStream);

    }

    /**
     * Creates input stream
     */
    @Override
    public InputStream getInputStream(Socket sock) throws IOException {
        Intrinsics.checkNotNullParameter(sock, "socket");

        InputStream inputStream = sock.getInputStream();
        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
        return inputStream;
    }

    @Override
    public boolean recoverFromLinkError(UnsatisfiedLinkError unsatisfiedLinkError, NativeLoadHandler[] handlers) {
        // Any error that is not a NativeLinkError, and any SpecificLinkError, returns false so the
        // original error is reported.
        boolean isNativeError = unsatisfiedLinkError instanceof NativeLinkError;
        if (!isNativeError) return false;

        NativeLinkError f = (NativeLinkError) unsatisfiedLinkError;

        boolean specific = f instanceof SpecificLinkError;
        if (specific) {
            return false;
        }

        // Prepare every retrying handler except the library loading one with flag 2
        for (NativeLoadHandler handler : handlers) {
            if (handler instanceof RetryingHandler) {
                RetryingHandler retrying = (RetryingHandler) handler;
                if (retrying instanceof LibraryLoadHandler) {
                    continue;
                }
                // The first prepare failure returns false at once; handlers prepared before it
                // stay prepared.
                try {
                    retrying.prepare(2);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        // Also true when no handler matched, including an empty array.
        return true;
    }


    @Override
    public void release(Object a) {
        switch (this.kind) {
            case 1:
                Bitmap b = (Bitmap) a;
                return;
            default:
                // Kinds other than 1 treat the object as a Closeable; an IOException from closing
                // is swallowed.
                Closeable c = (Closeable) a;
                try {
                    IoUtils.closeQuietly(c);
                } catch (IOException e) {
                }
                return;
        }
    }
    @Override
    public String toString() {
        // Only kind 2 replaces the default Object string.
        switch (this.kind) {
            case 2:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }

}
