/*
 * Counts completed chunks against a fixed total and turns recent completions into a speed and an
 * ETA. recordChunksCompleted adds to an atomic total and, under a lock, writes a timestamp and the
 * running total into two parallel ring arrays. snapshot reads the oldest and newest ring entries
 * under the same lock to get chunks per second, or uses the average since the start time when
 * there are fewer than two samples. It then derives the remaining chunks and an ETA, which
 * Snapshot.formatEta renders as text.
 */
package com.welririo.fastworldgen.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-safe accumulator tracking batch completions and speed for ETA output.
 *
 * <p>Uses a small ring of recent samples rather than a full moving average so
 * ETA responds to real throughput changes without being dominated by startup
 * behavior.
 */
public final class ProgressTracker {
    private final AtomicLong chunksCompleted = new AtomicLong(0);
    private final long totalChunksToGenerate;

    /**
     * One lock guards both ring arrays, sampleCount and sampleCursor together, so a reader never
     * pairs a timestamp with the wrong count.
     */
    private final ReentrantLock sampleLock = new ReentrantLock();
    private final long[] sampleTimestampsMillis;
    private final long[] sampleCompletedCounts;
    private final int windowSize;
    private int sampleCount = 0;
    /**
     * sampleCursor is the next slot to write; once the ring is full, it also points at the oldest
     * sample.
     */
    private int sampleCursor = 0;

    private volatile long startedAtMillis;

    public ProgressTracker(long totalChunksToGenerate, int speedSampleWindow) {
        this.totalChunksToGenerate = totalChunksToGenerate;
        // At least two slots are kept, since a speed needs both an oldest and a newest sample.
        this.windowSize = Math.max(2, speedSampleWindow);
        this.sampleTimestampsMillis = new long[windowSize];
        this.sampleCompletedCounts = new long[windowSize];
        this.startedAtMillis = System.currentTimeMillis();
    }

    /**
     * Resets only the start time used by the fewer-than-two-samples fallback; the counts and ring
     * entries are kept.
     */
    public void markStarted() {
        this.startedAtMillis = System.currentTimeMillis();
    }

    /**
     * Records chunks that have just completed generation.
     */
    public void recordChunksCompleted(long newlyCompleted) {
        if (newlyCompleted <= 0) {
            return;
        }
        // Each sample stores the running total from addAndGet, not the increment, so a speed is
        // the difference between two totals.
        long total = chunksCompleted.addAndGet(newlyCompleted);
        sampleLock.lock();
        try {
            sampleTimestampsMillis[sampleCursor] = System.currentTimeMillis();
            sampleCompletedCounts[sampleCursor] = total;
            sampleCursor = (sampleCursor + 1) % windowSize;
            if (sampleCount < windowSize) {
                sampleCount++;
            }
        } finally {
            sampleLock.unlock();
        }
    }

    public long getChunksCompleted() {
        return chunksCompleted.get();
    }

    public long getTotalChunksToGenerate() {
        return totalChunksToGenerate;
    }

    public double getProgressFraction() {
        if (totalChunksToGenerate <= 0) {
            return 1.0;
        }
        return Math.min(1.0, (double) chunksCompleted.get() / totalChunksToGenerate);
    }

    /**
     * Takes a snapshot whose speed is the average chunks/second over the
     * recent sample window, or the overall average since
     * {@link #markStarted()} if fewer than two samples exist.
     */
    public Snapshot snapshot() {
        double chunksPerSecond;
        sampleLock.lock();
        try {
            if (sampleCount < 2) {
                // For example, 300 chunks 60 s after the start gives 300 / 60.0 = 5 chunks per
                // second; the 1 ms floor avoids dividing by zero right after a start.
                long elapsedMillis = Math.max(1, System.currentTimeMillis() - startedAtMillis);
                chunksPerSecond = chunksCompleted.get() / (elapsedMillis / 1000.0);
            } else {
                // Before the ring fills, slot 0 holds the first sample; after that, the cursor
                // slot holds it. With 4 slots and 5 recordings the cursor is 1, so slot 1 (the
                // second recording) is oldest and slot 0 (the fifth) is newest.
                int oldestIndex = sampleCount < windowSize ? 0 : sampleCursor;
                int newestIndex = Math.floorMod(sampleCursor - 1, windowSize);
                long oldestTime = sampleTimestampsMillis[oldestIndex];
                long newestTime = sampleTimestampsMillis[newestIndex];
                long oldestCount = sampleCompletedCounts[oldestIndex];
                long newestCount = sampleCompletedCounts[newestIndex];
                long deltaMillis = Math.max(1, newestTime - oldestTime);
                long deltaChunks = Math.max(0, newestCount - oldestCount);
                chunksPerSecond = deltaChunks / (deltaMillis / 1000.0);
            }
        } finally {
            sampleLock.unlock();
        }
        long remaining = Math.max(0, totalChunksToGenerate - chunksCompleted.get());
        // A speed of 0.01 chunks per second or less gives -1, which formatEta shows as
        // calculating.... Otherwise, 1000 remaining chunks at 5 per second gives an ETA of 200.
        long etaSeconds = chunksPerSecond > 0.01 ? Math.round(remaining / chunksPerSecond) : -1L;
        return new Snapshot(
                chunksCompleted.get(),
                totalChunksToGenerate,
                remaining,
                chunksPerSecond,
                etaSeconds,
                getProgressFraction());
    }

    /**
     * Immutable point-in-time view suitable for formatting into chat/log lines.
     */
    public static final class Snapshot {
        private final long completed;
        private final long total;
        private final long remaining;
        private final double chunksPerSecond;
        private final long etaSeconds;
        private final double progressFraction;

        Snapshot(long completed, long total, long remaining, double chunksPerSecond, long etaSeconds, double progressFraction) {
            this.completed = completed;
            this.total = total;
            this.remaining = remaining;
            this.chunksPerSecond = chunksPerSecond;
            this.etaSeconds = etaSeconds;
            this.progressFraction = progressFraction;
        }

        public long getCompleted() {
            return completed;
        }

        public long getTotal() {
            return total;
        }

        public long getRemaining() {
            return remaining;
        }

        public double getChunksPerSecond() {
            return chunksPerSecond;
        }

        public long getEtaSeconds() {
            return etaSeconds;
        }

        public double getProgressFraction() {
            return progressFraction;
        }

        public String formatEta() {
            if (etaSeconds < 0) {
                return "calculating...";
            }
            // 200 seconds prints as 3m 20s; under a minute, only seconds are shown, so 45 prints
            // as 45s.
            long minutes = etaSeconds / 60;
            long seconds = etaSeconds % 60;
            if (minutes > 0) {
                return minutes + "m " + seconds + "s";
            }
            return seconds + "s";
        }
    }
}
