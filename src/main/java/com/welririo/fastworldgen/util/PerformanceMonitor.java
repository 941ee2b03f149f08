package com.welririo.fastworldgen.util;

import com.welririo.fastworldgen.FastWorldGenConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Server;

/**
 * Adaptive throughput controller.
 *
 * <p>Holds the desired {@code generation.chunks-per-tick-batch} for the scheduler and
 * nudges it up or down based on measured server MSPT against the configured
 * watermarks.
 */
public final class PerformanceMonitor {
    private final FastWorldGenConfig config;
    private final AtomicInteger currentChunksPerTick;

    public PerformanceMonitor(FastWorldGenConfig config) {
        this.config = config;
        // Starts at the configured batch size; this value is not clamped to the min/max here.
        this.currentChunksPerTick = new AtomicInteger(config.getChunksPerTickBatch());
    }

    public int getCurrentChunksPerTickBatch() {
        return currentChunksPerTick.get();
    }

    /**
     * Adjusts the batch size based on a fresh MSPT measurement.
     *
     * <p>If MSPT is at or above the high watermark, shrink by 10% (floored at min).
     * If MSPT is at or below the low watermark, grow by 10% (capped at max).
     * Otherwise hold steady.
     */
    public void recordTick(double observedMspt) {
        // With adaptive throughput off, the batch stays at its starting value.
        if (!config.isAdaptiveThroughput()) {
            return;
        }
        // updateAndGet may run this lambda more than once under contention, so it must have no
        // side effects.
        currentChunksPerTick.updateAndGet(current -> {
            // Steps by 10%, but never by less than 1, so small batches still move; e.g. 25 gives a
            // step of 2 and 5 gives a step of 1.
            int step = Math.max(1, current / 10);
            // The high watermark is checked first, so if the two watermarks overlap, shrinking
            // wins.
            if (observedMspt >= config.getMsptHighWatermark()) {
                return Math.max(config.getMinChunksPerTickBatch(), current - step);
            }
            if (observedMspt <= config.getMsptLowWatermark()) {
                return Math.min(config.getMaxChunksPerTickBatch(), current + step);
            }
            return current;
        });
    }

    /**
     * Reads the server's current average MSPT via {@code Server.getAverageTickTime()},
     * returning 0.0 if the call fails.
     */
    public static double readCurrentMspt(Server server) {
        try {
            return server.getAverageTickTime();
        } catch (Throwable t) {
            // The adaptive loop keeps the current batch size when 0.0 is reported.
            return 0.0;
        }
    }
}
