package com.welririo.fastworldgen.model;

/**
 * Lifecycle state of a generation job.
 */
public enum JobState {
    /**
     * ordinal() follows this declaration order, so reordering changes ordinal values.
     */
    PLANNED,
    RUNNING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED
}
