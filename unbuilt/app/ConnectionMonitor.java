/*
 * Runs a coroutine body that reports a lost session to the SSH module with a fixed message, then
 * completes with the unit value. create makes a fresh instance bound to the given continuation.
 * invoke builds one through create and runs its body at once, so each call reports the loss once.
 */
package app;

import com.telbeza.ssh.SSHModule;

public final class ConnectionMonitor extends ContinuationImpl implements Continuation2 {

    public final SSHModule module;

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ConnectionMonitor(this.module, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultUtils.throwOnFailure(obj);
        this.module.onConnectionBroken("Connection monitor detected session loss");
        return UnitValue.unitFactory;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        CoroutineContext coroutineContext = (CoroutineContext) obj;
        // The context argument goes to create, which ignores it and keeps only the continuation.
        ConnectionMonitor monitor = (ConnectionMonitor) create((Continuation) continuation, coroutineContext);
        UnitValue unit = UnitValue.unitFactory;
        monitor.invokeSuspend(unit);
        return unit;
    }

    public ConnectionMonitor(SSHModule module, Continuation continuation) {
        super(continuation);
        this.module = module;
    }
}
