package ralnovan;

import go.Seq;

import java.util.Arrays;

public final class Tunnel implements Seq.Proxy {
    
    /**
     * Identifies the Go-side object this proxy stands for; set once per instance.
     */
    private final int refnum;

    static { Ralnovan.touch(); }  // for loading the native library
    
    public Tunnel(int refnum) {
        // this is called by the bind package only, so the caller serializes
        // the construct calls. Otherwise, we would need a lock here
        this.refnum = refnum;
        // Registers this proxy under refnum so the Go object it refers to is tracked for as long
        // as the proxy lives.
        Seq.trackGoRef(refnum, this);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Tunnel)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override
    public final int incRefnum() {
        // The count is raised before refnum is handed out, so the reference is held by the time
        // the caller uses it.
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }
    
    public Tunnel() {
        // The native call creates the object and returns its refnum, which is then tracked just as
        // in the refnum constructor.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
}
