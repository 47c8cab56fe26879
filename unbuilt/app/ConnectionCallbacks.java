/*
 * Declares callbacks for a task's error or finish and for a consumer's start or stop.
 */
package app;

public interface ConnectionCallbacks extends BaseCallbacks {

    void onError(TaskHandle handle, Throwable error);

    void onFinished(TaskHandle handle);

    void onStarted(Consumer consumer);

    void onStopped(Consumer consumer);
}
