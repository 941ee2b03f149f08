/*
 * Keeps at most one tracked job per world name and drives its lifecycle. computePlan runs the
 * planner on one daemon thread and returns a future. startGeneration wraps the plan in a worker
 * that has its own progress tracker and performance monitor, and pause, resume and cancel act on
 * the stored entry. The worker reports back through two callbacks that remove the entry and unlock
 * the world. The mutating public methods are synchronized on the manager, while the map is
 * concurrent so that reads and the callbacks need no lock. A lockdown manager is optional and is
 * injected after construction.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.lockdown.WorldLockdownManager;
import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.model.JobState;
import com.welririo.fastworldgen.persistence.PersistenceManager;
import com.welririo.fastworldgen.util.PerformanceMonitor;
import com.welririo.fastworldgen.util.ProgressTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class GenerationManager {

    private final Plugin plugin;
    private final FastWorldGenConfig config;
    private final PersistenceManager persistenceManager;
    private final ExecutorService planningExecutor;
    /**
     * Keyed by world name. An entry stays through a pause and is removed by cancel, completion or
     * failure, but not by shutdown.
     */
    private final ConcurrentHashMap<String, ActiveJob> activeJobsByWorld = new ConcurrentHashMap<>();
    /**
     * Volatile because it is set after construction and read inside the worker callbacks. Every
     * use is null-checked, so the manager also works with no lockdown manager.
     */
    private volatile WorldLockdownManager lockdownManager;

    public GenerationManager(Plugin plugin, FastWorldGenConfig config, PersistenceManager persistenceManager) {
        this.plugin = plugin;
        this.config = config;
        this.persistenceManager = persistenceManager;
        // Single daemon thread for planning, so it never keeps the JVM alive.
        this.planningExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FastWorldGen-Planner");
            t.setDaemon(true);
            return t;
        });
    }

    public void setLockdownManager(WorldLockdownManager lockdownManager) {
        this.lockdownManager = lockdownManager;
    }

    /**
     * Only RUNNING or PAUSED counts as active. An entry in any other state, or no entry at all,
     * gives false.
     */
    public boolean hasActiveJob(String worldName) {
        ActiveJob job = activeJobsByWorld.get(worldName);
        return job != null && (job.plan.getState() == JobState.RUNNING || job.plan.getState() == JobState.PAUSED);
    }

    public ActiveJob getActiveJob(String worldName) {
        return activeJobsByWorld.get(worldName);
    }

    /**
     * A new planner is made for each call. The single planner thread runs plans one after another.
     * A planner exception, such as the chunk-limit check, completes the returned future
     * exceptionally instead of being thrown here.
     */
    public CompletableFuture<GenerationPlan> computePlan(GenerationArea area, World world) {
        GenerationPlanner planner = new GenerationPlanner(plugin.getLogger());
        return CompletableFuture.supplyAsync(() -> planner.plan(area, config, world), planningExecutor);
    }

    public synchronized void startGeneration(GenerationPlan plan, World world) {
        String worldName = plan.getArea().getWorldName();
        // With duplicate prevention on, a second start for a world that is already running or
        // paused is refused. With it off, the put below replaces the earlier entry for that world.
        if (config.isPreventDuplicateJobs() && hasActiveJob(worldName)) {
            throw new IllegalStateException("A FastWorldGen job is already active for world '" + worldName + "'.");
        }

        ProgressTracker progressTracker = new ProgressTracker(plan.getChunksToGenerate(), config.getSpeedSampleWindow());
        PerformanceMonitor performanceMonitor = new PerformanceMonitor(config);
        GenerationWorker worker = new GenerationWorker(
                plugin,
                world,
                plan,
                config,
                progressTracker,
                performanceMonitor,
                () -> onJobCompleted(worldName),
                () -> onJobFailed(worldName)
        );

        ActiveJob activeJob = new ActiveJob(plan, worker, progressTracker, performanceMonitor);
        // The entry is stored and marked RUNNING before the worker starts. That way a completion
        // or failure callback, however soon it fires, finds this entry to remove.
        activeJobsByWorld.put(worldName, activeJob);
        plan.setState(JobState.RUNNING);
        worker.start();
        if (lockdownManager != null) {
            lockdownManager.lock(worldName, progressTracker, "/fwg start");
        }
        // Only the area is saved, not the queue or any progress.
        if (config.isPersistenceEnabled()) {
            persistenceManager.saveActiveJob(plan.getArea());
        }
    }

    public synchronized boolean pause(String worldName) {
        ActiveJob job = activeJobsByWorld.get(worldName);
        // A job can only be paused from RUNNING, so a second pause returns false.
        if (job == null || job.plan.getState() != JobState.RUNNING) {
            return false;
        }
        // The ActiveJob keeps its worker, with its plan, current region and trackers, so resume
        // continues where the worker stopped. The world stays locked while paused.
        job.worker.requestStop();
        job.plan.setState(JobState.PAUSED);
        return true;
    }

    public synchronized boolean resume(String worldName, World world) {
        ActiveJob job = activeJobsByWorld.get(worldName);
        // Only a PAUSED job can be resumed.
        if (job == null || job.plan.getState() != JobState.PAUSED) {
            return false;
        }

        // The paused worker starts again: it finishes the region it was walking before it polls
        // the next one, and its counts and rates carry over from before the pause.
        job.plan.setState(JobState.RUNNING);
        job.worker.start();
        return true;
    }

    public synchronized boolean cancel(String worldName) {
        ActiveJob job = activeJobsByWorld.get(worldName);
        // Any tracked job can be cancelled, whatever its state.
        if (job == null) {
            return false;
        }
        // Cooperative cancel: the worker is asked to stop rather than interrupted.
        job.worker.requestStop();
        // Once the entry is removed, the manager no longer refers to the job. CANCELLED is set on
        // the plan for anyone still holding the plan or the ActiveJob.
        job.plan.setState(JobState.CANCELLED);
        activeJobsByWorld.remove(worldName);
        if (lockdownManager != null) {
            lockdownManager.unlock(worldName);
        }
        if (config.isPersistenceEnabled()) {
            persistenceManager.clear();
        }
        return true;
    }

    /**
     * Called by the worker when it finishes. This method is not synchronized, and the removal goes
     * straight to the concurrent map. The plan's state is left as the worker set it.
     */
    private void onJobCompleted(String worldName) {
        plugin.getLogger().info("FastWorldGen: generation completed for world '" + worldName + "'.");
        activeJobsByWorld.remove(worldName);
        if (lockdownManager != null) {
            lockdownManager.unlock(worldName);
        }
        if (config.isPersistenceEnabled()) {
            persistenceManager.clear();
        }
    }

    private void onJobFailed(String worldName) {
        // Clean up our state so future jobs on the same world aren't blocked
        // by a phantom 'active job'.
        plugin.getLogger().log(Level.SEVERE, "FastWorldGen: generation failed for world '" + worldName + "'.");
        // The state is set to FAILED only if the entry was still tracked, so a job that was
        // already cancelled keeps CANCELLED.
        ActiveJob job = activeJobsByWorld.remove(worldName);
        if (job != null) {
            job.plan.setState(JobState.FAILED);
        }
        if (lockdownManager != null) {
            lockdownManager.unlock(worldName);
        }
    }

    /**
     * Workers are stopped, worlds unlocked and the planner thread shut down, but map entries and
     * the persisted job record are left as they are.
     */
    public synchronized void shutdown() {
        for (ActiveJob job : activeJobsByWorld.values()) {
            job.worker.requestStop();
            if (lockdownManager != null) {
                lockdownManager.unlock(job.plan.getArea().getWorldName());
            }
        }
        // Stops new plan submissions, so later computePlan calls are rejected, while a plan
        // already queued still runs to its end.
        planningExecutor.shutdown();
    }

    // Live view of the per-world active-jobs map.
    public ConcurrentHashMap<String, ActiveJob> getActiveJobsView() {
        // Returns the backing map itself. Its iterators are weakly consistent, so callers can
        // iterate while jobs start and finish without a ConcurrentModificationException.
        return activeJobsByWorld;
    }

    /**
     * Bundles the objects that belong to one started job. The constructor is package-private, so
     * only this package can create one.
     */
    public static final class ActiveJob {
        private final GenerationPlan plan;
        private final GenerationWorker worker;
        private final ProgressTracker progressTracker;
        private final PerformanceMonitor performanceMonitor;

        ActiveJob(
                GenerationPlan plan,
                GenerationWorker worker,
                ProgressTracker progressTracker,
                PerformanceMonitor performanceMonitor
        ) {
            this.plan = plan;
            this.worker = worker;
            this.progressTracker = progressTracker;
            this.performanceMonitor = performanceMonitor;
        }

        public GenerationPlan getPlan() {
            return plan;
        }

        public GenerationWorker getWorker() {
            return worker;
        }

        public ProgressTracker getProgressTracker() {
            return progressTracker;
        }

        public PerformanceMonitor getPerformanceMonitor() {
            return performanceMonitor;
        }
    }
}
