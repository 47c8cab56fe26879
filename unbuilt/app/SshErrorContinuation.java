/*
 * A coroutine step that reports a failed SSH connection: it posts an error status on the module,
 * then rejects the promise with the exception. invoke builds a fresh copy for the given completion
 * and runs it at once.
 */
package app;

import com.facebook.react.bridge.Promise;
import com.telbeza.ssh.SSHModule;

public final class SshErrorContinuation extends ContinuationImpl implements Continuation2 {
   public final SSHModule ssh;
   public final Promise promise;
   public final Exception error;

   public SshErrorContinuation(Continuation completion, Promise promise, SSHModule ssh, Exception error) {
      super(completion);
      this.ssh = ssh;
      this.promise = promise;
      this.error = error;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      return new SshErrorContinuation(completion, this.promise, this.ssh, this.error);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // A failed resume result is rethrown here, so neither the status update nor the rejection
      // happens.
      ResultUtils.throwOnFailure(result);
      this.ssh.sendStatusUpdate("error", "Connection failed");
      Exception error = this.error;
      // Rejects with code SSH_ERROR and a message prefixed "Go SSH failed: ", keeping the
      // exception as the cause.
      this.promise.reject("SSH_ERROR", Intrinsics.concat("Go SSH failed: ", error.getMessage()), error);
      return UnitValue.INSTANCE;
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SshErrorContinuation) this.create((Continuation) completion, (CoroutineContext) scope)).invokeSuspend(UnitValue.INSTANCE);
   }
}
