/*
 * Turns an area into a queue of per-region chunk masks, checking each chunk against the world to
 * count what already exists and to decide what to queue. The area is first checked against the
 * configured chunk limit. Region bounds are then derived, and each region is clipped to the area
 * before its chunks are tested. One scratch mask is reused for every region, since the queue
 * copies it on add. The counts and the filled queue go into a new plan stamped with the current
 * time.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.model.RegionCoordinate;

import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.World;

/**
 * Builds a {@link GenerationPlan} for an area by walking it region-by-region
 * in a serpentine (boustrophedon) order and emitting one compact 1024-bit
 * chunk mask per 32x32 region.
 *
 * <p>Each row of regions along Z is walked along +X or -X, alternating, so
 * consecutive regions in the queue are always neighbours.
 */
public final class GenerationPlanner {

    private final Logger logger;

    public GenerationPlanner(Logger logger) {
        this.logger = logger;
    }

    public GenerationPlan plan(GenerationArea area, FastWorldGenConfig config, World world) {
        long totalChunks = area.getTotalChunkCount();
        // The limit is checked first, so an oversized area fails before any chunk lookup is made.
        if (totalChunks > config.getMaxChunksPerPlan()) {
            throw new IllegalStateException("Requested area contains " + totalChunks
                    + " chunks, exceeding the configured safety limit of " + config.getMaxChunksPerPlan() + " chunks per plan.");
        }
        if (totalChunks <= 0) {
            throw new IllegalStateException("Requested area contains no chunks.");
        }

        int minChunkX = area.getMinChunkX();
        int maxChunkX = area.getMaxChunkX();
        int minChunkZ = area.getMinChunkZ();
        int maxChunkZ = area.getMaxChunkZ();

        GenerationQueue queue = new GenerationQueue();
        long existingCount = 0;
        long toGenerateCount = 0;
        int regionCount = 0;

        // floorDiv rounds toward negative infinity, so chunk -1 falls in region -1 rather than
        // region 0.
        int minRegionX = Math.floorDiv(minChunkX, RegionCoordinate.CHUNKS_PER_REGION_EDGE);
        int maxRegionX = Math.floorDiv(maxChunkX, RegionCoordinate.CHUNKS_PER_REGION_EDGE);
        int minRegionZ = Math.floorDiv(minChunkZ, RegionCoordinate.CHUNKS_PER_REGION_EDGE);
        int maxRegionZ = Math.floorDiv(maxChunkZ, RegionCoordinate.CHUNKS_PER_REGION_EDGE);

        long[] mask = new long[GenerationQueue.MASK_LONGS];

        for (int rz = minRegionZ; rz <= maxRegionZ; rz++) {
            // Even region rows run toward +X and odd rows toward -X, judged by the row's own
            // index, so the first row's direction depends on minRegionZ.
            boolean forward = Math.floorMod(rz, 2) == 0;
            int span = maxRegionX - minRegionX;
            for (int i = 0; i <= span; i++) {
                int rx = forward ? (minRegionX + i) : (maxRegionX - i);
                Arrays.fill(mask, 0L);
                int regionNeeded = 0;

                // Clips the region to the area. With minChunkX -40, region -2 spans chunks
                // -64..-33, so X runs from -40 to -33.
                int fromX = Math.max(minChunkX, rx * RegionCoordinate.CHUNKS_PER_REGION_EDGE);
                int toX = Math.min(maxChunkX, rx * RegionCoordinate.CHUNKS_PER_REGION_EDGE + 31);
                int fromZ = Math.max(minChunkZ, rz * RegionCoordinate.CHUNKS_PER_REGION_EDGE);
                int toZ = Math.min(maxChunkZ, rz * RegionCoordinate.CHUNKS_PER_REGION_EDGE + 31);

                for (int cx = fromX; cx <= toX; cx++) {
                    for (int cz = fromZ; cz <= toZ; cz++) {
                        boolean exists = world.isChunkGenerated(cx, cz);
                        if (exists) {
                            existingCount++;
                        }
                        // Fresh areas queue every chunk, generated or not.
                        if (area.isFresh() || !exists) {
                            // Local index cz*32+cx, where &31 gives the offset inside the region
                            // even for negative coordinates (-40 & 31 = 24). For example, local cx
                            // 3 and cz 2 give bit 67, which is stored as bit 3 of mask[1].
                            int bit = (((cz & 31) << 5) | (cx & 31));
                            mask[bit >> 6] |= (1L << (bit & 63));
                            regionNeeded++;
                        }
                    }
                }

                // Regions that need nothing are left out, so regionCount counts queued regions,
                // not every region walked.
                if (regionNeeded > 0) {
                    queue.add(rx, rz, mask);
                    toGenerateCount += regionNeeded;
                    regionCount++;
                }
            }
        }
        // Shrinks the queue's arrays to the regions actually added.
        queue.trim();

        // Effectively final copies are needed for the lambda. The supplier form of the log call
        // builds the message only if INFO is logged.
        final long finalExistingCount = existingCount;
        final long finalToGenerateCount = toGenerateCount;
        final int finalRegionCount = regionCount;
        logger.info(() -> String.format(
                "FastWorldGen plan: world=%s requestedArea=%dx%d blocks regions=%d totalChunks=%d existingChunks=%d chunksToGenerate=%d fresh=%s",
                area.getWorldName(),
                area.getWidthBlocksX(),
                area.getWidthBlocksZ(),
                finalRegionCount,
                totalChunks,
                finalExistingCount,
                finalToGenerateCount,
                area.isFresh())
        );

        return new GenerationPlan(
                area,
                totalChunks,
                existingCount,
                toGenerateCount,
                regionCount,
                System.currentTimeMillis(),
                queue
        );
    }
}
