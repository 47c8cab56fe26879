package app;

import java.io.IOException;

/**
 * Recovery policy for native link errors. It returns true only after a handler has been prepared
 * again; false means the caller should report the original error.
 */
public final class LinkErrorRetrier implements RecoveryPolicy {
    public int flags;
    public final int kind;

    public LinkErrorRetrier() {
        this.kind = 1;
    }

    @Override
    public boolean recoverFromLinkError(UnsatisfiedLinkError unsatisfiedLinkError, NativeLoadHandler[] handlers) {
        // Only a NativeLinkError carries libraryName, so any other UnsatisfiedLinkError is left
        // untouched.
        if (!(unsatisfiedLinkError instanceof NativeLinkError)) {
            return false;
        }
        NativeLinkError f = (NativeLinkError) unsatisfiedLinkError;
        String library = f.libraryName;
        String message = f.getMessage();

        // A null library name returns false before the message is checked, even when the message
        // names an app or mounted directory.
        if (library == null) {
            return false;
        } else if (f instanceof SpecificLinkError) {
            // Only handled when flag 1 is set
            if ((flags & 1) == 0) return false;

            try {
                for (NativeLoadHandler handler : handlers) {
                    if (handler instanceof LibraryLoadHandler) {
                        LibraryLoadHandler libraryHandler = (LibraryLoadHandler) handler;
                        // Only the first LibraryLoadHandler whose entries list the failing library
                        // is prepared again. An IOException from any reader ends the whole search
                        // with false.
                        for (LibraryEntry e : new LibraryEntryReader(libraryHandler).readEntries()) {
                            if (e.name.equals(library)) {
                                libraryHandler.prepare(0);
                                return true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.toString();
            }
            // failed to resolve library handler, fallback to reporting the original error
            return false;
        } else if (message != null && (message.contains("/app/") || message.contains("/mnt/"))) {
            // The error message points into an app or mounted directory.

            // Find the library loading handler and prepare it again.
            for (NativeLoadHandler handler : handlers) {
                // Only the first LibraryLoadHandler is prepared. The method returns inside this
                // loop, so later ones are never reached.
                if (handler instanceof LibraryLoadHandler) {
                    LibraryLoadHandler h = (LibraryLoadHandler) handler;
                    try {
                        h.prepare(0);
                    } catch (Exception e) {
                        // failed to resolve library handler, fallback to reporting the original error
                        return false;
                    }

                    // Now that the library loading handler is adjusted, also set flag 1 on the other
                    // flagged handlers.
                    for (NativeLoadHandler handler1 : handlers) {
                        if (handler1 instanceof FlaggedHandler) {
                            FlaggedHandler p = (FlaggedHandler) handler1;
                            // A LibraryLoadHandler that is also a FlaggedHandler keeps its flags.
                            // Only the other flagged handlers gain flag 1.
                            if (!(handler1 instanceof LibraryLoadHandler)) {
                                p.flags |= 1;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // fallback to reporting the original error
        return false;
    }

    @Override
    public String toString() {
        // The no-argument constructor sets kind 1, so only the two-argument constructor can
        // produce the status text.
        switch (this.kind) {
            case 0:
                return String.format(null, "Status: %d", new Object[]{Integer.valueOf(flags)});
            default:
                return super.toString();
        }
    }

    public LinkErrorRetrier(int flags, int kind) {
        this.kind = kind;
        this.flags = flags;
    }
}
