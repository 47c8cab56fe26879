/*
 * A single Runnable carries an integer kind and two untyped operands, and run() switches on the
 * kind to perform one of many small deferred actions. These include delivering progress updates,
 * opening an overflow popup, stopping an activity by reflection, detaching text watchers,
 * completing task results and continuation chains, accepting socket connections and finishing a
 * messenger service connection. Each case casts primary and secondary to the types it expects, so
 * whoever builds the runnable must pair the kind with matching operands, or run() fails with a
 * ClassCastException. Any throwable that escapes the switch is thrown again unchanged through
 * rethrow, so checked exceptions leave run() without being wrapped.
 */
package app;

import android.app.Application;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledExecutorService;

public final class DispatchRunnable implements Runnable {

    // Selects which action run() performs.
    public final int kind;

    /**
     * First operand, cast according to kind: for example a PendingRequest for kind 25, a
     * SerialQueue for kind 13 or a Callable for the default kind.
     */
    public final Object primary;
    /**
     * Second operand, also cast per kind; for most task kinds it is the TaskResult or holder being
     * read or completed.
     */
    public final Object secondary;

    /**
     * Stores the operands as given; nothing ties kind to the operand types, so a mismatch shows up
     * only as a cast failure inside run().
     */
    public DispatchRunnable(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    // Fails the pending request if it is still waiting for its response.
    private final void failTimedOutRequest() {
        MessengerConnection connection = (MessengerConnection) this.secondary;
        int requestId = ((PendingRequest) this.primary).requestId;
        // Lookup and removal happen under the connection's monitor, so the check and the remove
        // act as one step for any code holding the same lock; if the request was already answered
        // and removed, get returns null and nothing is failed.
        synchronized (connection) {
            PendingRequest request = (PendingRequest) connection.pendingRequests.get(requestId);
            if (request != null) {
                connection.pendingRequests.remove(requestId);
                request.fail(new RequestException("Timed out waiting for response", null));
                // unbindIfIdle is reached only when a request was actually removed here.
                connection.unbindIfIdle();
            }
        }
    }

    public final void run() {
        try {
            // Every case returns on its own; a kind without its own case falls to default, which
            // runs a Callable into a TaskResultImpl.
            switch (this.kind) {
                case 0:
                    ((ProgressTask) this.secondary).onProgressUpdate((ProgressValue) this.primary);
                    return;
                case 1:
                    // The menu callback is told of the mode change first, and only after that is
                    // the overflow popup considered.
                    MenuPresenter presenter = (MenuPresenter) this.primary;
                    MenuModel menu = presenter.menu;
                    if (menu != null) {
                        MenuCallback callback = menu.callback;
                        if (callback != null) {
                            callback.onMenuModeChange(menu);
                        }
                    }
                    View menuView = (View) presenter.menuView;
                    // A null window token means the menu view is not attached to a window, so the
                    // popup is neither shown nor recorded in that case.
                    if (menuView != null && menuView.getWindowToken() != null) {
                        OverflowPopupHelper popup = (OverflowPopupHelper) this.secondary;
                        // A popup that is already showing is just recorded; otherwise it is shown
                        // and recorded only when it has an anchor view, and left unrecorded when
                        // it has none.
                        if (popup.isShowing()) {
                            presenter.overflowPopup = popup;
                        } else if (popup.anchorView != null) {
                            popup.showPopup(0, 0, false, false);
                            presenter.overflowPopup = popup;
                        }
                    }
                    // Cleared on every path, whether or not the popup was shown.
                    presenter.postedOpenRunnable = null;
                    return;
                // Kind 2 stores the token of the activity being recreated on the callbacks; kind 3
                // unregisters those callbacks from the application.
                case 2:
                    ((RecreationCallbacks) this.secondary).recreatingToken = this.primary;
                    return;
                case 3:
                    ((Application) this.secondary).unregisterActivityLifecycleCallbacks((RecreationCallbacks) this.primary);
                    return;
                case 4:
                    try {
                        // The three-argument stop method, which also takes a reason string, is
                        // preferred; the two-argument form is used only when the three-argument
                        // one is null.
                        Method performStop = Recreator.performStopActivity3Params;
                        Object token = this.primary;
                        Object activityThread = this.secondary;
                        if (performStop != null) {
                            performStop.invoke(activityThread, new Object[]{token, Boolean.FALSE, "AppCompat recreation"});
                            return;
                        } else {
                            Recreator.performStopActivity2Params.invoke(activityThread, new Object[]{token, Boolean.FALSE});
                            return;
                        }
                    } catch (RuntimeException e) {
                        // Only a plain RuntimeException whose message starts with "Unable to stop"
                        // is thrown again; subclasses, a null message and any other message are
                        // ignored. Every other Throwable is ignored as well, for example an
                        // exception raised by the stop itself, which Method.invoke wraps in
                        // InvocationTargetException.
                        if (e.getClass() != RuntimeException.class || e.getMessage() == null || !e.getMessage().startsWith("Unable to stop")) {
                            return;
                        }
                        throw e;
                    } catch (Throwable ignored) {
                        return;
                    }
                case 5:
                    // The holder may hold null, in which case the typeface is dropped without
                    // effect.
                    TypefaceTarget typefaceTarget = (TypefaceTarget) ((ValueHolder) this.secondary).value;
                    if (typefaceTarget != null) {
                        typefaceTarget.applyTypeface((Typeface) this.primary);
                        return;
                    }
                    return;
                case 6:
                    // Both the watcher removal and the icon animation go through the attach
                    // listener's delegate, which must be a ClearTextDelegate for this kind.
                    EditTextAttachListener attachListener = (EditTextAttachListener) this.primary;
                    ClearTextWatcher clearTextWatcher = ((ClearTextDelegate) attachListener.delegate).textWatcher;
                    ((EditText) this.secondary).removeTextChangedListener(clearTextWatcher);
                    ((ClearTextDelegate) attachListener.delegate).animateIcon(true);
                    return;
                case 7:
                    // The popup's current showing state sets both the icon's checked state and
                    // popupDirty, so the two agree after this runs.
                    boolean popupShowing = ((AutoCompleteTextView) this.secondary).isPopupShowing();
                    DelegateTextWatcher dropdownWatcher = (DelegateTextWatcher) this.primary;
                    ((DropdownDelegate) dropdownWatcher.delegate).setIconChecked(popupShowing);
                    ((DropdownDelegate) dropdownWatcher.delegate).popupDirty = popupShowing;
                    return;
                case 8:
                    // Kinds 8 and 10 mirror each other: each removes the watcher owned by its own
                    // delegate type from the text field passed as secondary.
                    DelegateTextWatcher dropdownTextWatcher = ((DropdownDelegate) ((EditTextAttachListener) this.primary).delegate).textWatcher;
                    ((AutoCompleteTextView) this.secondary).removeTextChangedListener(dropdownTextWatcher);
                    return;
                // Kinds 9 and 12 both feed an EventProcessor, but with the operands swapped: here
                // the processor is secondary, while in kind 12 it is primary.
                case 9:
                    ((EventProcessor) this.secondary).processEvent((PendingEvent) this.primary);
                    return;
                case 10:
                    DelegateTextWatcher passwordTextWatcher = ((PasswordDelegate) ((EditTextAttachListener) this.primary).delegate).textWatcher;
                    ((EditText) this.secondary).removeTextChangedListener(passwordTextWatcher);
                    return;
                case 11:
                    ValueConsumer consumer = (ValueConsumer) this.secondary;
                    Object value = this.primary;
                    consumer.accept(value);
                    return;
                case 12:
                    ((EventProcessor) this.primary).processCommand((PendingCommand) this.secondary);
                    return;
                case 13:
                    SerialQueue queue = (SerialQueue) this.primary;
                    // The finally block schedules the next item even when this runnable throws, so
                    // one failing item does not stall the queue; the exception still propagates
                    // after scheduling.
                    try {
                        ((Runnable) this.secondary).run();
                    } finally {
                        queue.scheduleNext();
                    }
                    return;
                case 14:
                    DragHelper dragHelper = ((SwipeDismissBehavior) this.primary).viewDragHelper;
                    // While the drag helper keeps settling, this same runnable reposts itself for
                    // the next animation frame, so it runs once per frame until settling ends or
                    // the helper is null.
                    if (dragHelper != null && dragHelper.continueSettling()) {
                        WeakHashMap animators = ViewHelper.animatorMap;
                        ViewHelperApi16.postOnAnimation((View) this.secondary, this);
                    }
                    return;
                case 15:
                    ValueHolder holder = (ValueHolder) this.secondary;
                    ResultSource resultSource = (ResultSource) holder.value;
                    try {
                        // A false return from trySetResult means the source was already complete;
                        // the IllegalStateException thrown for that is caught by the generic
                        // Exception clause below and stored on the holder.
                        if (!resultSource.trySetResult(((Callable) this.primary).call())) {
                            throw new IllegalStateException("Cannot set the result of a completed task.");
                        }
                    } catch (CancellationException ignored) {
                        // A CancellationException from the callable cancels the source instead; if
                        // the source was already complete, the IllegalStateException thrown here
                        // is not covered by the sibling catch clauses and escapes run().
                        if (!resultSource.trySetCancelled()) {
                            throw new IllegalStateException("Cannot cancel a completed task.");
                        }
                    } catch (Exception e) {
                        holder.setException(e);
                    }
                    return;
                case 16:
                    SocketServer server = (SocketServer) this.primary;
                    ServerSocket serverSocket = server.serverSocket;
                    // Connections are accepted one at a time until the socket closes, and
                    // handleConnection must return before the next accept begins.
                    while (true) {
                        try {
                            if (!serverSocket.isClosed()) {
                                SocketServer.handleConnection(server, serverSocket.accept());
                            } else {
                                return;
                            }
                        } catch (IOException e) {
                            // Closing a ServerSocket makes a blocked accept throw, so an
                            // IOException on a closed socket is treated as a normal stop; only
                            // errors on a still-open socket reach the listener, and the loop ends
                            // in both cases.
                            if (!serverSocket.isClosed()) {
                                ((ServerErrorListener) this.secondary).onServerError(server.id, e);
                                return;
                            }
                            return;
                        }
                    }
                case 17:
                    ThrottledConsumer throttledConsumer = (ThrottledConsumer) this.primary;
                    ThrottledProducer producer = throttledConsumer.producer;
                    // The pair holds the result consumer in first and the request context in
                    // second.
                    Pair pair = (Pair) this.secondary;
                    ResultConsumer resultConsumer = (ResultConsumer) pair.first;
                    RequestContext requestContext = (RequestContext) pair.second;
                    ((BaseRequestContext) requestContext).listener.onFinishWithSuccess(requestContext, "ThrottlingProducer", null);
                    ThrottledConsumer nextConsumer = new ThrottledConsumer(producer, resultConsumer);
                    producer.inputProducer.produceResults(nextConsumer, requestContext);
                    return;
                case 18:
                    ServiceConnectionCallback connectionCallback = (ServiceConnectionCallback) this.primary;
                    // Nothing happens if the manager no longer holds a client for this API key.
                    ClientConnection clientConnection = (ClientConnection) connectionCallback.manager.clients.get(connectionCallback.apiKey);
                    if (clientConnection != null) {
                        ConnectionStatus status = (ConnectionStatus) this.secondary;
                        // Status code 0 counts as success; any other status goes straight to
                        // onConnectionFailed.
                        if (status.statusCode == 0) {
                            connectionCallback.serviceBrokerConnected = true;
                            ServiceClient client = connectionCallback.client;
                            // A client that requires sign-in gets the remote service only when an
                            // account accessor is present; any other client asks with no account
                            // and its connectionless scopes.
                            if (client.requiresSignIn()) {
                                if (connectionCallback.serviceBrokerConnected) {
                                    AccountAccessor accountAccessor = connectionCallback.accountAccessor;
                                    if (accountAccessor != null) {
                                        client.getRemoteService(accountAccessor, connectionCallback.scopes);
                                    }
                                }
                            } else {
                                try {
                                    client.getRemoteService(null, client.getConnectionlessScopes());
                                } catch (SecurityException e) {
                                    client.disconnect("Failed to get service from broker.");
                                    clientConnection.onConnectionFailed(new ConnectionStatus(10), null);
                                }
                            }
                        } else {
                            clientConnection.onConnectionFailed(status, null);
                        }
                    }
                    return;
                case 19:
                    // A canceled source task cancels the result task, and the continuation is
                    // never called.
                    if (((TaskResultImpl) this.secondary).canceled) {
                        ((ContinuationListener) this.primary).resultTask.trySetCanceled();
                    } else {
                        Object result;
                        try {
                            result = ((ContinuationListener) this.primary).continuation.then((TaskResult) this.secondary);
                        } catch (ExecutionFailure failure) {
                            // An ExecutionFailure is unwrapped so the result task receives its
                            // cause when that cause is an Exception; otherwise the failure itself
                            // is stored.
                            if (failure.getCause() instanceof Exception) {
                                ((ContinuationListener) this.primary).resultTask.setException((Exception) failure.getCause());
                                return;
                            }
                            ((ContinuationListener) this.primary).resultTask.setException(failure);
                            return;
                        } catch (Exception e) {
                            ((ContinuationListener) this.primary).resultTask.setException(e);
                            return;
                        }
                        ((ContinuationListener) this.primary).resultTask.setResult(result);
                    }
                    return;
                case 20:
                    {
                        ContinuationListener continuationListener = (ContinuationListener) this.primary;
                        TaskResult nextTask;
                        try {
                            // Unlike kind 19, this continuation returns another task, and the
                            // result task is settled later from that task instead of from a
                            // returned value.
                            nextTask = (TaskResult) continuationListener.continuation.then((TaskResult) this.secondary);
                        } catch (ExecutionFailure failure) {
                            if (failure.getCause() instanceof Exception) {
                                continuationListener.resultTask.setException((Exception) failure.getCause());
                                return;
                            }
                            continuationListener.resultTask.setException(failure);
                            return;
                        } catch (Exception e) {
                            continuationListener.resultTask.setException(e);
                            return;
                        }
                        // A null task fails the chain through the listener's own onFailure, so the
                        // result task does not stay pending.
                        if (nextTask == null) {
                            continuationListener.onFailure(new NullPointerException("Continuation returned null"));
                        } else {
                            // The listener is registered on the returned task for success and
                            // failure, and for cancellation through an entry added straight to its
                            // listener queue, all on the direct executor; flushIfComplete is
                            // called after that entry is queued.
                            DirectExecutor executor = ExecutorHolder.direct;
                            nextTask.addOnSuccessListener(executor, continuationListener);
                            nextTask.addOnFailureListener(executor, continuationListener);
                            TaskResultImpl nextTaskImpl = (TaskResultImpl) nextTask;
                            TaskListenerEntry entry = new TaskListenerEntry(executor, (CancelListener) continuationListener);
                            nextTaskImpl.listenerQueue.add(entry);
                            nextTaskImpl.flushIfComplete();
                        }
                        return;
                    }
                case 21:
                    // Kinds 21, 23 and 24 each deliver a task outcome to one listener while
                    // holding the entry target's monitor, so a delivery never overlaps other code
                    // that synchronizes on that target.
                    synchronized (((TaskListenerEntry) this.primary).target) {
                        ((CompleteListener) ((TaskListenerEntry) this.primary).listener).onComplete((TaskResult) this.secondary);
                    }
                    return;
                case 22:
                    {
                        MessengerConnection connection = (MessengerConnection) this.secondary;
                        IBinder binder = (IBinder) this.primary;
                        // The whole setup runs under the connection's monitor, the same lock
                        // failTimedOutRequest takes, so messenger and state change together with
                        // respect to that lock.
                        synchronized (connection) {
                            // A null binder, or a RemoteException while building the messenger,
                            // disconnects with code 0; on success the state becomes 2 and a
                            // ConnectionTask with argument 0 is queued on the client's executor.
                            if (binder == null) {
                                connection.disconnect(0, "Null service connection");
                            } else {
                                try {
                                    connection.messenger = new ServiceMessenger(binder);
                                } catch (RemoteException e) {
                                    connection.disconnect(0, e.getMessage());
                                    return;
                                }
                                connection.state = 2;
                                ((ScheduledExecutorService) connection.client.executor).execute(new ConnectionTask(connection, 0));
                            }
                        }
                        return;
                    }
                case 23:
                    synchronized (((TaskListenerEntry) this.primary).target) {
                        FailureListener failureListener = (FailureListener) ((TaskListenerEntry) this.primary).listener;
                        // A listener slot may be null, in which case nothing is delivered.
                        if (failureListener != null) {
                            Exception exception = ((TaskResult) this.secondary).getException();
                            Checks.checkNotNull(exception);
                            failureListener.onFailure(exception);
                        }
                    }
                    return;
                case 24:
                    synchronized (((TaskListenerEntry) this.primary).target) {
                        SuccessListener successListener = (SuccessListener) ((TaskListenerEntry) this.primary).listener;
                        // getResult is read only when a success listener is present.
                        if (successListener != null) {
                            successListener.onSuccess(((TaskResult) this.secondary).getResult());
                        }
                    }
                    return;
                case 25:
                    failTimedOutRequest();
                    return;
                case 26:
                    {
                        TaskListenerEntry entry = (TaskListenerEntry) this.primary;
                        TaskResult continuationTask;
                        try {
                            // Like kind 20, but the continuation receives the source task's result
                            // value and outcomes are reported through the entry itself. getResult
                            // runs inside the try, so an exception it throws is reported too, and
                            // a CancellationException cancels instead of failing.
                            continuationTask = ((ResultContinuation) entry.target).then(((TaskResult) this.secondary).getResult());
                        } catch (ExecutionFailure failure) {
                            if (failure.getCause() instanceof Exception) {
                                entry.onFailure((Exception) failure.getCause());
                                return;
                            }
                            entry.onFailure(failure);
                            return;
                        } catch (CancellationException e) {
                            entry.onCanceled();
                            return;
                        } catch (Exception e) {
                            entry.onFailure(e);
                            return;
                        }
                        // A null continuation task is reported as a failure with a
                        // NullPointerException rather than left unsettled.
                        if (continuationTask == null) {
                            entry.onFailure(new NullPointerException("Continuation returned null"));
                        } else {
                            DirectExecutor executor = ExecutorHolder.direct;
                            continuationTask.addOnSuccessListener(executor, entry);
                            continuationTask.addOnFailureListener(executor, entry);
                            TaskResultImpl continuationTaskImpl = (TaskResultImpl) continuationTask;
                            TaskListenerEntry cancelEntry = new TaskListenerEntry(executor, (CancelListener) entry);
                            continuationTaskImpl.listenerQueue.add(cancelEntry);
                            continuationTaskImpl.flushIfComplete();
                        }
                        return;
                    }
                default:
                    {
                        // The Callable's value is stored on success and an Exception is stored as
                        // is; any other Throwable, such as an Error, is wrapped in a
                        // RuntimeException first because setException takes an Exception.
                        TaskResultImpl task = (TaskResultImpl) this.secondary;
                        try {
                            task.setResult(((Callable) this.primary).call());
                        } catch (Exception e) {
                            task.setException(e);
                        } catch (Throwable e) {
                            task.setException(new RuntimeException(e));
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // rethrow is declared to return RuntimeException only so this line can be written as a
            // throw statement; it never actually returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Takes the operands in secondary-then-primary order.
     */
    public DispatchRunnable(Object secondary, Object primary, int kind, boolean marker) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Builds a kind 14 runnable that keeps the behavior's drag helper settling for the given view,
     * one frame at a time.
     */
    public DispatchRunnable(SwipeDismissBehavior swipeDismissBehavior, View view, boolean dismiss) {
        this.kind = 14;
        this.primary = swipeDismissBehavior;
        this.secondary = view;
    }

    // Rethrows the throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // as it is without being wrapped.
        throw (T) thrown;
    }
}
