/*
 * Reads the plugin settings from a Bukkit FileConfiguration once, in the constructor, and keeps
 * them in final fields, so each instance is a fixed snapshot of the file at that moment. Each key
 * falls back to a built-in default when absent, and several numeric keys are raised to a floor
 * with Math.max before being stored. The getters only return the stored values, so picking up
 * edits to the file means building a new instance from a reloaded configuration.
 */
package com.welririo.fastworldgen;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view of the {@code config.yml} values used by the plugin.
 */
public final class FastWorldGenConfig {

    /**
     * chunksPerTickBatch, regionsPerBatch and maxInflightChunkTasks are stored exactly as
     * configured, with no floor applied, unlike most other numeric settings here.
     */
    private final int chunksPerTickBatch;
    private final int regionsPerBatch;
    private final int maxInflightChunkTasks;
    private final int schedulerIntervalTicks;
    private final boolean adaptiveThroughput;
    /**
     * The two MSPT watermarks are read as doubles with defaults of 50.0 and 35.0 and are not
     * checked against each other or clamped.
     */
    private final double msptHighWatermark;
    private final double msptLowWatermark;
    private final int minChunksPerTickBatch;
    private final int maxChunksPerTickBatch;
    private final int progressUpdateIntervalTicks;
    private final int speedSampleWindow;
    private final boolean persistenceEnabled;
    private final int autosaveIntervalTicks;
    private final String stateFileName;
    private final int maxAreaEdgeBlocks;
    private final long maxChunksPerPlan;
    private final int maxLoadedChunks;
    private final boolean preventDuplicateJobs;
    private final boolean verboseBatchLogging;
    private final boolean logChunkErrors;
    private final boolean logRegionCompletions;
    private final boolean logChunkCompletions;
    private final int chunkCompletionLogInterval;
    /**
     * Default half-width (in blocks) used by radius mode.
     */
    private final int defaultRadiusBlocks;

    // Lockdown gate
    private final boolean lockdownEnabled;
    private final boolean lockdownDenyJoin;
    private final boolean lockdownKickPlayersInside;
    private final String lockdownMotd;

    /**
     * Each field is read exactly once here; later edits to the configuration object do not reach
     * this instance.
     */
    public FastWorldGenConfig(FileConfiguration source) {
        this.chunksPerTickBatch = source.getInt("generation.chunks-per-tick-batch", 8);
        this.regionsPerBatch = source.getInt("generation.regions-per-batch", 1);
        this.maxInflightChunkTasks = source.getInt("generation.max-inflight-chunk-tasks", 32);
        // Floors the interval at 1 tick, so a configured 0 or -3 becomes 1.
        this.schedulerIntervalTicks = Math.max(1, source.getInt("generation.scheduler-interval-ticks", 1));

        this.adaptiveThroughput = source.getBoolean("performance.adaptive-throughput", true);
        this.msptHighWatermark = source.getDouble("performance.mspt-high-watermark", 50.0D);
        this.msptLowWatermark = source.getDouble("performance.mspt-low-watermark", 35.0D);
        // The minimum batch is clamped first because the maximum on the next line is clamped
        // against it.
        this.minChunksPerTickBatch = Math.max(1, source.getInt("performance.min-chunks-per-tick-batch", 1));
        // The maximum is never below the clamped minimum: with min 10 and max 4 configured, both
        // end up 10; with min 0 and max 32, min becomes 1 and max stays 32.
        this.maxChunksPerTickBatch = Math.max(this.minChunksPerTickBatch,
                source.getInt("performance.max-chunks-per-tick-batch", 32));

        this.progressUpdateIntervalTicks = Math.max(1, source.getInt("progress.update-interval-ticks", 20));
        this.speedSampleWindow = Math.max(1, source.getInt("progress.speed-sample-window", 20));

        this.persistenceEnabled = source.getBoolean("persistence.enabled", true);
        // Autosave runs no more often than every 20 ticks; a configured 5 is stored as 20, while
        // the default is 200.
        this.autosaveIntervalTicks = Math.max(20, source.getInt("persistence.autosave-interval-ticks", 200));
        this.stateFileName = source.getString("persistence.state-file-name", "fastworldgen-state.yml");

        this.maxAreaEdgeBlocks = source.getInt("safety.max-area-edge-blocks", 200000);
        // Read with getLong, default 50,000,000, and stored without any bound.
        this.maxChunksPerPlan = source.getLong("safety.max-chunks-per-plan", 50_000_000L);
        // Floors the loaded-chunk limit at 16, so a configured 4 becomes 16; the default is 128.
        this.maxLoadedChunks = Math.max(16, source.getInt("safety.max-loaded-chunks", 128));
        this.preventDuplicateJobs = source.getBoolean("safety.prevent-duplicate-jobs", true);

        this.verboseBatchLogging = source.getBoolean("logging.verbose-batch-logging", false);
        this.logChunkErrors = source.getBoolean("logging.log-chunk-errors", true);
        this.logRegionCompletions = source.getBoolean("logging.log-region-completions", true);
        this.logChunkCompletions = source.getBoolean("logging.log-chunk-completions", false);
        // Floored at 1, so a configured 0 or negative interval is stored as 1.
        this.chunkCompletionLogInterval = Math.max(1, source.getInt("logging.chunk-completion-log-interval", 100));

        // A configured 8 is raised to 16, which is what makes the getter's minimum hold.
        this.defaultRadiusBlocks = Math.max(16, source.getInt("generation.default-radius-blocks", 500));

        this.lockdownEnabled = source.getBoolean("lockdown.enabled", false);
        this.lockdownDenyJoin = source.getBoolean("lockdown.deny-join", true);
        this.lockdownKickPlayersInside = source.getBoolean("lockdown.kick-players-inside", false);
        // The default template spans two lines joined by a newline and carries the {eta} and
        // {percent} placeholders; it is stored unparsed.
        this.lockdownMotd = source.getString("lockdown.motd",
                "<gradient:#5eead4:#34d399>⛏ Generating terrain...</gradient>"
                        + "\n<gray>ETA: <white>{eta}</white> · <white>{percent}%</white> complete</gray>");
    }

    // -----------------------------
    // Getters
    // -----------------------------

    /** Whether the world-join lockdown gate is enabled. */
    public boolean isLockdownEnabled() {
        return lockdownEnabled;
    }

    /** Whether joins to a locked world are denied. */
    public boolean isLockdownDenyJoin() {
        return lockdownDenyJoin;
    }

    /** Whether players already inside a locked world are kicked. */
    public boolean isLockdownKickPlayersInside() {
        return lockdownKickPlayersInside;
    }

    /** Raw MiniMessage MOTD template with {@code {eta}} and {@code {percent}} placeholders. */
    public String getLockdownMotd() {
        return lockdownMotd;
    }

    public int getChunksPerTickBatch() {
        return chunksPerTickBatch;
    }

    public int getRegionsPerBatch() {
        return regionsPerBatch;
    }

    public int getMaxInflightChunkTasks() {
        return maxInflightChunkTasks;
    }

    public int getSchedulerIntervalTicks() {
        return schedulerIntervalTicks;
    }

    public boolean isAdaptiveThroughput() {
        return adaptiveThroughput;
    }

    public double getMsptHighWatermark() {
        return msptHighWatermark;
    }

    public double getMsptLowWatermark() {
        return msptLowWatermark;
    }

    public int getMinChunksPerTickBatch() {
        return minChunksPerTickBatch;
    }

    public int getMaxChunksPerTickBatch() {
        return maxChunksPerTickBatch;
    }

    public int getProgressUpdateIntervalTicks() {
        return progressUpdateIntervalTicks;
    }

    public int getSpeedSampleWindow() {
        return speedSampleWindow;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public int getAutosaveIntervalTicks() {
        return autosaveIntervalTicks;
    }

    public String getStateFileName() {
        return stateFileName;
    }

    public int getMaxAreaEdgeBlocks() {
        return maxAreaEdgeBlocks;
    }

    public long getMaxChunksPerPlan() {
        return maxChunksPerPlan;
    }

    public int getMaxLoadedChunks() {
        return maxLoadedChunks;
    }

    public boolean isPreventDuplicateJobs() {
        return preventDuplicateJobs;
    }

    public boolean isVerboseBatchLogging() {
        return verboseBatchLogging;
    }

    public boolean isLogChunkErrors() {
        return logChunkErrors;
    }

    public boolean isLogRegionCompletions() {
        return logRegionCompletions;
    }

    public boolean isLogChunkCompletions() {
        return logChunkCompletions;
    }

    public int getChunkCompletionLogInterval() {
        return chunkCompletionLogInterval;
    }

    /** Default half-width in blocks for radius-mode generation. Always {@code >= 16}. */
    public int getDefaultRadiusBlocks() {
        return defaultRadiusBlocks;
    }
}
