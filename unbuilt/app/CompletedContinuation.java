/*
 * Immutable value holding a continuation's result together with an optional cancellation handler,
 * cancellation callback, idempotent-resume token and cancellation cause. Both the short
 * constructor and the copy helper take a bit mask in the style of default arguments, and equals,
 * hashCode and toString cover all five fields.
 */
package app;

import java.util.concurrent.CancellationException;

public final class CompletedContinuation {
  public final Object result;
  public final CancellationHandler cancelHandler;
  public final CancellationCallback onCancellation;
  public final Object idempotentResume;
  public final Throwable cancelCause;

  /**
   * Bits 2, 4 and 16 of i replace the handler, callback and cause with null, and idempotentResume
   * is always null here; for example i = 6 keeps only result and cancelCause.
   */
  public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, CancellationException cancelCause, int i) {
    this(result, (i & 2) != 0 ? null : cancelHandler, (i & 4) != 0 ? null : onCancellation, null, (i & 16) != 0 ? null : cancelCause);
  }

  public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause) {
    this.result = result;
    this.cancelHandler = cancelHandler;
    this.onCancellation = onCancellation;
    this.idempotentResume = idempotentResume;
    this.cancelCause = cancelCause;
  }

  /**
   * Here a set bit keeps the existing value, the reverse of the constructor: bit 2 keeps the old
   * handler instead of the given one, and bit 16 keeps the old cause. Result, callback and
   * idempotentResume are always carried over.
   */
  public static CompletedContinuation copy$default(CompletedContinuation completedContinuation, CancellationHandler handler, CancellationException cause, int i) {
    Object result = completedContinuation.result;
    CancellationHandler cancelHandler = (i & 2) != 0 ? completedContinuation.cancelHandler : handler;
    CancellationCallback onCancellation = completedContinuation.onCancellation;
    Object idempotentResume = completedContinuation.idempotentResume;
    Throwable th = (i & 16) != 0 ? completedContinuation.cancelCause : cause;
    completedContinuation.getClass();
    return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, th);
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CompletedContinuation)) {
      return false;
    }
    CompletedContinuation completedContinuation = (CompletedContinuation) other;
    Object obj = completedContinuation.result;
    // Two instances are equal only when all five field pairs pass Intrinsics.b in turn.
    return Intrinsics.b(this.result, obj) && Intrinsics.b(this.cancelHandler, completedContinuation.cancelHandler) && Intrinsics.b(this.onCancellation, completedContinuation.onCancellation) && Intrinsics.b(this.idempotentResume, completedContinuation.idempotentResume) && Intrinsics.b(this.cancelCause, completedContinuation.cancelCause);
  }

  public final int hashCode() {
    Object obj = this.result;
    // Fields combine with a multiplier of 31 and null counting as 0, so an instance with every
    // field null hashes to 0.
    int hashCode = (obj == null ? 0 : obj.hashCode()) * 31;
    CancellationHandler handler = this.cancelHandler;
    int hashCode2 = (hashCode + (handler == null ? 0 : handler.hashCode())) * 31;
    CancellationCallback callback = this.onCancellation;
    int hashCode3 = (hashCode2 + (callback == null ? 0 : callback.hashCode())) * 31;
    Object obj2 = this.idempotentResume;
    int hashCode4 = (hashCode3 + (obj2 == null ? 0 : obj2.hashCode())) * 31;
    Throwable th = this.cancelCause;
    return hashCode4 + (th != null ? th.hashCode() : 0);
  }

  public final String toString() {
    return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
  }
}
