/*
 * A coroutine step that resolves a React Native promise with a ping result map holding success,
 * latency and server version. invoke copies it onto the given completion and runs it at once with
 * Unit.
 */
package app;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public final class SshPingContinuation extends ContinuationImpl implements Continuation2 {
   public final Promise promise;
   public final long latencyMs;
   public final String serverVersion;

   public SshPingContinuation(Promise promise, long latencyMs, String serverVersion, Continuation completion) {
      super(completion);
      this.promise = promise;
      this.latencyMs = latencyMs;
      this.serverVersion = serverVersion;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      // The value argument is ignored; only the completion changes.
      return new SshPingContinuation(this.promise, this.latencyMs, this.serverVersion, completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // A failure result is rethrown before the promise is touched, so this step leaves the
      // promise unresolved.
      ResultUtils.throwOnFailure(result);
      WritableMap map = Arguments.createMap();
      map.putBoolean("success", true);
      // Latency is widened from long milliseconds to double; for example, 42 becomes 42.0.
      map.putDouble("latency", this.latencyMs);
      map.putString("serverVersion", this.serverVersion);
      this.promise.resolve(map);
      return UnitValue.INSTANCE;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SshPingContinuation) this.create((Continuation) completion, (CoroutineContext) scope)).invokeSuspend(UnitValue.INSTANCE);
   }
}
