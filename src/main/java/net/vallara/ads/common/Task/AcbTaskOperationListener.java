/*
 * Callback pair for an AcbTaskExecutor's outcome; the task passes itself so one listener can serve
 * several tasks.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

/**
 * Told once when a started AcbTaskExecutor succeeds or fails. A canceled task tells nothing.
 */
public interface AcbTaskOperationListener {
    void onSucceeded(AcbTaskExecutor task);

    void onFailed(AcbTaskExecutor task, AcbError error);
}
