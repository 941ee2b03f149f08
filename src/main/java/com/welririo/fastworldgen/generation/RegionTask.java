/*
 * Pairs a region coordinate with the chunk tasks inside it and exposes their count, which a batch
 * sums into its total.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.model.RegionCoordinate;

import java.util.Collections;
import java.util.List;

public final class RegionTask {

    private final RegionCoordinate region;
    private final List<ChunkTask> chunkTasks;

    public RegionTask(RegionCoordinate region, List<ChunkTask> chunkTasks) {
        this.region = region;
        // This is a read-only view over the given list, not a copy, so callers can't add chunks
        // through the getter but changes to the original list still appear.
        this.chunkTasks = Collections.unmodifiableList(chunkTasks);
    }

    public RegionCoordinate getRegion() {
        return region;
    }

    public List<ChunkTask> getChunkTasks() {
        return chunkTasks;
    }

    public int size() {
        return chunkTasks.size();
    }
}
