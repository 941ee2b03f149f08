/*
 * Holds an indexed list of region tasks and totals their chunk tasks by summing each region task's
 * size.
 */
package com.welririo.fastworldgen.generation;

import java.util.Collections;
import java.util.List;

public final class GenerationBatch {

    private final int batchIndex;
    private final List<RegionTask> regionTasks;

    public GenerationBatch(int batchIndex, List<RegionTask> regionTasks) {
        this.batchIndex = batchIndex;
        // This is a read-only view, not a copy, so later changes to the caller's list still show
        // through here.
        this.regionTasks = Collections.unmodifiableList(regionTasks);
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public List<RegionTask> getRegionTasks() {
        return regionTasks;
    }

    /**
     * Regions of 3 and 5 chunks give 8; an empty batch gives 0.
     */
    public int totalChunkCount() {
        int total = 0;
        for (RegionTask task : regionTasks) {
            total += task.size();
        }
        return total;
    }
}
