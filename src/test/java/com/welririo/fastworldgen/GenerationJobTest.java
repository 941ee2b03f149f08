/*
 * Runs whole generation jobs through console commands, ticking the server with ServerFixture until
 * progress or a log line shows the expected state. Each test reaches the job through
 * GenerationManager's active job for "world", which holds the progress tracker and the performance
 * monitor. Besides the command output, the tests check three things: the world lockdown flag, the
 * state file (present while a job runs, gone after completion or cancel) and the count of
 * generated chunks inside and just outside the area.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welririo.fastworldgen.generation.GenerationManager;
import com.welririo.fastworldgen.model.GenerationArea;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs run from the console: start, pause, resume, cancel, status and continue. */
class GenerationJobTest {

    /**
     * Bounds 0..511 on both axes are chunks 0..31: one full region of 32 x 32 = 1024 chunks, the
     * figure every completion check expects.
     */
    private static final String AREA = "world world bounds 0 0 511 511";
    /**
     * The job state file in the plug-in's data folder; whether it exists shows whether a job is
     * saved.
     */
    private static final String STATE_FILE = "fastworldgen-state.yml";

    @TempDir
    Path dir;

    /**
     * Returns null when no job is active for "world"; the tests rely on this after completion and
     * cancel.
     */
    private static GenerationManager.ActiveJob job(ServerFixture fx) {
        return fx.plugin.getGenerationManager().getActiveJob("world");
    }

    private static void startAndRunUntil(ServerFixture fx, long completed) {
        fx.run("fwg start " + AREA);
        // The null check covers the ticks right after the command, before the job exists.
        fx.tickUntil(() -> job(fx) != null && job(fx).getProgressTracker().getChunksCompleted() >= completed);
    }

    /** Lets the chunks already asked for arrive, then checks that no more are generated; returns how many are. */
    private static long assertNothingMoreIsGenerated(ServerFixture fx) {
        // After two ticks the baseline count is stable; any change over the next 50 ticks would
        // mean new chunks were submitted.
        fx.ticks(2);
        long generated = fx.generated(0, 0, 31, 31);
        fx.ticks(50);
        assertEquals(generated, fx.generated(0, 0, 31, 31));
        return generated;
    }

    @Test
    void startGeneratesEveryChunkWhileTheWorldIsLockedAndSaved() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            startAndRunUntil(fx, 1);
            // Once the first chunk is done, the world must already be locked and the state file
            // written.
            assertTrue(fx.plugin.getWorldLockdownManager().isLocked("world"));
            assertTrue(Files.exists(fx.dataFile(STATE_FILE)));
            // A second start for the same world is refused while the first job runs.
            fx.run("fwg start " + AREA);
            assertTrue(fx.logged("A FastWorldGen job is already active for world 'world'."));

            fx.awaitLog("FastWorldGen: generation complete for world 'world'.");
            assertTrue(fx.logged("FastWorldGen: region (0, 0) complete (1/1 regions done)"));
            assertTrue(fx.logged("FastWorldGen: batch complete — 1/1 batches done."));
            assertTrue(fx.logged("FastWorldGen: chunks generated: 1024 / 1024 requested"));
            assertTrue(fx.logged("FastWorldGen: chunks failed: 0"));
            assertEquals(1024, fx.generated(0, 0, 31, 31));
            // Column x = -1 (z -1..32) and column x = 32 (z 0..31) border the area and must stay
            // empty, so the job stays inside its bounds.
            assertEquals(0, fx.generated(-1, -1, -1, 32) + fx.generated(32, 0, 32, 31));
            // Generated chunks are unloaded again, the last ones when the job completes.
            assertEquals(0, fx.world.getLoadedChunkCount());
            // When the job completes it is removed, the lock is lifted and the state file is
            // deleted.
            assertNull(job(fx));
            assertFalse(fx.plugin.getWorldLockdownManager().isLocked("world"));
            assertFalse(Files.exists(fx.dataFile(STATE_FILE)));
        }
    }

    @Test
    void pauseStopsSubmittingAndStatusShowsPaused() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            // Waiting for 100 of the 1024 chunks makes the pause land in the middle of the only
            // region.
            startAndRunUntil(fx, 100);
            fx.run("fwg pause world");
            assertTrue(fx.logged("Paused generation for world 'world'."));
            assertNothingMoreIsGenerated(fx);
            fx.run("fwg status world");
            assertTrue(fx.logged("State: PAUSED"));
            // A paused job keeps the world locked, unlike a cancelled one below.
            assertTrue(fx.plugin.getWorldLockdownManager().isLocked("world"));
            // A second pause is refused, because the message shows pause acts only on a running
            // job.
            fx.run("fwg pause world");
            assertTrue(fx.logged("No active (running) job to pause for world 'world'."));
        }
    }

    @Test
    void resumeAfterPauseMidRegionGeneratesEveryPlannedChunk() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            // Resume is refused when no job exists at all.
            fx.run("fwg resume world");
            assertTrue(fx.logged("No paused job to resume for world 'world'."));
            startAndRunUntil(fx, 100);
            fx.run("fwg pause world");
            // Five ticks pass while paused, so chunks already in flight can arrive before the
            // resume.
            fx.ticks(5);
            fx.run("fwg resume world");
            assertTrue(fx.logged("Resumed generation for world 'world'."));
            fx.awaitLog("FastWorldGen: generation complete for world 'world'.");
            assertTrue(fx.logged("FastWorldGen: chunks generated: 1024 / 1024 requested"));
            assertTrue(fx.logged("FastWorldGen: regions completed: 1 / 1"));
            // Every planned chunk is generated despite the pause in mid-region, and the single
            // region is counted once.
            assertEquals(1024, fx.generated(0, 0, 31, 31));
        }
    }

    @Test
    void cancelStopsTheJobAndFreesTheWorld() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            startAndRunUntil(fx, 100);
            fx.run("fwg cancel world");
            assertTrue(fx.logged("Cancelled generation for world 'world'."));
            // Cancel lifts the lock and deletes the state file right away, with no ticks needed.
            assertFalse(fx.plugin.getWorldLockdownManager().isLocked("world"));
            assertFalse(Files.exists(fx.dataFile(STATE_FILE)));
            // Fewer than 1024 chunks exist and no completion line is logged, so the job stopped
            // short.
            assertTrue(assertNothingMoreIsGenerated(fx) < 1024);
            assertFalse(fx.logged("generation complete"));

            // A new start is accepted and runs to completion, showing that cancel left no job
            // behind.
            fx.run("fwg start " + AREA);
            fx.awaitLog("FastWorldGen: generation complete for world 'world'.");
            assertEquals(1024, fx.generated(0, 0, 31, 31));
            fx.run("fwg cancel world");
            assertTrue(fx.logged("No active job to cancel for world 'world'."));
        }
    }

    @Test
    void statusShowsProgressOfARunningJob() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            fx.run("fwg status world");
            assertTrue(fx.logged("No active FastWorldGen job for world 'world'."));
            fx.run("fwg status");
            assertTrue(fx.logged("Console must specify a world name."));
            startAndRunUntil(fx, 100);
            // The count is read just before status with no ticks in between, so the status line
            // must show the same number.
            long completed = job(fx).getProgressTracker().getChunksCompleted();
            fx.run("fwg status world");
            // Locale.ROOT keeps a dot as the decimal point; for example 100 of 1024 chunks gives
            // 9.765..., shown as 9.8%.
            assertTrue(fx.logged(String.format(java.util.Locale.ROOT, "Progress: %.1f%%", completed * 100.0 / 1024)));
            assertTrue(fx.logged(completed + " / 1024"));
            assertTrue(fx.logged("State: RUNNING"));
            assertTrue(fx.logged("MSPT: "));
        }
    }

    @Test
    void batchFollowsTheServersTickTime() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            // A busy server: every tick takes 60 ms, past the 50 ms high watermark.
            BukkitTask load = fx.server.getScheduler().runTaskTimer(fx.plugin, () -> LockSupport.parkNanos(60_000_000L), 1, 1);
            // A 2048-block square is 16 regions, enough work for the job to keep running while its
            // batch size falls and rises again.
            fx.run("fwg start world world bounds 0 0 2047 2047");
            // Under load the batch must fall to 5 or below; once the load is cancelled it must
            // climb back to 32.
            fx.tickUntil(() -> job(fx) != null && job(fx).getPerformanceMonitor().getCurrentChunksPerTickBatch() <= 5);
            load.cancel();
            fx.tickUntil(() -> job(fx).getPerformanceMonitor().getCurrentChunksPerTickBatch() == 32);
        }
    }

    @Test
    void continueReplansTheSavedJobAndGeneratesOnlyWhatIsMissing() throws Exception {
        // A second world, other, lets the test try to continue a job that was saved for a
        // different world.
        try (ServerFixture fx = new ServerFixture(dir, "other")) {
            fx.run("fwg continue world");
            assertTrue(fx.logged("No saved job to continue."));

            // Half of the area exists already: chunk columns 0..15.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 32; z++) {
                    // Chunk columns 0..15 are generated before the job starts, so continue has to
                    // skip them.
                    fx.world.getChunkAtAsync(x, z, true);
                }
            }
            // One tick lets the async chunk requests finish, so the chunks count as existing.
            fx.ticks(1);
            // Writing the saved job directly produces a state file without running any job.
            fx.plugin.getPersistenceManager().saveActiveJob(GenerationArea.ofBounds("world", 0, 0, 511, 511, false, 200000));
            fx.run("fwg continue other");
            assertTrue(fx.logged("Saved job is for world 'world', not 'other'."));
            fx.run("fwg continue nowhere");
            assertTrue(fx.logged("Unknown world 'nowhere'."));

            fx.run("fwg continue world");
            fx.awaitLog("FastWorldGen: generation complete for world 'world'.");
            // Continue replans against the world as it is now, so only 512 of the 1024 chunks
            // remain.
            assertTrue(fx.logged("Continuing generation for world 'world' (512 chunks left)."));
            assertTrue(fx.logged("FastWorldGen: chunks generated: 512 / 512 requested"));
            assertEquals(1024, fx.generated(0, 0, 31, 31));
        }
    }

    @Test
    void aSavedJobIsResumedAtEnable() throws Exception {
        // A state file found at enable is picked up with no command. Bounds -256..-1 are chunks
        // -16..-1, so 16 x 16 = 256 chunks.
        ServerFixture.writeDataFile(dir, STATE_FILE,
                "active: true\nworld: world\nminBlockX: -256\nminBlockZ: -256\nmaxBlockX: -1\nmaxBlockZ: -1\nfresh: false\n");
        try (ServerFixture fx = new ServerFixture(dir)) {
            fx.awaitLog("FastWorldGen: generation complete for world 'world'.");
            assertTrue(fx.logged("Continuing generation for world 'world' (256 chunks left)."));
            assertEquals(256, fx.generated(-16, -16, -1, -1));
        }
    }
}
