/*
 * Drives the plugin lifecycle: on enable it writes the default config if absent, heals and reloads
 * it, builds the settings snapshot, then the persistence, generation and lockdown managers,
 * registers the event listeners and the /fwg command, optionally resumes a saved job and starts
 * the update check. Construction order matters because the generation manager takes the
 * persistence manager and receives the lockdown manager before any resume can start a job.
 * continuePersistedJob checks the saved job, recomputes its plan through a future, and starts
 * generation back on the server thread. Feedback flows through reply, which picks chat, console or
 * both depending on the sender.
 */
package com.welririo.fastworldgen;

import com.welririo.fastworldgen.command.FastWorldGenCommand;
import com.welririo.fastworldgen.config.ConfigHealer;
import com.welririo.fastworldgen.generation.GenerationManager;
import com.welririo.fastworldgen.generation.GenerationPlan;
import com.welririo.fastworldgen.lockdown.LockdownListener;
import com.welririo.fastworldgen.lockdown.WorldLockdownManager;
import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.persistence.PersistenceManager;
import com.welririo.fastworldgen.util.UpdateNoticeListener;
import com.welririo.fastworldgen.util.VersionChecker;
import com.welririo.fastworldgen.wand.WandListener;
import com.welririo.fastworldgen.wand.WandManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point for FastWorldGen.
 */
public final class FastWorldGenPlugin extends JavaPlugin {

    /**
     * reloadFastWorldGenConfig replaces only this field; the instance already handed to the
     * managers and listeners in onEnable is not swapped by it.
     */
    private FastWorldGenConfig fastWorldGenConfig;
    private ConfigHealer configHealer;
    private GenerationManager generationManager;
    private PersistenceManager persistenceManager;
    // Update checker, created on enable.
    private VersionChecker versionChecker;
    // World-join lockdown gate.
    private WorldLockdownManager worldLockdownManager;

    // Last computed plan per world.
    private final Map<String, GenerationPlan> lastPlans = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the healer below always has a
        // file to work on.
        saveDefaultConfig();

        // Heal the on-disk config before loading it.
        this.configHealer = new ConfigHealer(this);
        // heal returns null when it changed nothing; otherwise its summary is logged as a warning.
        String healSummary = configHealer.heal();
        if (healSummary != null) {
            getLogger().warning("FastWorldGen: " + healSummary);
        }
        // Reloading after healing makes getConfig reflect the healed file rather than a copy
        // cached before it.
        reloadConfig();
        this.fastWorldGenConfig = new FastWorldGenConfig(getConfig());
        // Built before the generation manager because that manager takes it as a constructor
        // argument.
        this.persistenceManager = new PersistenceManager(this, fastWorldGenConfig.getStateFileName());
        this.generationManager = new GenerationManager(this, fastWorldGenConfig, persistenceManager);

        // World-join lockdown gate.
        this.worldLockdownManager = new WorldLockdownManager(this, fastWorldGenConfig);
        // Wired before the resume below, so a job restarted during startup already has the
        // lockdown manager.
        generationManager.setLockdownManager(worldLockdownManager);
        getServer().getPluginManager().registerEvents(
                new LockdownListener(worldLockdownManager, fastWorldGenConfig), this);
        // Wand clicks set selection corners; saved selections go to data/structures/<name>.nbt.
        getServer().getPluginManager().registerEvents(
                new WandListener(new WandManager(this, new File(getDataFolder(), "data/structures"))), this);

        // getCommand returns null when the command is not declared, hence the severe log instead
        // of registration.
        PluginCommand command = getCommand("fwg");
        if (command != null) {
            // One object serves as both executor and tab completer.
            FastWorldGenCommand executor = new FastWorldGenCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        } else {
            getLogger().severe("FastWorldGen: failed to register /fwg command (missing from plugin.yml?).");
        }

        if (fastWorldGenConfig.isPersistenceEnabled()) {
            // Passes no sender and no world filter, so whatever job is saved is resumed and all
            // feedback goes to the console log.
            attemptResumeFromPersistedState();
        }

        // Background update check.
        this.versionChecker = new VersionChecker(this);
        // The notice listener is registered before the check is started.
        getServer().getPluginManager().registerEvents(new UpdateNoticeListener(this, versionChecker), this);
        versionChecker.checkAsync();

        getLogger().info("FastWorldGen enabled for Paper 1.21.11.");
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the manager was created, so shutdown is skipped rather
        // than throwing.
        if (generationManager != null) {
            generationManager.shutdown();
        }
        getLogger().info("FastWorldGen disabled; any active jobs were safely stopped.");
    }

    /**
     * Attempts to recover and resume a job from persisted state.
     */
    private void attemptResumeFromPersistedState() {
        continuePersistedJob(null, null);
    }

    /**
     * Loads the persisted job (if any) and, if it matches {@code requestedWorldName}, recomputes
     * its plan and resumes generation. Feedback is sent via {@code sender} (or the console when it
     * is {@code null}, e.g. startup resume).
     */
    public void continuePersistedJob(CommandSender sender, String requestedWorldName) {
        PersistenceManager.PersistedJob persisted = persistenceManager.loadActiveJob();
        // Reached both from startup and from a command; in either case there is nothing to clear.
        if (persisted == null) {
            reply(sender, "No saved job to continue.", true);
            return;
        }

        // A null request accepts the saved world; otherwise names are compared ignoring case, so
        // "World" matches a saved "world".
        if (requestedWorldName != null && !persisted.getWorldName().equalsIgnoreCase(requestedWorldName)) {
            reply(sender, "Saved job is for world '" + persisted.getWorldName() + "', not '"
                    + requestedWorldName + "'.", true);
            return;
        }

        World world = Bukkit.getWorld(persisted.getWorldName());
        if (world == null) {
            reply(sender, "Saved job references unknown/unloaded world '" + persisted.getWorldName()
                    + "'.", true);
            return;
        }
        // Prevents starting a second job for a world that already has one running.
        if (generationManager.hasActiveJob(world.getName())) {
            reply(sender, "A job is already active for world '" + world.getName() + "'.", true);
            return;
        }

        try {
            // ofBounds may throw IllegalArgumentException for bad saved bounds; that is caught
            // below and the saved state is discarded.
            GenerationArea area = GenerationArea.ofBounds(
                    persisted.getWorldName(),
                    persisted.getMinBlockX(),
                    persisted.getMinBlockZ(),
                    persisted.getMaxBlockX(),
                    persisted.getMaxBlockZ(),
                    persisted.isFresh(),
                    fastWorldGenConfig.getMaxAreaEdgeBlocks());

            // Recompute the plan with the saved job's fresh flag, then hop back to the server
            // thread for startGeneration.
            reply(sender, "Recomputing plan for saved job in world '" + world.getName() + "'...", false);
            // The catch block below covers only synchronous failures; errors from plan computation
            // arrive as throwable in this callback instead.
            generationManager.computePlan(area, world).whenComplete((plan, throwable) ->
                    Bukkit.getScheduler().runTask(this, () -> {
                        // Checked first because plan is null whenever the future completed
                        // exceptionally.
                        if (throwable != null) {
                            getLogger().log(Level.SEVERE,
                                    "FastWorldGen: failed to recompute persisted plan", throwable);
                            reply(sender, "Failed to recompute saved plan (see console).", true);
                            return;
                        }
                        // A plan with zero or negative chunks left means the saved job is
                        // finished, so its state is cleared instead of starting generation.
                        if (plan.getChunksToGenerate() <= 0) {
                            persistenceManager.clear();
                            reply(sender, "Saved job has nothing left to generate; cleared.", false);
                            return;
                        }
                        try {
                            generationManager.startGeneration(plan, world);
                            reply(sender, "Continuing generation for world '" + world.getName()
                                    + "' (" + plan.getChunksToGenerate() + " chunks left).", false);
                        } catch (IllegalStateException e) {
                            // Here the saved state is left on disk, unlike the invalid-state path,
                            // so the job can be continued later.
                            reply(sender, "Could not continue saved job: " + e.getMessage(), true);
                        }
                    }));
        } catch (IllegalArgumentException e) {
            // Only bad bounds reach this point, so clearing drops state that could never be
            // resumed.
            persistenceManager.clear();
            reply(sender, "Saved job state was invalid (" + e.getMessage() + "); discarded.", true);
        }
    }

    /**
     * Sends a colored chat message to {@code sender} and logs it to the console when there is no
     * sender or the sender is a player.
     */
    private void reply(CommandSender sender, String message, boolean error) {
        if (sender != null) {
            // Errors are shown in red and other messages in green, both with a "[FastWorldGen] "
            // prefix.
            sender.sendMessage(Component.text("[FastWorldGen] " + message,
                    error ? NamedTextColor.RED : NamedTextColor.GREEN));
        }
        // Console senders already saw the message above.
        if (sender == null || sender instanceof Player) {
            // For a player the message goes both to chat and to the log; for a null sender it goes
            // only to the log; for the console it is sent once, above.
            getLogger().info("FastWorldGen: " + message);
        }
    }

    /**
     * Reloads FastWorldGen config in-place.
     */
    public void reloadFastWorldGenConfig() {
        // Repeats the heal-then-reload steps of onEnable but rebuilds only the settings snapshot,
        // not the managers.
        String healSummary = configHealer.heal();
        if (healSummary != null) {
            getLogger().warning("FastWorldGen: " + healSummary);
        }
        reloadConfig();
        this.fastWorldGenConfig = new FastWorldGenConfig(getConfig());
    }

    public FastWorldGenConfig getFastWorldGenConfig() {
        return fastWorldGenConfig;
    }

    public GenerationManager getGenerationManager() {
        return generationManager;
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /** Last computed plan per world. */
    public Map<String, GenerationPlan> getLastPlans() {
        // Returns the live map rather than a copy, so entries put by callers are visible
        // everywhere.
        return lastPlans;
    }

    /** Update checker, or {@code null} before {@link #onEnable()}. */
    public VersionChecker getVersionChecker() {
        return versionChecker;
    }

    /** World-join lockdown manager (never null after {@link #onEnable()}). */
    public WorldLockdownManager getWorldLockdownManager() {
        return worldLockdownManager;
    }
}
