// Stand-in for the Paper server (org.bukkit.Server): not Minecraft, but a small host that lets a
// plug-in run. It keeps worlds and players, ticks a scheduler, loads plug-ins from plugin.yml
// (see PluginManager), dispatches commands and fires events, and logs to one place.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

public final class Server {
    private static final int TICK_SAMPLES = 100;

    private final File serverFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final StructureManager structureManager = new StructureManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final long[] tickNanos = new long[TICK_SAMPLES];
    private int ticks;

    /**
     * A server whose plug-ins keep their data under {@code serverFolder/plugins}. Every log line is
     * kept (see {@link #getLog()}) and, when {@code out} is not null, printed there as plain text.
     */
    public Server(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : "");
                log.add(line);
                if (out != null) {
                    out.println(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public Logger getLogger() {
        return logger;
    }

    /** Stand-in only: every line logged so far, console messages included. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Stand-in only: the folder that holds {@code plugins/}. */
    public File getServerFolder() {
        return serverFolder;
    }

    /** Stand-in only: creates an empty world; the first one is the default world. */
    public World addWorld(String name) {
        World world = new World(this, name);
        worlds.put(name, world);
        return world;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    public List<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    /**
     * Stand-in only: a player logs in. The pre-login event may refuse them, in which case they are
     * kicked with its message; otherwise they join and the join event fires.
     */
    public boolean join(Player player) {
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent();
        pluginManager.callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            player.kick(LegacyComponentSerializer.legacySection().deserialize(preLogin.getKickMessage()));
            return false;
        }
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return true;
    }

    /** Called when a player is kicked. */
    public void removePlayer(Player player) {
        players.remove(player);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public StructureManager getStructureManager() {
        return structureManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line such as {@code fwg plan world world radius 300} for the sender. Returns
     * false for an unknown command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Stand-in only: one server tick, which runs every scheduler task that is due. */
    public void tick() {
        long start = System.nanoTime();
        scheduler.mainThreadHeartbeat();
        tickNanos[ticks++ % TICK_SAMPLES] = System.nanoTime() - start;
    }

    /** Average time of the last 100 ticks, in milliseconds. */
    public double getAverageTickTime() {
        int n = Math.min(ticks, TICK_SAMPLES);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += tickNanos[i];
        }
        return n == 0 ? 0.0 : sum / (n * 1_000_000.0);
    }
}
