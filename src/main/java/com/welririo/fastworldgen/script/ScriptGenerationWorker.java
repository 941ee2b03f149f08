package com.welririo.fastworldgen.script;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.generation.GenerationPlan;
import com.welririo.fastworldgen.generation.GenerationQueue;
import com.welririo.fastworldgen.model.RegionCoordinate;
import com.welririo.fastworldgen.util.PerformanceMonitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Walks the {@link GenerationPlan}'s regions for script-driven generation and
 * calls {@link ScriptEngineManager.LoadedScript#callGenerateRegion(int, int)}
 * once per region, after all 32 × 32 chunks of that region have been loaded.
 * Only one region is in flight at a time.
 *
 * <h2>Memory discipline</h2>
 *
 * Loaded chunks are remembered in load order. After each region, the oldest
 * chunks are unloaded until no more than the configured {@code maxLoadedChunks}
 * (at least 16) remain; on completion every remaining chunk is unloaded.
 */
public final class ScriptGenerationWorker {

    private final Plugin plugin;
    private final World world;
    private final GenerationPlan plan;
    private final FastWorldGenConfig config;
    private final PerformanceMonitor performanceMonitor;
    private final ScriptEngineManager.LoadedScript script;
    private final Runnable onCompleted;
    private final Runnable onFailed;

    /** Keys of loaded chunks in load order; the head is the next to unload. */
    private final Deque<Long> unloadQueue = new ArrayDeque<>();

    private BukkitTask schedulerTask;
    private volatile boolean stopRequested = false;
    private int regionsProcessed = 0;
    private boolean started = false;
    /**
     * Written from the chunk-future callbacks and read by tick.
     */
    private volatile boolean regionInFlight = false;

    /**
     * @param plugin             plugin reference
     * @param world              target world
     * @param plan               prepared plan
     * @param config             parsed config
     * @param performanceMonitor monitor to update each tick
     * @param script             loaded script ({@code onStart},
     *                           {@code generateRegion} and {@code onComplete}
     *                           are called)
     * @param onCompleted        invoked on the main thread once the queue is
     *                           empty and the script has been closed; may be null
     * @param onFailed           invoked on the main thread if the script
     *                           throws in {@code onStart}; may be null
     */
    public ScriptGenerationWorker(Plugin plugin,
                                  World world,
                                  GenerationPlan plan,
                                  FastWorldGenConfig config,
                                  PerformanceMonitor performanceMonitor,
                                  ScriptEngineManager.LoadedScript script,
                                  Runnable onCompleted,
                                  Runnable onFailed) {
        this.plugin = plugin;
        this.world = world;
        this.plan = plan;
        this.config = config;
        this.performanceMonitor = performanceMonitor;
        this.script = script;
        this.onCompleted = onCompleted;
        this.onFailed = onFailed;
    }

    /** Schedules the worker's main-thread tick. */
    public void start() {
        // Clears a stop left from an earlier run so ticks are not skipped.
        this.stopRequested = false;
        this.schedulerTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::tick,
                0L,
                config.getSchedulerIntervalTicks());
    }

    /**
     * Requests a stop and cancels the scheduled tick. A region still loading
     * is abandoned without calling the script. Safe to call multiple times.
     */
    public void requestStop() {
        this.stopRequested = true;
        if (this.schedulerTask != null) {
            this.schedulerTask.cancel();
            this.schedulerTask = null;
        }
    }

    private void tick() {
        // While a region is still loading, ticks return early, so only one region is in flight at
        // a time.
        if (stopRequested || regionInFlight) {
            return;
        }

        // onStart runs once, on the first tick rather than in start(). If it throws, no region is
        // ever polled.
        if (!started) {
            started = true;
            try {
                script.callOnStart();
            } catch (RuntimeException e) {
                fail(e);
                return;
            }
        }

        double mspt = PerformanceMonitor.readCurrentMspt(plugin.getServer());
        performanceMonitor.recordTick(mspt);

        // A null result means the queue is exhausted.
        GenerationQueue.RegionWork work = plan.getQueue().pollNext();
        if (work == null) {
            complete();
            return;
        }

        regionInFlight = true;
        loadRegionAsync(work);
    }

    private void loadRegionAsync(GenerationQueue.RegionWork work) {
        // A region is 32 chunks per side, so regionX = -1 gives baseX = -32 and chunks -32 through
        // -1.
        int baseX = work.regionX * RegionCoordinate.CHUNKS_PER_REGION_EDGE;
        int baseZ = work.regionZ * RegionCoordinate.CHUNKS_PER_REGION_EDGE;

        // 32 × 32 = 1024 chunk futures per region.
        CompletableFuture<?>[] futures = new CompletableFuture[1024];
        int i = 0;
        for (int dx = 0; dx < RegionCoordinate.CHUNKS_PER_REGION_EDGE; dx++) {
            for (int dz = 0; dz < RegionCoordinate.CHUNKS_PER_REGION_EDGE; dz++) {
                int cx = baseX + dx;
                int cz = baseZ + dz;
                CompletableFuture<Chunk> fut = world.getChunkAtAsync(cx, cz, true);
                // Only chunks that loaded are added to the unload queue.
                futures[i++] = fut.whenComplete((c, throwable) -> {
                    if (throwable != null) {
                        plugin.getLogger().log(Level.WARNING,
                                "FastWorldGen: failed to load chunk (" + cx + ", " + cz
                                        + ") for script region", throwable);
                        return;
                    }
                    enqueueUnload(cx, cz);
                });
            }
        }

        CompletableFuture.allOf(futures).whenComplete((v, throwable) -> {
            // On a stop during loading, the region is dropped without calling the script or
            // counting it. Its chunks are unloaded down to the limit, as after any region.
            if (stopRequested) {
                drainUnloadQueue();
                regionInFlight = false;
                return;
            }

            // This still runs when some chunk loads failed. Those chunks were logged and never
            // queued for unloading.
            try {
                script.callGenerateRegion(work.regionX, work.regionZ);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING,
                        "FastWorldGen: script threw while generating region ("
                                + work.regionX + ", " + work.regionZ + ")", e);
            }

            // Regions whose script call threw are counted too.
            regionsProcessed++;

            if (config.isLogRegionCompletions()) {
                plugin.getLogger().info(() -> String.format(Locale.ROOT,
                        "FastWorldGen: [script] region (%d, %d) processed (%d/%d regions done)",
                        work.regionX, work.regionZ, regionsProcessed, plan.getTotalRegions()));
            }

            // The queue is drained before the flag is cleared, so the next region starts only
            // after these unloads have been requested.
            drainUnloadQueue();
            regionInFlight = false;
        });
    }

    private void enqueueUnload(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32; the mask keeps a negative cz from
        // sign-extending over cx. For example, cx=1 and cz=-1 give 0x00000001FFFFFFFF.
        long key = (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
        unloadQueue.addLast(key);
    }

    /**
     * Unloads the oldest chunks until the loaded set is at or below the
     * configured maxLoadedChunks limit (at least 16). Called between regions.
     */
    private void drainUnloadQueue() {
        // A configured limit below 16 is raised to 16.
        int maxLoaded = Math.max(16, config.getMaxLoadedChunks());
        while (unloadQueue.size() > maxLoaded) {
            long key = unloadQueue.pollFirst();
            // The arithmetic shift restores a negative cx, and the int cast keeps only the low 32
            // bits, so the example key decodes back to 1 and -1.
            int cx = (int) (key >> 32);
            int cz = (int) key;
            world.unloadChunkRequest(cx, cz);
        }
    }

    private void complete() {
        // Stopping first cancels the timer so no later tick can reach complete again.
        requestStop();

        // Unload everything that is still loaded before handing control back.
        while (!unloadQueue.isEmpty()) {
            long key = unloadQueue.pollFirst();
            int cx = (int) (key >> 32);
            int cz = (int) key;
            world.unloadChunkRequest(cx, cz);
        }

        try {
            script.callOnComplete();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "FastWorldGen: script onComplete() threw", e);
        } finally {
            // The script is closed even if onComplete throws.
            script.close();
        }

        plugin.getLogger().info("FastWorldGen: [script] generation complete ("
                + regionsProcessed + " regions).");
        if (onCompleted != null) {
            onCompleted.run();
        }
    }

    private void fail(Exception e) {
        requestStop();
        plugin.getLogger().log(Level.SEVERE, "FastWorldGen: script failed to start", e);
        script.close();
        if (onFailed != null) {
            onFailed.run();
        }
    }

    public int getRegionsProcessed() {
        return regionsProcessed;
    }
}
