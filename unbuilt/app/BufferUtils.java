/*
 * Gathers static helpers used across the app. They wrap streams and sockets as byte sinks and
 * sources with timeouts, resolve themed attributes and resources for views, and build an
 * SSLSocketFactory from CA, client certificate and PEM key inputs. Others describe a TLS socket's
 * certificate as a React Native map, parse HTTP status lines and pick disk caches or size
 * thresholds for images. The class keeps only constant attribute arrays and a shared NO_DECISION
 * value; awaitTimeout works on the WatchdogTimeout list and must run under that class's lock.
 * Every TLS certificate or key input passes through openStream2, which chooses between inline text
 * and a resource, numeric id or URL.
 */
package app;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telbeza.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class BufferUtils {
    /**
     * The platform theme attribute sits at index 0 and the app's own theme attribute at index 1;
     * wrapWithThemeOverlay reads them by those indices and prefers index 0.
     */
    public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    /**
     * Read at index 0 by wrapWithThemeOverlay to find the overlay style resource id.
     */
    public static final int[] THEME_OVERLAY_ATTRS = {R.attr.materialThemeOverlay};
    public static final Bl NO_DECISION = new Bl(14, "NO_DECISION");

    public static final int[] STATE_LIST_ANIMATOR_ATTRS = {android.R.attr.stateListAnimator};

    /**
     * Wraps the stream in a StreamSink with a fresh IoTimeout that is not tied to a socket, using
     * flag 1, the same flag socketSink passes for its inner stream-backed sink.
     */
    public static final StreamSink outputStreamSink(OutputStream outputStream) {
        Logger logger = IoLogging.logger;
        return new StreamSink(outputStream, 1, new IoTimeout());
    }

    /**
     * Builds two layers that share one SocketTimeoutGuard for this socket: an inner sink (flag 1)
     * writing to the socket's output stream and an outer sink (flag 0) wrapping it together with
     * the guard. getOutputStream throws IOException if the socket cannot supply a stream.
     */
    public static final StreamSink socketSink(Socket socket) throws IOException {
        Logger logger = IoLogging.logger;
        SocketTimeoutGuard timeout = new SocketTimeoutGuard(2, socket);
        OutputStream outputStream = socket.getOutputStream();
        sl.j(outputStream, "getOutputStream()");
        return new StreamSink(timeout, 0, new StreamSink(outputStream, 1, timeout));
    }

    /**
     * Opens the file with append set to false, so existing content is truncated. Any failure,
     * including FileNotFoundException, is rethrown unchanged through rethrow, so the checked
     * exception escapes without a throws clause.
     */
    public static StreamSink fileSink(File file) {
        try {
            Logger logger = IoLogging.logger;
            sl.k(file, "$this$sink");
            return outputStreamSink(new FileOutputStream(file, false));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Reads from the given stream with a fresh IoTimeout that is not bound to any socket.
     */
    public static final StreamSource source(InputStream inputStream) {
        Logger logger = IoLogging.logger;
        sl.k(inputStream, "$this$source");
        return new StreamSource(inputStream, new IoTimeout());
    }

    /**
     * Mirrors socketSink: the inner source reads the socket's input stream, the outer one wraps it
     * with the same SocketTimeoutGuard instance, so both layers see one timeout object.
     */
    public static final StreamSource socketSource(Socket socket) throws IOException {
        Logger logger = IoLogging.logger;
        SocketTimeoutGuard timeout = new SocketTimeoutGuard(2, socket);
        InputStream inputStream = socket.getInputStream();
        sl.j(inputStream, "getInputStream()");
        return new StreamSource(timeout, new StreamSource(inputStream, timeout));
    }

    /**
     * Looks the attribute up in the platform Animation_Activity style, not in the context's theme,
     * and gives -1 when that style does not set it as a resource. The TypedArray is recycled
     * before returning, so it must not be read afterwards.
     */
    public static int resolveResourceId(Context context, int attrId) {
        TypedArray styledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attrId});
        int resourceId = styledAttributes.getResourceId(0, -1);
        styledAttributes.recycle();
        return resourceId;
    }

    /**
     * Produces a debug label. A ResumableContinuation supplies its own toString; any other object
     * gives toString plus "@" plus the identity hash in hex. If toString throws, the class name is
     * used in its place, e.g. com.example.Task@1b6d3586.
     */
    public static final String describeObject(ca continuation) {
        Object m;
        Object name;
        if (continuation instanceof ResumableContinuation) {
            return continuation.toString();
        }
        try {
            // String concatenation calls toString, which may throw; the Throwable is kept as a
            // failure value instead of propagating.
            m = continuation + "@" + identityHex(continuation);
        } catch (Throwable th) {
            m = ResultUtils.createFailure(th);
        }
        // A captured failure means toString cannot be used, so the label falls back to the class
        // name, which runs no object code.
        if (Outcome.exceptionOrNull(m) != null) {
            name = continuation.getClass().getName() + "@" + identityHex(continuation);
        } else {
            name = m;
        }
        return (String) name;
    }

    /**
     * Reads materialThemeOverlay from the view's attributes and default style. If it names a style
     * the context does not already carry, the context is wrapped in a ThemeContextWrapper with
     * that style, and any android:theme or app theme from the attributes is applied on top. The
     * original context is returned when the overlay is 0 or already applied, so nested views do
     * not stack identical wrappers.
     */
    public static Context wrapWithThemeOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        boolean alreadyApplied = false;
        // Only a ThemeContextWrapper records its themeResId, so a plain context never counts as
        // already themed.
        if ((context instanceof ThemeContextWrapper) && ((ThemeContextWrapper) context).themeResId == resourceId) {
            alreadyApplied = true;
        }
        if (resourceId != 0 && !alreadyApplied) {
            ThemeContextWrapper themedContext = new ThemeContextWrapper(context, resourceId);
            // The view's own theme attribute is read from the unwrapped context and applied with
            // force set to true, so it overrides values from the overlay.
            TypedArray styledAttributes2 = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
            int resourceId2 = styledAttributes2.getResourceId(0, 0);
            int resourceId3 = styledAttributes2.getResourceId(1, 0);
            styledAttributes2.recycle();
            // android:theme at index 0 wins; the app theme at index 1 is used only when the
            // platform attribute is unset.
            if (resourceId2 == 0) {
                resourceId2 = resourceId3;
            }
            if (resourceId2 != 0) {
                themedContext.getTheme().applyStyle(resourceId2, true);
            }
            return themedContext;
        }
        return context;
    }

    // Must be called while holding the WatchdogTimeout class monitor.
    public static WatchdogTimeout awaitTimeout() throws InterruptedException {
        // Returns the node whose deadline has passed, after unlinking it. It returns null when the
        // caller should loop and check again, or the head sentinel itself when the list stayed
        // empty for a whole idle period.
        WatchdogTimeout head = WatchdogTimeout.head;
        sl.g(head);
        WatchdogTimeout node = head.next;
        // Empty list: wait up to idleTimeoutMillis. Waking early, or finding a node queued on
        // waking, returns null so the caller rechecks.
        if (node == null) {
            long nanoTime = System.nanoTime();
            WatchdogTimeout.class.wait(WatchdogTimeout.idleTimeoutMillis);
            WatchdogTimeout head2 = WatchdogTimeout.head;
            sl.g(head2);
            // Only a full idle wait that ends with nothing queued returns the head sentinel.
            if (head2.next != null || System.nanoTime() - nanoTime < WatchdogTimeout.idleTimeoutNanos) {
                return null;
            }
            return WatchdogTimeout.head;
        }
        long nanoTime2 = System.nanoTime();
        // Only head.next is examined; its timeoutAt is compared against the current nanoTime.
        long remaining = node.timeoutAt - nanoTime2;
        if (remaining > 0) {
            // wait takes milliseconds plus a nanosecond remainder; e.g. remaining 2,500,000 ns
            // gives 2 ms and 500,000 ns. After waking it returns null, because the list may have
            // changed while the lock was released.
            long millis = remaining / 1000000;
            WatchdogTimeout.class.wait(millis, (int) (remaining - (1000000 * millis)));
            return null;
        }
        WatchdogTimeout head3 = WatchdogTimeout.head;
        sl.g(head3);
        // The deadline has passed: the node is unlinked from the front and its next pointer
        // cleared before it is handed back.
        head3.next = node.next;
        node.next = null;
        return node;
    }

    /**
     * Each call creates a new BufferedByteSink around the given sink.
     */
    public static final BufferedByteSink bufferSink(ByteSink byteSink) {
        sl.k(byteSink, "$this$buffer");
        return new BufferedByteSink(byteSink);
    }

    public static final BufferedByteSource bufferSource(ByteSource byteSource) {
        sl.k(byteSource, "$this$buffer");
        return new BufferedByteSource(byteSource);
    }

    /**
     * The handle must be a TaskState or the cast throws ClassCastException. getClass() acts as a
     * null check, throwing before any cancellation work. The state is cancelled with a
     * TaskCancelledException carrying its cancellation message and the state itself.
     */
    public static void cancelRequest(TaskHandle handle) {
        TaskState state = (TaskState) handle;
        state.getClass();
        state.cancelWith(new TaskCancelledException(state.cancellationMessage(), null, state));
    }

    public static void checkRadix(int i) {
        // Any radix outside the NumberRange from 2 to 36 with step 1 is rejected, and the message
        // is built from that range.
        if (!new NumberRange(2, 36, 1).contains(i)) {
            throw new IllegalArgumentException(StringUtils.buildMessage(i, "radix ", " was not in valid range ").append(new NumberRange(2, 36, 1)).toString());
        }
    }

    /**
     * SMALL picks smallImageCache, DEFAULT picks mainCache, and DYNAMIC looks up the request's
     * disk cache id in map. Null results come from DYNAMIC with no map or no id, from an id with
     * no entry, or from any other choice.
     */
    public static final DiskCache selectDiskCache(Ek imageRequest, DiskCache smallImageCache, DiskCache mainCache, Map map) {
        sl.k(imageRequest, "imageRequest");
        if (imageRequest.getCacheChoice() == DiskCacheChoice.SMALL) {
            return smallImageCache;
        }
        if (imageRequest.getCacheChoice() == DiskCacheChoice.DEFAULT) {
            return mainCache;
        }
        if (imageRequest.getCacheChoice() == DiskCacheChoice.DYNAMIC && map != null) {
            String diskCacheId = imageRequest.getDiskCacheId();
            if (diskCacheId != null) {
                return (DiskCache) map.get(diskCacheId);
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a TLS socket factory in one of three ways, chosen by metadata and by which specs are
     * non-null. A key alias without a key spec uses a store of keyStoreType looked up by that
     * alias. A client certificate and key spec fill a new store with the certificate and PEM
     * private key. Otherwise only the CA certificate is trusted and no client key is used.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context, StreamSpec caCertSpec, StreamSpec clientKeySpec, StreamSpec clientCertSpec, t6 metadata) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore;

        SSLContext sslContext;

        // An empty keyStoreType falls back to KeyStore.getDefaultType().
        String type = ((String) metadata.keyStoreType).isEmpty() ? KeyStore.getDefaultType() : (String) metadata.keyStoreType;

        // Check if client certificate related fields are available
        if (((String) metadata.keyAlias) != null && !((String) metadata.keyAlias).isEmpty() && clientKeySpec == null) {
            // Case 1: a key alias is given without a private key; look it up in the key store
            keyStore = KeyStore.getInstance(type);
            // load(null, null) initialises the store without reading a file; KeyStore requires a
            // load before any entry lookup.
            keyStore.load(null, null);

            // Ensure the alias is valid
            if (!keyStore.isKeyEntry((String) metadata.keyAlias)) {
                // An alias with no key entry leaves keyStore null, which sends control to the
                // CA-only branch below.
                keyStore = null;
            }
        } else if (clientCertSpec != null && clientKeySpec != null) {
            // Case 2: load client certificate and private key
            keyStore = KeyStore.getInstance(type);
            keyStore.load(null, null);

            // Only the first certificate in the stream is parsed.
            InputStream clientCertInputStream = openStream2(context, clientCertSpec);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate clientCertificate = certificateFactory.generateCertificate(clientCertInputStream);
            keyStore.setCertificateEntry((String) metadata.certAlias, clientCertificate);

            // Parse the private key from PEM format
            InputStream privateKeyStream = openStream2(context, clientKeySpec);
            PrivateKey privateKey;
            // The try-with-resources closes the PEM reader and its key stream. Only the first PEM
            // entry is read, and its content is handed to the key factory as PKCS#8 DER.
            try (PemFileReader pemReader = new PemFileReader(new InputStreamReader(privateKeyStream))) {
                PemEntry pem = pemReader.readEntry();
                byte[] encoded = pem.content;
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA"); // Change "RSA" if using another algorithm
                privateKey = keyFactory.generatePrivate(keySpec);
            } catch (Exception e) {
                // Any parse failure, including a key of another type or a non-PKCS#8 entry,
                // becomes an unchecked RuntimeException with the cause attached.
                throw new RuntimeException("Failed to parse private key from PEM", e);
            }

            // The private key is stored under keyAlias with a null password and the client
            // certificate as its one-entry chain.
            keyStore.setKeyEntry((String) metadata.keyAlias, privateKey, null, new Certificate[]{clientCertificate});

            // Add the CA certificate to the key store if one is provided
            if (caCertSpec != null) {
                InputStream caCertInputStream = openStream2(context, caCertSpec);
                // The same X.509 factory is reused for the CA certificate.
                Certificate caCertificate = certificateFactory.generateCertificate(caCertInputStream);
                caCertInputStream.close();
                keyStore.setCertificateEntry((String) metadata.caAlias, caCertificate);
            }
        } else {
            keyStore = null;
        }

        if (keyStore != null) {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key manager is initialised with an empty password for the store's key entries.
            keyManagerFactory.init(keyStore, new char[]{});

            sslContext = SSLContext.getInstance("TLS");
            // Trust the given CA certificate if one is provided, otherwise the platform defaults
            TrustManager[] trustManagers = caTrustManagers(context, caCertSpec);
            // Null trust managers, which caTrustManagers returns for a null CA spec, make
            // SSLContext use the platform default trust store. A null SecureRandom selects the
            // default randomness source.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        } else {
            // No client key store: trust only the given CA certificate
            InputStream stream = openStream2(context, caCertSpec);
            // A fresh store of the default type holds only this CA under the alias "ca", so the
            // resulting trust managers accept only chains leading to it.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate caCertificate = certificateFactory.generateCertificate(stream);
            stream.close();

            KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            caKeyStore.load(null, null);
            caKeyStore.setCertificateEntry("ca", caCertificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(caKeyStore);

            sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is presented in this branch.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        }

        return sslContext.getSocketFactory();
    }

    /**
     * A null spec gives null, so SSLContext.init falls back to platform trust. Otherwise the
     * result is a trust manager set holding only the one CA certificate, and the finally block
     * closes the stream even when parsing fails.
     */
    private static TrustManager[] caTrustManagers(Context context, StreamSpec caCertSpec) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (caCertSpec == null) {
            return null;
        }
        InputStream stream = openStream2(context, caCertSpec);
        Certificate caCertificate;
        try {
            caCertificate = CertificateFactory.getInstance("X.509").generateCertificate(stream);
        } finally {
            stream.close();
        }
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        caKeyStore.load(null, null);
        caKeyStore.setCertificateEntry("ca", caCertificate);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(caKeyStore);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Equal chars always match. With ignoreCase, both are uppercased, and if they still differ,
     * the uppercased forms are lowercased and compared again. This second check catches characters
     * whose uppercase forms differ but lowercase back to the same letter.
     */
    public static final boolean regionMatches(char c, char c2, boolean ignoreCase) {
        if (c == c2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }

    /**
     * Describes the first certificate of a TLS socket's session: the peer chain when isServer is
     * true, otherwise the local one. A non-TLS socket, an empty chain or a non-X.509 certificate
     * gives an empty map. Any error, including an unverified peer, is rethrown as
     * RuntimeException.
     */
    public static WritableMap certificateInfo(Socket socket, boolean isServer) {
        WritableMap certificateInfo = Arguments.createMap();

        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;

            try {
                // SSLSocket.getSession starts the handshake if it has not happened yet, so this
                // call may block on the network.
                SSLSession session = sslSocket.getSession();

                Certificate[] certificates;
                if (isServer) {
                    certificates = session.getPeerCertificates();
                } else {
                    certificates = session.getLocalCertificates();
                }

                if (certificates != null && certificates.length > 0) {
                    Certificate cert = certificates[0]; // Assuming we're interested in the first certificate

                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;

                        WritableMap certInfo = Arguments.createMap();

                        WritableMap subjectMap = parseDistinguishedName(x509Cert.getSubjectDN().getName());
                        certInfo.putMap("subject", subjectMap);

                        WritableMap issuerMap = parseDistinguishedName(x509Cert.getIssuerDN().getName());
                        certInfo.putMap("issuer", issuerMap);

                        // getBasicConstraints returns -1 for a non-CA certificate and a path
                        // length limit otherwise.
                        certInfo.putBoolean("ca", x509Cert.getBasicConstraints() != -1);

                        // These casts expect an RSA key; another key type raises
                        // ClassCastException, which the generic catch below wraps in a
                        // RuntimeException.
                        certInfo.putString("modulus", ((RSAPublicKey) x509Cert.getPublicKey()).getModulus().toString(16).toUpperCase()); // Convert to hexadecimal
                        certInfo.putInt("bits", ((RSAPublicKey) x509Cert.getPublicKey()).getModulus().bitLength()); // Calculate key size in bits
                        certInfo.putString("exponent", "0x" + ((RSAPublicKey) x509Cert.getPublicKey()).getPublicExponent().toString(16).toUpperCase());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // For Android 8.0 and above, use Base64 (Java 8 feature)
                            certInfo.putString("pubkey", Base64.getEncoder().encodeToString(x509Cert.getPublicKey().getEncoded()));
                        }

                        Date validFrom = x509Cert.getNotBefore();
                        // US month names and the GMT zone make the text independent of the device
                        // locale and time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss yyyy 'GMT'", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        certInfo.putString("valid_from", sdf.format(validFrom));

                        Date validTo = x509Cert.getNotAfter();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd HH:mm:ss yyyy 'GMT'", Locale.US);
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
                        certInfo.putString("valid_to", sdf2.format(validTo));

                        // Each fingerprint is the colon-separated uppercase hex digest of the DER
                        // encoding.
                        certInfo.putString("fingerprint", fingerprint("SHA-1", x509Cert));
                        certInfo.putString("fingerprint256", fingerprint("SHA-256", x509Cert));
                        certInfo.putString("fingerprint512", fingerprint("SHA-512", x509Cert));

                        // The serial number is written as uppercase hex with no separators or "0x"
                        // prefix.
                        certInfo.putString("serialNumber", x509Cert.getSerialNumber().toString(16).toUpperCase()); // Convert to hexadecimal

                        return certInfo;
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException("Error processing certificate", e);
            }
        }

        return certificateInfo;
    }

    /**
     * Hashes the DER encoding with the named digest, writes each byte as two uppercase hex digits
     * followed by a colon, then drops the final colon; e.g. bytes 0x0A, 0xFF give "0A:FF". An
     * unknown algorithm name throws NoSuchAlgorithmException.
     */
    public static String fingerprint(String algorithm, X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] encoded = cert.getEncoded();
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] digest = md.digest(encoded);
        StringBuilder suffix = new StringBuilder();
        for (final byte b : digest) {
            suffix.append(String.format("%02X:", b));
        }
        return suffix.substring(0, suffix.length() - 1);
    }

    public static WritableMap parseDistinguishedName(String dn) {
        WritableMap map = Arguments.createMap();
        // The lookahead matches a comma only when an even number of quotes follows it, i.e.
        // outside a quoted value; e.g. CN="a,b",O=x splits into CN="a,b" and O=x.
        String[] parts = dn.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

        for (String part : parts) {
            // Limit 2 keeps any further "=" inside the value.
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                String key = pair[0].trim();
                String value = pair[1].trim();

                if ("2.5.4.46".equals(key)) {
                    // A value starting with "#" is hex-encoded; each pair of hex digits becomes
                    // one char, then one leading control char is removed and the result trimmed.
                    // E.g. "#130141" gives chars 0x13, 0x01, 0x41; 0x13 is removed, trim drops
                    // 0x01, leaving "A".
                    if (value.startsWith("#")) {
                        // Handle hex encoding starting with "#"
                        String hexString = value.substring(1);
                        StringBuilder decodedString = new StringBuilder();
                        for (int i = 0; i < hexString.length(); i += 2) {
                            int hexValue = Integer.parseInt(hexString.substring(i, i + 2), 16);
                            decodedString.append((char) hexValue);
                        }
                        value = decodedString.toString();
                        value = value.replaceAll("^\\p{Cntrl}", "").trim();
                    }

                    map.putString("dnQualifier", value);
                } else if ("CN".equals(key)) {
                    map.putString("CN", value);
                }
            }
        }

        return map;
    }

    /**
     * Prefers a color state list loaded through EnumUtils from the attribute's resource id. It
     * falls back to the wrapper's own getColorStateList when the attribute is absent, holds no
     * resource id, or loading gives null.
     */
    public static ColorStateList getTintedColorStateList(Context context, TintedAttributes attributes, int i) {
        int resourceId;
        TypedArray typedArray = (TypedArray) attributes.typedArray;
        if (typedArray.hasValue(i) && (resourceId = typedArray.getResourceId(i, 0)) != 0) {
            ColorStateList h = EnumUtils.loadColorStateList(context, resourceId);
            if (h != null) {
                return h;
            }
        }
        return attributes.getColorStateList(i);
    }

    /**
     * Same lookup as getTintedColorStateList, but on a plain TypedArray: the EnumUtils load comes
     * first, then the TypedArray's own value.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList tint = EnumUtils.loadColorStateList(context, resourceId);
                if (tint != null) {
                    return tint;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * The drawable is first loaded through EnumUtils by resource id, falling back to the
     * TypedArray when the index has no value, no resource id, or the load gives null.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = EnumUtils.loadDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * The identity hash ignores any hashCode override; e.g. 460141958 gives "1b6d3586".
     */
    public static final String identityHex(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Resolves the name in up to three steps. A string that parses as an integer is taken as a
     * resource id. Otherwise the name, lowercased with "-" replaced by "_", is looked up as a raw
     * resource of this package. If the id is still 0, the original unnormalised string is opened
     * as a URL. E.g. "My-Cert" looks up raw/my_cert.
     */
    public static InputStream openResourceStream(Context context, String resourceName) throws IOException {
        String normalizedKey = resourceName.toLowerCase().replace("-", "_");
        int resId;
        try {
            // Try to parse it as a resource ID
            resId = Integer.parseInt(normalizedKey);
        } catch (NumberFormatException e) {
            // Try to find resource by name
            resId = context.getResources().getIdentifier(normalizedKey, "raw", context.getPackageName());
        }
        // getIdentifier returns 0 when no raw resource matches; a literal "0" also ends up on the
        // URL path.
        if (resId == 0) {
            // Fallback to URL
            return URI.create(resourceName).toURL().openStream();
        } else {
            // Open as resource
            return context.getResources().openRawResource(resId);
        }
    }

    /**
     * isResource decides whether value is opened through openResourceStream or used as inline
     * content. Inline text is encoded with the platform default charset.
     */
    public static InputStream openStream2(Context context, StreamSpec spec) throws IOException {
        if (spec.isResource) {
            // It's a raw resource name, resource ID or URL
            return openResourceStream(context, spec.value);
        } else {
            // It's raw data
            return new ByteArrayInputStream(spec.value.getBytes());
        }
    }

    /**
     * Registers a completion listener on the task rather than cancelling it. Mask bit 1 forces
     * onCancelling to false, and bit 2 sets invokeOnCancellation; e.g. mask 3 gives false and
     * true.
     */
    public static CompletionHandle cancel(TaskHandle handle, boolean onCancelling, CompletionListener consumer, int mask) {
        if ((mask & 1) != 0) {
            onCancelling = false;
        }
        boolean invokeOnCancellation = (mask & 2) != 0;
        TaskState state = (TaskState) handle;
        return state.addCompletionHandler(onCancelling, invokeOnCancellation, consumer);
    }

    public static final boolean isSocketNameError(AssertionError assertionError) {
        Logger logger = IoLogging.logger;
        Throwable cause = assertionError.getCause();
        String message = assertionError.getMessage();
        // True only when the error has a cause and its message contains "getsockname failed"; a
        // missing cause or message gives false.
        if (cause != null && message != null && StringSearch.contains(message, "getsockname failed", false)) {
            return true;
        }
        return false;
    }

    public static boolean hasLargeFontScale(Context context) {
        // True for a font scale of 1.3 or more; e.g. 1.15 is false and 1.3 is true.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Each side is scaled by 4/3 and truncated to int, and both must reach the target, or 2048
     * each when there is no target. E.g. 1536 x 1600 gives 2048 x 2133 and counts as large; a
     * width of 1535 gives 2046 and does not.
     */
    public static final boolean isLargeImage(int width, int height, TargetSize targetSize) {
        if (targetSize == null) {
            return (((int) (width * 1.3333334f)) >= 2048.0f) && (((int) (height * 1.3333334f)) >= 2048);
        }
        return (((int) (width * 1.3333334f)) >= targetSize.width) && (((int) (height * 1.3333334f)) >= targetSize.height);
    }

    /**
     * A null image is never large. For rotation 90 or 270 the stored width and height are swapped
     * before the check, so the test applies to the displayed orientation. ensureMetadata runs
     * before every field read.
     */
    public static final boolean isLargeImageInfo(ImageData image, TargetSize targetSize) {
        boolean isLargeImage;
        if (image == null) {
            return false;
        }
        image.ensureMetadata();
        if (image.rotationAngle == 90 || image.rotationAngle == 270) {
            image.ensureMetadata();
            int height = image.height;
            image.ensureMetadata();
            isLargeImage = isLargeImage(height, image.width, targetSize);
        } else {
            image.ensureMetadata();
            int width = image.width;
            image.ensureMetadata();
            isLargeImage = isLargeImage(width, image.height, targetSize);
        }
        return isLargeImage;
    }

    public static final boolean isWhitespace(char c) {
        // A no-break space such as U+00A0 counts, because isSpaceChar accepts it even though
        // Character.isWhitespace does not.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Accepts "HTTP/1.0" or "HTTP/1.1" with a space at index 8, or "ICY " treated as HTTP/1.0,
     * followed by a three-digit code and an optional space plus reason phrase. E.g. "HTTP/1.1 404
     * Not Found" gives HTTP_1_1, 404 and "Not Found", while "HTTP/1.1 200" gives an empty reason.
     * Any other form, including a non-numeric code, throws ProtocolException.
     */
    public static HttpStatusLine parseStatusLine(String statusLine) throws ProtocolException {
        HttpProtocol protocol;
        int codeStart;
        int codeLength;
        sl.k(statusLine, "statusLine");
        if (StringPrefixes.startsWith(statusLine, "HTTP/1.", false)) {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // charAt(7) is the minor version digit after "HTTP/1.".
            int minorVersion = statusLine.charAt(7) - '0';
            if (minorVersion == 0) {
                protocol = HttpProtocol.HTTP_1_0;
            } else if (minorVersion == 1) {
                protocol = HttpProtocol.HTTP_1_1;
            } else {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            codeStart = 9;
            codeLength = 3;
        } else if (StringPrefixes.startsWith(statusLine, "ICY ", false)) {
            protocol = HttpProtocol.HTTP_1_0;
            codeStart = 4;
            codeLength = 3;
        } else {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        // The line is too short to hold the three code digits.
        if (statusLine.length() < codeStart + codeLength) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        try {
            String substring = statusLine.substring(codeStart, codeStart + codeLength);
            sl.j(substring, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            int parseInt = Integer.parseInt(substring);
            // Nothing after the code means an empty reason phrase.
            if (statusLine.length() <= codeLength + codeStart) {
                return new HttpStatusLine(protocol, parseInt, "");
            }
            if (statusLine.charAt(codeStart + codeLength) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // codeStart + 4 skips the three digits and the separating space.
            String substring2 = statusLine.substring(codeStart + 4);
            sl.j(substring2, "(this as java.lang.String).substring(startIndex)");
            return new HttpStatusLine(protocol, parseInt, substring2);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
    }

    public static final void setViewTreeLifecycleOwner(View view, LifecycleSource owner) {
        sl.k(view, "<this>");
        // The owner is stored under the view_tree_lifecycle_owner tag id; passing null clears that
        // tag.
        view.setTag(R.id.view_tree_lifecycle_owner, owner);
    }

    /**
     * The first matching state wins, so order matters. Enabled, liftable and not lifted (the minus
     * sign means the state is absent) gives 0. Any other enabled state gives elevation. Everything
     * else drops to 0 with no animation.
     */
    public static void setElevationAnimator(final ElevatingAppBar appBarLayout, float elevation) {
        // The duration comes from the app_bar_elevation_anim_duration integer resource and is used
        // for both animated states.
        int duration = appBarLayout.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
        StateListAnimator stateListAnimator = new StateListAnimator();
        int[] liftableState = {android.R.attr.state_enabled, R.attr.state_liftable, -R.attr.state_lifted};
        stateListAnimator.addState(liftableState, ObjectAnimator.ofFloat(appBarLayout, "elevation", 0.0f).setDuration(duration));
        int[] enabledState = {android.R.attr.state_enabled};
        stateListAnimator.addState(enabledState, ObjectAnimator.ofFloat(appBarLayout, "elevation", elevation).setDuration(duration));
        stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", 0.0f).setDuration(0L));
        // Replaces any state list animator already set on the view.
        appBarLayout.setStateListAnimator(stateListAnimator);
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown from a method with no matching
     * throws clause. The RuntimeException return type only lets callers write throw rethrow(th);
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
