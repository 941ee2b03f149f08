/*
 * Tests GenerationPlanner and PerformanceMonitor directly, without enabling the plug-in. Each plan
 * is built from a GenerationArea, a config parsed from a YAML string and a world added to a bare
 * Server; its queue is then drained region by region. The monitor is fed tick times by hand, which
 * shows how the batch size moves between the watermarks and stays within its minimum and maximum.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welririo.fastworldgen.generation.GenerationPlan;
import com.welririo.fastworldgen.generation.GenerationPlanner;
import com.welririo.fastworldgen.generation.GenerationQueue;
import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.util.PerformanceMonitor;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The planner's region order and chunk masks, and the adaptive batch size. */
class GenerationRulesTest {

    @TempDir
    Path dir;

    private static FastWorldGenConfig config(String yaml) {
        return new FastWorldGenConfig(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    private GenerationPlan plan(World world, int minX, int minZ, int maxX, int maxZ, boolean fresh) {
        // The planner gets a silenced logger, so plan summaries do not fill the test output.
        Logger quiet = Logger.getAnonymousLogger();
        quiet.setLevel(Level.OFF);
        return new GenerationPlanner(quiet).plan(
                GenerationArea.ofBounds("world", minX, minZ, maxX, maxZ, fresh, 200000), config(""), world);
    }

    private static List<String> regionOrder(GenerationPlan plan) {
        List<String> order = new ArrayList<>();
        // Polling until null gives the regions in queue order; each entry reads
        // regionX,regionZ:count.
        for (GenerationQueue.RegionWork work; (work = plan.getQueue().pollNext()) != null; ) {
            order.add(work.regionX + "," + work.regionZ + ":" + work.count());
        }
        return order;
    }

    @Test
    void regionsAreWalkedInSerpentineRows() {
        World world = new Server(dir.toFile(), null).addWorld("world");
        // Regions -2..1 on X, -1..0 on Z; row -1 runs from +X down, row 0 back up.
        GenerationPlan plan = plan(world, -1024, -512, 1023, 511, false);
        // Each region lies wholly inside the area, so each one queues all 1024 of its chunks.
        assertEquals(List.of("1,-1:1024", "0,-1:1024", "-1,-1:1024", "-2,-1:1024",
                "-2,0:1024", "-1,0:1024", "0,0:1024", "1,0:1024"), regionOrder(plan));
        assertEquals(8, plan.getTotalRegions());
    }

    @Test
    void negativeBlocksMapToTheirChunksAndRegions() {
        World world = new Server(dir.toFile(), null).addWorld("world");
        // Blocks -20..100 are chunks -2..6 on each axis: 81 chunks in four regions.
        GenerationPlan plan = plan(world, -20, -20, 100, 100, false);
        assertEquals(81, plan.getTotalChunks());
        // On each axis, chunks -2..-1 fall in region -1 and chunks 0..6 in region 0, so the counts
        // are (0,-1) 7 x 2 = 14, (-1,-1) 2 x 2 = 4, (-1,0) 2 x 7 = 14 and (0,0) 7 x 7 = 49.
        assertEquals(List.of("0,-1:14", "-1,-1:4", "-1,0:14", "0,0:49"), regionOrder(plan));
    }

    @Test
    void existingChunksAreSkippedUnlessFresh() {
        Server server = new Server(dir.toFile(), null);
        World world = server.addWorld("world");
        world.getChunkAtAsync(0, 0, true);
        world.getChunkAtAsync(5, 7, true);
        world.getChunkAtAsync(40, 0, true); // outside the area
        // One tick lets the async loads finish, so the planner sees these chunks as existing.
        server.tick();

        GenerationPlan plan = plan(world, 0, 0, 255, 255, false);
        assertEquals(256, plan.getTotalChunks());
        assertEquals(2, plan.getExistingChunks());
        assertEquals(254, plan.getChunksToGenerate());
        // Region (0, 0) is the only one in this area. A set bit marks a chunk still to generate,
        // so the existing chunk (0, 0) has a clear bit and its neighbour (1, 0) has a set one.
        GenerationQueue.RegionWork work = plan.getQueue().pollNext();
        // Bit index is localZ * 32 + localX.
        assertEquals(0L, work.mask[0] & 1L);
        // Chunk (5, 7) is bit 7 * 32 + 5 = 229: word 229 >> 6 = 3, bit 229 & 63 = 37.
        assertEquals(0L, work.mask[(7 * 32 + 5) >> 6] & (1L << ((7 * 32 + 5) & 63)));
        assertEquals(1L << 1, work.mask[0] & (1L << 1));

        // With fresh, existing chunks are still counted, but all 256 are queued again.
        GenerationPlan fresh = plan(world, 0, 0, 255, 255, true);
        assertEquals(2, fresh.getExistingChunks());
        assertEquals(256, fresh.getChunksToGenerate());

        // An area that exists completely queues nothing.
        assertNull(plan(world, 0, 0, 15, 15, false).getQueue().pollNext());
    }

    @Test
    void batchShrinksAtTheHighWatermarkAndGrowsAtTheLowOneWithinMinAndMax() {
        FastWorldGenConfig config = config("""
                generation:
                  chunks-per-tick-batch: 20
                performance:
                  mspt-high-watermark: 50.0
                  mspt-low-watermark: 35.0
                  min-chunks-per-tick-batch: 15
                  max-chunks-per-tick-batch: 24
                """);
        PerformanceMonitor monitor = new PerformanceMonitor(config);
        // 50.0 reaches the high watermark, so the batch drops from 20 by 10%, that is 2, to 18.
        monitor.recordTick(50.0);
        assertEquals(18, monitor.getCurrentChunksPerTickBatch()); // 10%, at least 1
        monitor.recordTick(42.0);
        assertEquals(18, monitor.getCurrentChunksPerTickBatch()); // between the watermarks
        // Repeated slow ticks shrink the batch until the minimum of 15 stops it.
        for (int i = 0; i < 10; i++) {
            monitor.recordTick(80.0);
        }
        assertEquals(15, monitor.getCurrentChunksPerTickBatch());
        // 35.0 counts as reaching the low watermark, so the batch grows, here by 1 from 15 to 16.
        monitor.recordTick(35.0);
        assertEquals(16, monitor.getCurrentChunksPerTickBatch());
        // Twenty very fast ticks grow the batch up to the maximum of 24 and no further.
        for (int i = 0; i < 20; i++) {
            monitor.recordTick(1.0);
        }
        assertEquals(24, monitor.getCurrentChunksPerTickBatch());

        // With adaptive throughput off, the batch stays at the default of 8 even after a 500 ms
        // tick.
        PerformanceMonitor fixed = new PerformanceMonitor(config("performance:\n  adaptive-throughput: false\n"));
        fixed.recordTick(500.0);
        assertEquals(8, fixed.getCurrentChunksPerTickBatch());
    }
}
