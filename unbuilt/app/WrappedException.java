/*
 * Carries any Throwable as the cause of an unchecked runtime exception.
 */
package app;

public final class WrappedException extends RuntimeException {
    public WrappedException(Throwable th) {
        super(th);
    }
}
