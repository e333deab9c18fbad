/*
 * States of a task; SUCCEEDED, FAILED and CANCELED are final, since no code moves a task out of
 * them.
 */
package net.vallara.ads.common.Task;

/**
 * Life cycle of an AcbTaskExecutor: IDLE until started, RUNNING until it succeeds, fails or is
 * canceled.
 */
public enum AcbTaskOperationStatus {
    IDLE,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELED
}
