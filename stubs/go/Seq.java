// Stand-in for gomobile's go.Seq (stubs/), the runtime of the Go binding in ralnovan; its native
// library gojni is absent here.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Integer> goRefs = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /** Loads the native library of the binding, once. */
    public static void touch() {}

    /** Starts tracking a Java proxy of the Go object refnum. */
    public static void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Holds one more reference to the Go object refnum. */
    public static void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
