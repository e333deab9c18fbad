/*
 * Runs a one-shot asynchronous job through a small state machine. start() moves IDLE to RUNNING
 * and calls the subclass's onStart(), and the subclass later reports once through onSuccess() or
 * onFailed(). Status checks and changes happen under the object's lock, so whichever of the two
 * reports or cancel() comes first wins, and the rest see a status other than RUNNING and do
 * nothing. The listener is read under the lock but called after it is released.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

/**
 * A one-shot asynchronous task. start(listener) runs onStart(); the subclass then reports its outcome once
 * through onSuccess() or onFailed(), which reach the listener only while the task is running.
 * After cancel() the status is CANCELED and the listener hears nothing.
 */
public abstract class AcbTaskExecutor {
    /**
     * volatile so getStatus() sees the latest value without taking the lock.
     */
    private volatile AcbTaskOperationStatus status = AcbTaskOperationStatus.IDLE;
    private AcbTaskOperationListener operationListener;

    /**
     * Starts the task once; a task that is already started, finished or canceled is left as is.
     */
    public void start(AcbTaskOperationListener listener) {
        synchronized (this) {
            if (status != AcbTaskOperationStatus.IDLE) {
                return;
            }
            operationListener = listener;
            status = AcbTaskOperationStatus.RUNNING;
        }
        // Called outside the lock. A cancel() that lands between the lock release and this call
        // still lets onStart() run, but its later reports are dropped because the status is no
        // longer RUNNING.
        onStart();
    }

    protected abstract void onStart();

    protected void onSuccess() {
        AcbTaskOperationListener listener;
        synchronized (this) {
            if (status != AcbTaskOperationStatus.RUNNING) {
                return;
            }
            status = AcbTaskOperationStatus.SUCCEEDED;
            listener = operationListener;
        }
        // A task started with a null listener still changes status; there is simply nobody to
        // tell.
        if (listener != null) {
            listener.onSucceeded(this);
        }
    }

    protected void onFailed(AcbError error) {
        AcbTaskOperationListener listener;
        synchronized (this) {
            if (status != AcbTaskOperationStatus.RUNNING) {
                return;
            }
            status = AcbTaskOperationStatus.FAILED;
            listener = operationListener;
        }
        if (listener != null) {
            listener.onFailed(this, error);
        }
    }

    /**
     * Marks an idle or running task CANCELED. Subclasses call super.cancel() and then stop their
     * own work.
     */
    public void cancel() {
        synchronized (this) {
            if (status == AcbTaskOperationStatus.IDLE || status == AcbTaskOperationStatus.RUNNING) {
                status = AcbTaskOperationStatus.CANCELED;
            }
        }
    }

    public AcbTaskOperationStatus getStatus() {
        return status;
    }
}
