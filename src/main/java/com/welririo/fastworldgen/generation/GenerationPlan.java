/*
 * Holds the result of one planning pass: the area, the counts fixed at planning time, the queue of
 * region work that the worker drains, and the job's lifecycle state. Only the state changes after
 * construction. It lives in an atomic reference that starts at PLANNED, so readers on any thread
 * see the latest value, and compareAndSetState lets a caller move it only away from an expected
 * state.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.model.JobState;

import java.util.concurrent.atomic.AtomicReference;

public final class GenerationPlan {
    private final GenerationArea area;
    private final long totalChunks;
    private final long existingChunks;
    private final long chunksToGenerate;
    private final int totalRegions;
    private final long planComputedAtEpochMillis;
    private final GenerationQueue queue;
    private final AtomicReference<JobState> state = new AtomicReference<>(JobState.PLANNED);

    public GenerationPlan(
            GenerationArea area,
            long totalChunks,
            long existingChunks,
            long chunksToGenerate,
            int totalRegions,
            long planComputedAtEpochMillis,
            GenerationQueue queue
    ) {
        this.area = area;
        this.totalChunks = totalChunks;
        this.existingChunks = existingChunks;
        this.chunksToGenerate = chunksToGenerate;
        this.totalRegions = totalRegions;
        this.planComputedAtEpochMillis = planComputedAtEpochMillis;
        this.queue = queue;
    }

    public GenerationArea getArea() {
        return area;
    }

    public long getTotalChunks() {
        return totalChunks;
    }

    public long getExistingChunks() {
        return existingChunks;
    }

    public long getChunksToGenerate() {
        return chunksToGenerate;
    }

    public int getTotalRegions() {
        return totalRegions;
    }

    public long getPlanComputedAtEpochMillis() {
        return planComputedAtEpochMillis;
    }

    /**
     * Ceiling division, with any value below 1 treated as 1. For example, 10 regions at 4 per
     * batch give (10 + 3) / 4 = 3 batches.
     */
    public int getBatchCountEstimate(int regionsPerBatch) {
        int per = Math.max(1, regionsPerBatch);
        return (totalRegions + per - 1) / per;
    }

    public GenerationQueue getQueue() {
        return queue;
    }

    public JobState getState() {
        return state.get();
    }

    /**
     * Sets the state unconditionally, unlike compareAndSetState.
     */
    public void setState(JobState newState) {
        state.set(newState);
    }

    public boolean compareAndSetState(JobState expected, JobState update) {
        return state.compareAndSet(expected, update);
    }
}
