/*
 * Generates the chunks of one plan from a Bukkit repeating task. Each tick it reads MSPT, asks the
 * performance monitor for a submission budget, and pulls chunk positions from the plan's queue one
 * region at a time by scanning that region's 1024-bit mask. Each position becomes an async
 * getChunkAtAsync request with generation on. Its callback updates atomic counters, feeds the
 * progress tracker and pushes successful chunks into a fixed ring that sends unload requests for
 * the oldest entries once full. When the queue is empty and nothing is in flight, the worker
 * cancels its timer, unloads whatever the ring still holds, marks the plan COMPLETED, logs a
 * summary and runs onCompleted.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.model.ChunkCoordinate;
import com.welririo.fastworldgen.model.JobState;
import com.welririo.fastworldgen.model.RegionCoordinate;
import com.welririo.fastworldgen.util.PerformanceMonitor;
import com.welririo.fastworldgen.util.ProgressTracker;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The engine that actually drives chunk generation.
 *
 * <ul>
 *   <li>Work is taken from the {@link GenerationPlan}'s {@link GenerationQueue}
 *   one region at a time.</li>
 *   <li>A Bukkit repeating task ticks every {@code generation.scheduler-interval-ticks}.
 *   Each tick it reads the current MSPT, gets a per-tick submission budget
 *   from the {@link PerformanceMonitor}, then submits up to that many chunk
 *   tasks while respecting {@code generation.max-inflight-chunk-tasks}.</li>
 *   <li>Each chunk task calls {@link World#getChunkAtAsync(int, int, boolean)}
 *   with {@code generate=true}.</li>
 *   <li>Completed chunks are queued for unloading via a fixed-size ring
 *   buffer to stay memory-bounded for long jobs.</li>
 * </ul>
 */
public final class GenerationWorker {

    private final Plugin plugin;
    private final Logger logger;
    private final World world;
    private final GenerationPlan plan;
    private final FastWorldGenConfig config;
    private final ProgressTracker progressTracker;
    private final PerformanceMonitor performanceMonitor;
    private final Runnable onCompleted;
    private final Runnable onFailed;

    /**
     * Counts requests submitted but not yet called back; tick compares it against the max-inflight
     * limit, and completion waits for it to reach zero.
     */
    private final AtomicInteger inFlight = new AtomicInteger(0);

    // Metrics / progress counters
    private final AtomicLong successCount = new AtomicLong(0);
    /**
     * Counts both async failures and null results, as well as exceptions thrown while submitting.
     */
    private final AtomicLong failureCount = new AtomicLong(0);
    /**
     * Counts finished chunks, successes and failures alike, since the last completion log line; it
     * is reset to zero each time a line is logged.
     */
    private final AtomicLong chunksSinceLastLog = new AtomicLong(0);
    /**
     * Only onChunkFinished advances these two counters, and it runs on whatever thread completes
     * the chunk future.
     */
    private final AtomicInteger regionsCompleted = new AtomicInteger(0);
    private final AtomicInteger batchesCompleted = new AtomicInteger(0);

    // Region-focus streaming: only one region's chunk positions are
    // walked at a time.
    private ActiveRegion currentRegion;

    // Fixed-size ring buffer of generated chunks awaiting an unload request.
    private final long[] unloadRing;
    /**
     * ringHead is the slot of the oldest key and ringCount the number of valid keys; both are read
     * and written only inside the synchronized ring methods.
     */
    private int ringHead = 0;
    private int ringCount = 0;

    private BukkitTask schedulerTask;
    /**
     * Volatile so that a stop requested from one thread is seen by the next tick on the main
     * thread.
     */
    private volatile boolean stopRequested = false;
    private volatile long jobStartedAtMillis;

    public GenerationWorker(
            Plugin plugin,
            World world,
            GenerationPlan plan,
            FastWorldGenConfig config,
            ProgressTracker progressTracker,
            PerformanceMonitor performanceMonitor,
            Runnable onCompleted,
            Runnable onFailed
    ) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.world = world;
        this.plan = plan;
        this.config = config;
        this.progressTracker = progressTracker;
        this.performanceMonitor = performanceMonitor;
        this.onCompleted = onCompleted;
        this.onFailed = onFailed;
        // The ring never has fewer than 16 slots, so a configured limit of 0 or 5 still gives a
        // 16-entry buffer.
        this.unloadRing = new long[Math.max(16, config.getMaxLoadedChunks())];
    }

    public void start() {
        this.stopRequested = false;
        this.jobStartedAtMillis = System.currentTimeMillis();
        progressTracker.markStarted();

        logger.info(() -> String.format(Locale.ROOT,
                "FastWorldGen: starting generation for world '%s' (%d chunks across %d regions in %d batches).",
                plan.getArea().getWorldName(),
                plan.getChunksToGenerate(),
                plan.getTotalRegions(),
                plan.getBatchCountEstimate(config.getRegionsPerBatch())));

        // The timer starts with no delay and then repeats every interval ticks on the server's
        // main thread.
        int interval = config.getSchedulerIntervalTicks();
        this.schedulerTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::tick, 0L, interval);
    }

    /**
     * Requests the scheduler task to stop. Already-submitted chunk callbacks
     * continue to complete in the background.
     */
    public void requestStop() {
        // The flag is set before the task is cancelled, so a tick that is already queued returns
        // without submitting anything.
        this.stopRequested = true;
        if (schedulerTask != null) {
            schedulerTask.cancel();
            schedulerTask = null;
        }
    }

    /**
     * @return true once the scheduler task has been cancelled.
     */
    public boolean isStopped() {
        // This is also true before start has been called, because schedulerTask is only assigned
        // there.
        return schedulerTask == null;
    }

    private void tick() {
        if (stopRequested) {
            return;
        }

        // The measured MSPT is recorded first so that the budget read on the next line reflects
        // this tick's load.
        double mspt = PerformanceMonitor.readCurrentMspt(plugin.getServer());
        performanceMonitor.recordTick(mspt);
        int budget = performanceMonitor.getCurrentChunksPerTickBatch();

        int submittedThisTick = 0;
        // Submission stops at whichever limit is hit first: the per-tick budget or the in-flight
        // cap. If the cap is already reached, the loop body never runs and the completion check
        // waits for a later tick.
        while (submittedThisTick < budget && inFlight.get() < config.getMaxInflightChunkTasks()) {
            InFlightChunk task = nextChunkTask();
            if (task == null) {
                // No more work anywhere - wait for in-flight tasks to drain.
                if (inFlight.get() == 0) {
                    // This runs only when the queue is drained and every callback has returned.
                    // Otherwise later ticks keep polling until in-flight requests reach zero.
                    complete();
                }
                return;
            }
            submitChunkTask(task);
            submittedThisTick++;
        }
    }

    /**
     * Streams the next chunk to submit by walking region masks, taking
     * only one region at a time from the queue.
     */
    private InFlightChunk nextChunkTask() {
        // The loop keeps pulling regions until it finds one with a set bit. nextBit is kept on the
        // region, so the scan resumes where the previous tick stopped.
        for (;;) {
            if (currentRegion == null) {
                GenerationQueue.RegionWork next = plan.getQueue().pollNext();
                if (next == null) {
                    return null;
                }
                currentRegion = new ActiveRegion(next);
                if (config.isVerboseBatchLogging()) {
                    logger.info(() -> String.format(Locale.ROOT,
                            "FastWorldGen: starting region (%d, %d) (%d chunks)",
                            next.regionX, next.regionZ, next.count()));
                }
            }

            ActiveRegion r = currentRegion;
            while (r.nextBit < 1024) {
                int bit = r.nextBit++;
                // Each mask covers 1024 bits in 64-bit words: bit >> 6 selects the word and bit &
                // 63 the position within it. For example, bit 70 is bit 6 of word 1.
                if ((r.work.mask[bit >> 6] & (1L << (bit & 63))) != 0) {
                    // Bits run row by row, 32 per row. Bit 70 gives localX 6 and localZ 2, which
                    // are added to the region's origin chunk.
                    int localX = bit & 31;
                    int localZ = bit >> 5;
                    int chunkX = r.work.regionX * RegionCoordinate.CHUNKS_PER_REGION_EDGE + localX;
                    int chunkZ = r.work.regionZ * RegionCoordinate.CHUNKS_PER_REGION_EDGE + localZ;
                    return new InFlightChunk(chunkX, chunkZ, r);
                }
            }
            // Region exhausted; move on to the next one.
            currentRegion = null;
        }
    }

    private static final class ActiveRegion {
        final GenerationQueue.RegionWork work;
        /**
         * Starts at the region's chunk count and is decremented once per finished chunk, whether
         * it succeeded or failed.
         */
        final AtomicInteger remaining;
        int nextBit = 0;
        ActiveRegion(GenerationQueue.RegionWork work) {
            this.work = work;
            this.remaining = new AtomicInteger(work.count());
        }
    }

    private static final class InFlightChunk {
        final int cx;
        final int cz;
        final ActiveRegion region;
        InFlightChunk(int cx, int cz, ActiveRegion region) {
            this.cx = cx;
            this.cz = cz;
            this.region = region;
        }
    }

    private void submitChunkTask(InFlightChunk task) {
        ChunkCoordinate coordinate = new ChunkCoordinate(task.cx, task.cz);
        // The counter is raised before the request is made so that the next pass of tick's loop
        // already counts this chunk against the cap.
        inFlight.incrementAndGet();

        try {
            // whenComplete may run off the main thread, which is why the counters it touches are
            // atomics and the unload ring is only touched under the worker's lock.
            world.getChunkAtAsync(task.cx, task.cz, true).whenComplete((chunk, throwable) -> {
                // The counter is lowered before anything else, so every outcome below frees its
                // in-flight slot exactly once.
                inFlight.decrementAndGet();

                if (throwable != null) {
                    failureCount.incrementAndGet();
                    if (config.isLogChunkErrors()) {
                        logger.log(Level.WARNING, "FastWorldGen: failed to generate chunk " + coordinate, throwable);
                    }
                    onChunkFinished(task, false);
                    return;
                }

                if (chunk != null) {
                    successCount.incrementAndGet();
                    progressTracker.recordChunksCompleted(1);
                    // Only successful chunks enter the unload ring. Failed chunks are counted but
                    // never queued for unloading.
                    releaseChunk(task.cx, task.cz);
                    onChunkFinished(task, true);
                } else {
                    // getChunkAtAsync with generate=true should always produce
                    // a chunk, but guard against a null completion just in case.
                    failureCount.incrementAndGet();
                    onChunkFinished(task, false);
                }
            });
        } catch (Exception e) {
            // This undoes the increment above, because no callback will run for a request that
            // threw while being submitted.
            inFlight.decrementAndGet();
            failureCount.incrementAndGet();
            if (config.isLogChunkErrors()) {
                logger.log(Level.WARNING, "FastWorldGen: exception submitting chunk " + coordinate, e);
            }
            onChunkFinished(task, false);
        }
    }

    /**
     * Queues a completed chunk for unloading, evicting the oldest entry from
     * the ring buffer if it is full (bounded memory rather than an unbounded
     * queue).
     */
    private synchronized void releaseChunk(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from
        // sign-extending over cx. For example, cx -1 and cz 5 pack to 0xFFFFFFFF00000005, and
        // decoding with >> 32 and an int cast gives back -1 and 5.
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        int cap = unloadRing.length;
        // When the ring is full, the oldest key is unloaded and overwritten in place, and head
        // advances. ringCount stays at capacity.
        if (ringCount == cap) {
            // evict the oldest entry to make room.
            long old = unloadRing[ringHead];
            int oldX = (int) (old >> 32);
            int oldZ = (int) old;
            world.unloadChunkRequest(oldX, oldZ);
            unloadRing[ringHead] = key;
            ringHead = (ringHead + 1) % cap;
        } else {
            // The new key goes into the first free slot after the tail. With a capacity of 16,
            // head 3 and count 5, it lands in slot 8.
            unloadRing[(ringHead + ringCount) % cap] = key;
            ringCount++;
        }
    }

    private synchronized void flushRing() {
        int cap = unloadRing.length;
        // Walks from the oldest key to the newest, requesting an unload for each, and leaves the
        // ring empty.
        while (ringCount > 0) {
            long old = unloadRing[ringHead];
            world.unloadChunkRequest((int) (old >> 32), (int) old);
            ringHead = (ringHead + 1) % cap;
            ringCount--;
        }
    }

    private void onChunkFinished(InFlightChunk task, boolean success) {
        if (config.isLogChunkCompletions()) {
            long n = chunksSinceLastLog.incrementAndGet();
            if (n >= config.getChunkCompletionLogInterval()) {
                chunksSinceLastLog.set(0);
                logger.info(() -> String.format(Locale.ROOT,
                        "FastWorldGen: chunk (%d, %d) generated", task.cx, task.cz));
            }
        }

        ActiveRegion r = task.region;
        // A region counts as complete once all of its chunks have finished, even if some of them
        // failed.
        if (r.remaining.decrementAndGet() == 0) {
            int completedRegions = regionsCompleted.incrementAndGet();
            if (config.isLogRegionCompletions()) {
                logger.info(() -> String.format(Locale.ROOT,
                        "FastWorldGen: region (%d, %d) complete (%d/%d regions done)",
                        r.work.regionX, r.work.regionZ, completedRegions, plan.getTotalRegions()));
            }

            // Clamped to at least 1 to avoid a modulo by zero. With 4 regions per batch, a batch
            // is logged at 4, 8 and so on, so a trailing group of fewer than 4 regions is never
            // counted as a batch.
            int perBatch = Math.max(1, config.getRegionsPerBatch());
            if (completedRegions % perBatch == 0) {
                int completedBatches = batchesCompleted.incrementAndGet();
                int totalBatches = plan.getBatchCountEstimate(perBatch);
                logger.info(() -> String.format(Locale.ROOT,
                        "FastWorldGen: batch complete — %d/%d batches done.",
                        completedBatches, totalBatches));
            }
        }
    }

    private void complete() {
        // The timer is cancelled first so that no further tick can call complete again, then
        // remaining ring entries are unloaded.
        requestStop();
        flushRing();
        plan.setState(JobState.COMPLETED);

        // Clamped so that a clock that steps backwards cannot give a negative duration.
        long elapsedMillis = Math.max(0, System.currentTimeMillis() - jobStartedAtMillis);
        double elapsedSeconds = elapsedMillis / 1000.0;
        long generated = successCount.get();
        long failed = failureCount.get();
        // With zero elapsed seconds, the raw generated count is used instead of dividing by zero.
        double avgSpeed = elapsedSeconds > 0 ? (generated / elapsedSeconds) : generated;

        logger.info(() -> "FastWorldGen: ------------------------------------------------");
        logger.info(() -> "FastWorldGen: generation complete for world '"
                + plan.getArea().getWorldName() + "'.");
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: chunks generated: %d / %d requested",
                generated, plan.getChunksToGenerate()));
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: chunks failed: %d", failed));
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: regions completed: %d / %d",
                regionsCompleted.get(), plan.getTotalRegions()));
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: batches completed: %d / %d",
                batchesCompleted.get(), plan.getBatchCountEstimate(config.getRegionsPerBatch())));
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: elapsed time: %s",
                formatDuration(elapsedMillis)));
        logger.info(() -> String.format(Locale.ROOT, "FastWorldGen: average speed: %.1f chunks/s", avgSpeed));
        logger.info(() -> "FastWorldGen: ------------------------------------------------");

        if (onCompleted != null) {
            onCompleted.run();
        }
    }

    private static String formatDuration(long millis) {
        // For example, 3,725,000 ms is 3,725 s, which formats as "1h 2m 5s", while 59,000 ms
        // becomes "59s". Leftover milliseconds are dropped.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %dm %ds", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format(Locale.ROOT, "%dm %ds", minutes, seconds);
        }
        return seconds + "s";
    }

    // ---- Read-only accessors ----

    public int getInFlightCount() {
        return inFlight.get();
    }

    public long getSuccessCount() {
        return successCount.get();
    }

    public long getFailureCount() {
        return failureCount.get();
    }

    public int getRegionsCompletedCount() {
        return regionsCompleted.get();
    }

    public int getBatchesCompletedCount() {
        return batchesCompleted.get();
    }
}
