package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * The stand-in server with the plug-in loaded from the test class path and enabled, as the console
 * does with the jar. Worlds: "world" (the default) and any others named.
 */
final class ServerFixture implements AutoCloseable {
    final Server server;
    final World world;
    final FastWorldGenPlugin plugin;

    ServerFixture(Path dir, String... otherWorlds) throws Exception {
        server = new Server(dir.toFile(), null);
        world = server.addWorld("world");
        for (String name : otherWorlds) {
            server.addWorld(name);
        }
        plugin = (FastWorldGenPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader());
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Writes a file into the plug-in's data folder under {@code dir}, as a user would before a start. */
    static Path writeDataFile(Path dir, String name, String text) throws IOException {
        Path file = dir.resolve("plugins/FastWorldGen").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    Path dataFile(String name) {
        return plugin.getDataFolder().toPath().resolve(name);
    }

    void run(String commandLine) {
        server.dispatchCommand(server.getConsoleSender(), commandLine);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Ticks (with a pause for the planner thread) until the condition holds; fails after 20 s. */
    void tickUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out; log: " + server.getLog());
            server.tick();
            LockSupport.parkNanos(1_000_000);
        }
    }

    long logCount(String fragment) {
        return server.getLog().stream().filter(line -> line.contains(fragment)).count();
    }

    boolean logged(String fragment) {
        return logCount(fragment) > 0;
    }

    void awaitLog(String fragment) {
        tickUntil(() -> logged(fragment));
    }

    /** How many chunks of the inclusive chunk box are generated in the default world. */
    long generated(int minX, int minZ, int maxX, int maxZ) {
        long count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                count += world.isChunkGenerated(x, z) ? 1 : 0;
            }
        }
        return count;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static List<String> messages(CommandSender sender) {
        return sender.getMessages().stream().map(ServerFixture::plain).toList();
    }

    @Override
    public void close() {
        server.getPluginManager().disablePlugin(plugin);
    }
}
