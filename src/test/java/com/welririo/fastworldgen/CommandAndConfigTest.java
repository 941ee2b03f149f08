/*
 * Drives the /fwg command through ServerFixture, which enables the plug-in against a temporary
 * data folder, runs console commands and records what they log. A config.yml can be written into
 * that folder before the fixture starts, so the enable step reads it. Every test opens its fixture
 * in try-with-resources so the plug-in is shut down at the end. The checks cover console log text,
 * the config file as healed on disk, and any backup that self-heal leaves beside it.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, usage, plan and its errors, reload, config self-heal and tab completion. */
class CommandAndConfigTest {

    /**
     * JUnit gives each test method a fresh directory, so configs and backups written by one test
     * never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesConfigRegistersFwgAndPlansFromTheConsole() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            assertTrue(Files.isRegularFile(fx.dataFile("config.yml")));
            assertNotNull(fx.plugin.getCommand("fwg"));

            // Blocks 0..511 on both axes are chunks 0..31, so 32 x 32 = 1024 chunks, all inside
            // region (0, 0).
            fx.run("fwg plan world world bounds 0 0 511 511");
            // The summary lines are only checked after the plan's closing line has been logged.
            fx.awaitLog("Plan complete.");
            assertTrue(fx.logged("Regions: 1"));
            assertTrue(fx.logged("Total chunks: 1024"));
            assertTrue(fx.logged("Existing chunks: 0"));
            assertTrue(fx.logged("Chunks to generate: 1024"));
            // Planning generates nothing.
            assertEquals(0, fx.generated(0, 0, 31, 31));
            // An intact config is left alone: no backup.
            try (var files = Files.list(fx.plugin.getDataFolder().toPath())) {
                assertTrue(files.noneMatch(p -> p.getFileName().toString().startsWith("config.yml.bak-")));
            }
            // Closing inside the try lets the test check the disable message and the enabled flag;
            // try-with-resources then closes the fixture a second time.
            fx.close();
            assertTrue(fx.logged("FastWorldGen disabled"));
            assertFalse(fx.plugin.isEnabled());
        }
    }

    @Test
    void noOrUnknownSubcommandGivesUsage() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            fx.run("fwg");
            fx.run("fwg bogus");
            // A bare /fwg and an unknown subcommand each print the full usage, so every usage line
            // appears exactly twice.
            assertEquals(2, fx.logCount("/fwg plan world <world> bounds <minX> <minZ> <maxX> <maxZ> [--fresh]"));
            assertEquals(2, fx.logCount("/fwg reload"));
        }
    }

    @Test
    void planArgumentErrorsAndSafetyLimits() throws Exception {
        // Lowering the limits to 1000 blocks per edge and 100 chunks per plan lets small requests
        // reach them.
        ServerFixture.writeDataFile(dir, "config.yml", "safety:\n  max-area-edge-blocks: 1000\n  max-chunks-per-plan: 100\n");
        try (ServerFixture fx = new ServerFixture(dir)) {
            // All the malformed commands run first; each check below only asks whether a line was
            // logged, so the checks need not follow the command order.
            fx.run("fwg plan world nowhere");
            fx.run("fwg plan world world radius");
            fx.run("fwg plan world world radius ten");
            fx.run("fwg plan world world sideways");
            fx.run("fwg plan radius 100");
            fx.run("fwg plan world world bounds 0 0 1001 10");
            fx.run("fwg plan world world radius 0");
            assertTrue(fx.logged("Unknown world: nowhere"));
            assertTrue(fx.logged("Missing value for argument: radius"));
            assertTrue(fx.logged("Invalid number near argument: radius"));
            assertTrue(fx.logged("Unknown argument: sideways"));
            assertTrue(fx.logged("Console must specify 'world <name>'."));
            assertTrue(fx.logged("Requested area edge (1001 blocks) exceeds configured safety limit of 1000 blocks."));
            assertTrue(fx.logged("Radius must be positive."));

            // 300 blocks each way: chunks -19..18, 38 x 38 = 1444, past the limit of 100.
            fx.run("fwg plan world world radius 300");
            // The argument errors above are already logged when the command returns. The chunk
            // limit is reported through the planning step, so the test waits for that line.
            fx.awaitLog("Planning failed: Requested area contains 1444 chunks, exceeding the configured safety limit of 100 chunks per plan.");

            // This player holds only fastworldgen.status, so status is allowed and plan is not;
            // the permission error is the single message after the plan attempt.
            Player player = new Player("Alex", false, new Location(fx.world, 0, 64, 0), "fastworldgen.status");
            fx.server.dispatchCommand(player, "fwg plan world world radius 16");
            assertEquals(List.of("You do not have permission to use this command."), ServerFixture.messages(player));
            fx.server.dispatchCommand(player, "fwg status");
            // Status without a world name, sent by a player, reports on the world the player
            // stands in.
            assertEquals("No active FastWorldGen job for world 'world'.", ServerFixture.messages(player).get(1));
        }
    }

    @Test
    void selfHealRepairsTheConfigAtEnableAfterABackup() throws Exception {
        // The file has a wrong type ("eight" where an integer belongs), an unknown key (colour),
        // and an integer where the default is a decimal. Most keys are missing, so all the heal
        // cases run in one enable.
        Path config = ServerFixture.writeDataFile(dir, "config.yml", """
                generation:
                  chunks-per-tick-batch: "eight"
                  regions-per-batch: 1
                  colour: blue
                performance:
                  mspt-high-watermark: 45
                """);
        try (ServerFixture fx = new ServerFixture(dir)) {
            YamlConfiguration healed = YamlConfiguration.loadConfiguration(config.toFile());
            // The missing key is written back with its default value, 500.
            assertEquals(500, healed.getInt("generation.default-radius-blocks"));
            assertEquals(8, healed.getInt("generation.chunks-per-tick-batch"));
            assertFalse(healed.isSet("generation.colour"));
            // An integer where the default is a decimal is still a number: kept.
            assertEquals(45, healed.getInt("performance.mspt-high-watermark"));

            try (var files = Files.list(config.getParent())) {
                // The backup holds the file as it was before healing, so it still contains the
                // removed key.
                Path backup = files.filter(p -> p.getFileName().toString().startsWith("config.yml.bak-")).findFirst().orElseThrow();
                assertEquals("blue", YamlConfiguration.loadConfiguration(backup.toFile()).getString("generation.colour"));
            }
            assertTrue(fx.logged("Config self-heal: "));
            // Only the start of the restored-key list is matched, because its length depends on
            // how many default keys exist.
            assertTrue(fx.logged("key(s) restored (generation.max-inflight-chunk-tasks"));
            assertTrue(fx.logged("1 key(s) reset to default due to wrong type (generation.chunks-per-tick-batch)"));
            assertTrue(fx.logged("1 unknown key(s) removed (generation.colour)"));
        }
    }

    @Test
    void selfHealBacksUpAConfigThatDoesNotParseAsItWas() throws Exception {
        // The unclosed flow sequence makes the YAML fail to parse. The healed file gets its
        // defaults back, and the backup must hold the exact original text.
        String broken = "generation:\n  default-radius-blocks: 100\n  chunks-per-tick-batch: [8\nlockdown:\n  enabled: true\n";
        Path config = ServerFixture.writeDataFile(dir, "config.yml", broken);
        try (ServerFixture fx = new ServerFixture(dir)) {
            assertEquals(500, YamlConfiguration.loadConfiguration(config.toFile()).getInt("generation.default-radius-blocks"));
            try (var files = Files.list(config.getParent())) {
                Path backup = files.filter(p -> p.getFileName().toString().startsWith("config.yml.bak-")).findFirst().orElseThrow();
                assertEquals(broken, Files.readString(backup));
            }
        }
    }

    @Test
    void reloadHealsAndTheNextPlanUsesTheEditedValue() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            Path config = fx.dataFile("config.yml");
            // The file is edited while the plug-in runs, then reloaded. The reload must both
            // remove the unknown key and make the new radius take effect.
            Files.writeString(config, Files.readString(config)
                    .replace("default-radius-blocks: 500", "default-radius-blocks: 100") + "extra: 1\n");
            fx.run("fwg reload");
            assertTrue(fx.logged("FastWorldGen configuration reloaded."));
            assertTrue(fx.logged("1 unknown key(s) removed (extra)"));
            assertFalse(Files.readString(config).contains("extra"));

            // With no area arguments the plan uses default-radius-blocks: 100 blocks each way
            // gives the 200 x 200 block area.
            fx.run("fwg plan world world");
            fx.awaitLog("Plan complete.");
            assertTrue(fx.logged("Requested area: 200 x 200 blocks"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        // A second world, world_nether, is added so that completions listing worlds have two names
        // to offer.
        try (ServerFixture fx = new ServerFixture(dir, "world_nether")) {
            PluginCommand fwg = fx.plugin.getCommand("fwg");
            var console = fx.server.getConsoleSender();
            // Completion filters subcommands by the typed prefix; the expected list puts plan
            // before pause.
            assertEquals(List.of("plan", "pause"), fwg.tabComplete(console, "fwg", new String[] {"p"}));
            assertEquals(List.of("center"), fwg.tabComplete(console, "fwg", new String[] {"start", "radius", "100", "c"}));
            // The prefix W matches lower-case world names, so world matching ignores case.
            assertEquals(List.of("world", "world_nether"), fwg.tabComplete(console, "fwg", new String[] {"plan", "world", "W"}));
            assertEquals(List.of("world_nether"), fwg.tabComplete(console, "fwg", new String[] {"cancel", "world_"}));
            // No completions are offered past the last argument a subcommand takes.
            assertEquals(List.of(), fwg.tabComplete(console, "fwg", new String[] {"status", "world", ""}));
            assertEquals(List.of(), fwg.tabComplete(console, "fwg", new String[] {"reload", ""}));
        }
    }
}
