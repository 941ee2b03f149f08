/*
 * Handles the /fwg command: each subcommand checks its own permission node, resolves a target
 * world, and hands the work to the plugin's GenerationManager or the plugin itself. The plan and
 * start subcommands first turn the arguments into a GenerationArea, which is either explicit
 * bounds or a centre plus radius, limited by the configured maximum edge length. They then compute
 * a plan asynchronously, and the result is handled in a task scheduled back on the server thread.
 * Tab completion offers subcommand names, area keywords and world names using case-insensitive
 * prefix matching.
 */
package com.welririo.fastworldgen.command;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.FastWorldGenPlugin;
import com.welririo.fastworldgen.generation.GenerationManager;
import com.welririo.fastworldgen.generation.GenerationPlan;
import com.welririo.fastworldgen.model.GenerationArea;
import com.welririo.fastworldgen.util.PerformanceMonitor;
import com.welririo.fastworldgen.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the FastWorldGen command and its tab completion.
 */
public final class FastWorldGenCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered only by tab completion for the first argument; the switch in onCommand lists the
     * names separately, so a new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "plan", "start", "pause", "resume", "continue", "status", "cancel", "reload");

    private final FastWorldGenPlugin plugin;

    public FastWorldGenCommand(FastWorldGenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage string; a missing or
     * unknown subcommand shows sendUsage instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Locale.ROOT makes "PLAN" and "Plan" match the same case whatever the server's default
        // locale is.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "plan" -> {
                return handlePlan(sender, args);
            }
            case "start" -> {
                return handleStart(sender, args);
            }
            case "pause" -> {
                return handlePause(sender, args);
            }
            case "resume" -> {
                return handleResume(sender, args);
            }
            case "continue" -> {
                return handleContinue(sender, args);
            }
            case "status" -> {
                return handleStatus(sender, args);
            }
            case "cancel" -> {
                return handleCancel(sender, args);
            }
            case "reload" -> {
                return handleReload(sender);
            }
            default -> {
                sendUsage(sender);
                return true;
            }
        }
    }

    // ------------------------------------------------------------------
    // Subcommands
    // ------------------------------------------------------------------

    private boolean handlePlan(CommandSender sender, String[] args) {
        // Permission is checked before parsing, so a sender without the node never sees argument
        // errors.
        if (!sender.hasPermission("fastworldgen.plan")) {
            sender.sendMessage(noPermission());
            return true;
        }

        ParsedRequest request = parseAreaArguments(sender, args);
        if (request == null) {
            return true; // Error already reported to sender
        }

        // Sent right away because computePlan returns a future; this method returns before the
        // plan exists.
        sender.sendMessage(info("Planning generation..."));
        GenerationManager manager = plugin.getGenerationManager();
        // whenComplete may run on whatever thread finishes the future; runTask moves the message
        // sending and map update onto the main server thread.
        manager.computePlan(request.area, request.world)
                .whenComplete((plan, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (throwable != null) {
                        sender.sendMessage(error("Planning failed: " + rootMessage(throwable)));
                        return;
                    }
                    // Keyed by world name, so a newer plan for the same world replaces the older
                    // one; planning alone never starts generation.
                    plugin.getLastPlans().put(request.world.getName(), plan);
                    sendPlanSummary(sender, plan);
                }));
        return true;
    }

    private boolean handleStart(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fastworldgen.start")) {
            sender.sendMessage(noPermission());
            return true;
        }

        ParsedRequest request = parseAreaArguments(sender, args);
        if (request == null) {
            return true;
        }

        GenerationManager manager = plugin.getGenerationManager();
        // Checked before planning so no plan is computed for a world that already has a job; the
        // callback below does not check again and relies on the IllegalStateException caught from
        // startGeneration.
        if (manager.hasActiveJob(request.world.getName())) {
            sender.sendMessage(error("A FastWorldGen job is already active for world '"
                    + request.world.getName() + "'. Use /fwg status or /fwg cancel first."));
            return true;
        }

        sender.sendMessage(info("Planning generation..."));
        manager.computePlan(request.area, request.world)
                .whenComplete((plan, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (throwable != null) {
                        sender.sendMessage(error("Planning failed: " + rootMessage(throwable)));
                        return;
                    }
                    // The summary is shown before starting, so it still appears when
                    // startGeneration then fails.
                    sendPlanSummary(sender, plan);
                    try {
                        manager.startGeneration(plan, request.world);
                        sender.sendMessage(info("Starting generation..."));
                    } catch (IllegalStateException e) {
                        sender.sendMessage(error(e.getMessage()));
                    }
                }));
        return true;
    }

    private boolean handlePause(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fastworldgen.pause")) {
            sender.sendMessage(noPermission());
            return true;
        }
        // The optional world is args[1]; a player without it gets their current world, while
        // console must name one.
        World world = resolveWorldArgOrSender(sender, args, 1);
        if (world == null) {
            return true;
        }
        // pause returns false when the world has no running job, which selects the error text.
        boolean ok = plugin.getGenerationManager().pause(world.getName());
        sender.sendMessage(ok
                ? info("Paused generation for world '" + world.getName() + "'.")
                : error("No active (running) job to pause for world '" + world.getName() + "'."));
        return true;
    }

    private boolean handleResume(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fastworldgen.resume")) {
            sender.sendMessage(noPermission());
            return true;
        }
        World world = resolveWorldArgOrSender(sender, args, 1);
        if (world == null) {
            return true;
        }
        // Unlike pause and cancel, resume is given the World object as well as its name.
        boolean ok = plugin.getGenerationManager().resume(world.getName(), world);
        sender.sendMessage(ok
                ? info("Resumed generation for world '" + world.getName() + "'.")
                : error("No paused job to resume for world '" + world.getName() + "'."));
        return true;
    }

    private boolean handleContinue(CommandSender sender, String[] args) {
        // Uses the resume permission node; continue has no node of its own.
        if (!sender.hasPermission("fastworldgen.resume")) {
            sender.sendMessage(noPermission());
            return true;
        }
        // When no world is given, null is passed on unchanged; unlike the other subcommands, the
        // player's current world is not used as a default.
        String worldName = null;
        if (args.length >= 2) {
            World w = Bukkit.getWorld(args[1]);
            if (w == null) {
                sender.sendMessage(error("Unknown world '" + args[1] + "'."));
                return true;
            }
            worldName = w.getName();
        }
        plugin.continuePersistedJob(sender, worldName);
        return true;
    }

    private boolean handleCancel(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fastworldgen.cancel")) {
            sender.sendMessage(noPermission());
            return true;
        }
        World world = resolveWorldArgOrSender(sender, args, 1);
        if (world == null) {
            return true;
        }
        boolean ok = plugin.getGenerationManager().cancel(world.getName());
        sender.sendMessage(ok
                ? info("Cancelled generation for world '" + world.getName() + "'.")
                : error("No active job to cancel for world '" + world.getName() + "'."));
        return true;
    }

    private boolean handleStatus(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fastworldgen.status")) {
            sender.sendMessage(noPermission());
            return true;
        }
        World world = resolveWorldArgOrSender(sender, args, 1);
        if (world == null) {
            return true;
        }
        // A null job means nothing is active for the world, and an info message is shown instead
        // of an error.
        GenerationManager.ActiveJob job =
                plugin.getGenerationManager().getActiveJob(world.getName());
        if (job == null) {
            sender.sendMessage(info("No active FastWorldGen job for world '"
                    + world.getName() + "'."));
            return true;
        }
        sendStatus(sender, world.getName(), job);
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("fastworldgen.reload")) {
            sender.sendMessage(noPermission());
            return true;
        }
        // Only later commands see the new values, since parseAreaArguments reads the config each
        // time it builds an area.
        plugin.reloadFastWorldGenConfig();
        sender.sendMessage(info("FastWorldGen configuration reloaded."));
        return true;
    }

    // ------------------------------------------------------------------
    // Output formatting
    // ------------------------------------------------------------------

    private void sendPlanSummary(CommandSender sender, GenerationPlan plan) {
        // Every figure is read from the plan and its area; nothing is recomputed here.
        GenerationArea area = plan.getArea();
        sender.sendMessage(Component.text("FastWorldGen", NamedTextColor.GREEN));
        sender.sendMessage(Component.text("World: " + area.getWorldName(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Requested area: " + area.getWidthBlocksX() + " x " + area.getWidthBlocksZ() + " blocks",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Regions: " + plan.getTotalRegions(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Total chunks: " + plan.getTotalChunks(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Existing chunks: " + plan.getExistingChunks(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Chunks to generate: " + plan.getChunksToGenerate(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Plan complete.", NamedTextColor.GREEN));
    }

    private void sendStatus(CommandSender sender, String worldName, GenerationManager.ActiveJob job) {
        // All progress lines come from one snapshot instead of repeated reads of the live tracker.
        ProgressTracker.Snapshot snap = job.getProgressTracker().snapshot();
        GenerationPlan plan = job.getPlan();
        // MSPT describes the whole server, not this job.
        double mspt = PerformanceMonitor.readCurrentMspt(Bukkit.getServer());

        sender.sendMessage(Component.text("FastWorldGen", NamedTextColor.GREEN));
        sender.sendMessage(Component.text("━".repeat(28), NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("World: " + worldName, NamedTextColor.GRAY));
        // The fraction is scaled to percent, so 0.4237 prints as "42.4%"; Locale.ROOT keeps the
        // decimal separator a dot.
        sender.sendMessage(Component.text(String.format(Locale.ROOT, "Progress: %.1f%%", snap.getProgressFraction() * 100.0), NamedTextColor.GRAY));
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("Chunks:", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(snap.getCompleted() + " / " + snap.getTotal(), NamedTextColor.WHITE));
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("Remaining:", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(String.valueOf(snap.getRemaining()), NamedTextColor.WHITE));
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("Speed:", NamedTextColor.GRAY));
        // "%,.0f" rounds and groups thousands, so 1234.6 chunks per second prints as "1,235
        // chunks/s".
        sender.sendMessage(Component.text(String.format(Locale.ROOT, "%,.0f chunks/s", snap.getChunksPerSecond()), NamedTextColor.WHITE));
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("ETA:", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(snap.formatEta(), NamedTextColor.WHITE));
        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("State: " + plan.getState(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text(String.format(Locale.ROOT, "MSPT: %.1f", mspt), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("━".repeat(28), NamedTextColor.DARK_GRAY));
    }
    // ------------------------------------------------------------------
    // Argument parsing
    // ------------------------------------------------------------------

    private ParsedRequest parseAreaArguments(CommandSender sender, String[] args) {
        // Every area value starts as null so later steps can tell which keywords were given.
        String worldName = null;
        Integer radius = null;
        Integer centerX = null;
        Integer centerZ = null;
        Integer minX = null;
        Integer minZ = null;
        Integer maxX = null;
        Integer maxZ = null;
        boolean fresh = false;
        // Set once "bounds" appears; the bounds branch later ignores radius and center even if
        // they were also given.
        boolean boundsMode = false;

        // args[0] is the subcommand, so parsing starts at index 1.
        int i = 1; // skip sub-command token
        while (i < args.length) {
            // Only the keyword is lower-cased; values are read raw from args, so world names keep
            // their case.
            String token = args[i].toLowerCase(Locale.ROOT);
            try {
                switch (token) {
                    case "world" -> {
                        // ++i consumes the value and the i++ at the end of the loop moves past it;
                        // for ["start","world","w","radius","500"], i goes 1→2 reading "w", then
                        // 3→4 reading 500, and the loop stops at 5.
                        worldName = args[++i];
                    }
                    case "radius" -> {
                        radius = Integer.parseInt(args[++i]);
                    }
                    case "center" -> {
                        // center takes two values and bounds takes four; a keyword given twice
                        // overwrites its earlier values.
                        centerX = Integer.parseInt(args[++i]);
                        centerZ = Integer.parseInt(args[++i]);
                    }
                    case "bounds" -> {
                        boundsMode = true;
                        minX = Integer.parseInt(args[++i]);
                        minZ = Integer.parseInt(args[++i]);
                        maxX = Integer.parseInt(args[++i]);
                        maxZ = Integer.parseInt(args[++i]);
                    }
                    case "--fresh" -> {
                        fresh = true;
                    }
                    default -> {
                        sender.sendMessage(error("Unknown argument: " + args[i]));
                        return null;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                sender.sendMessage(error("Missing value for argument: " + token));
                return null;
            } catch (NumberFormatException e) {
                // Covers values that are not integers, and also integers outside the int range.
                sender.sendMessage(error("Invalid number near argument: " + token));
                return null;
            }
            i++;
        }

        // Resolve world
        World world = resolveWorldByNameOrSender(sender, worldName);
        // The world is resolved only after every token is read, so "world" may appear anywhere in
        // the argument list.
        if (world == null) {
            return null;
        }

        // Resolve center from player location when not specified
        if (centerX == null) {
            // Checking centerX alone is enough because the "center" case always sets both
            // coordinates or fails.
            if (sender instanceof Player player) {
                centerX = player.getLocation().getBlockX();
                centerZ = player.getLocation().getBlockZ();
            } else {
                // Non-player senders default to the world origin
                centerX = 0;
                centerZ = 0;
            }
        }

        FastWorldGenConfig config = plugin.getFastWorldGenConfig();
        try {
            GenerationArea area;
            // In bounds mode all four bounds are non-null, since the "bounds" case either sets all
            // of them or returns null.
            if (boundsMode) {
                area = GenerationArea.ofBounds(
                        world.getName(), minX, minZ, maxX, maxZ, fresh, config.getMaxAreaEdgeBlocks());
            } else {
                // An explicit radius wins over the configured default; the centre is used only in
                // this branch.
                int effectiveRadius = radius != null ? radius : config.getDefaultRadiusBlocks();
                area = GenerationArea.ofCenterRadius(
                        world.getName(), centerX, centerZ, effectiveRadius, fresh, config.getMaxAreaEdgeBlocks());
            }
            return new ParsedRequest(world, area);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(error(e.getMessage()));
            return null;
        }
    }

    /**
     * Returns null both for an unknown name, after reporting it, and for console without a name;
     * callers only check for null.
     */
    private World resolveWorldByNameOrSender(CommandSender sender, String worldName) {
        if (worldName != null) {
            World w = Bukkit.getWorld(worldName);
            if (w == null) {
                sender.sendMessage(error("Unknown world: " + worldName));
            }
            return w;
        }
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        sender.sendMessage(error("Console must specify 'world <name>'."));
        return null;
    }

    /**
     * index is the position of the optional world argument; any arguments after it are ignored.
     */
    private World resolveWorldArgOrSender(CommandSender sender, String[] args, int index) {
        if (args.length > index) {
            World w = Bukkit.getWorld(args[index]);
            if (w == null) {
                sender.sendMessage(error("Unknown world: " + args[index]));
            }
            return w;
        }
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        sender.sendMessage(error("Console must specify a world name."));
        return null;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private String rootMessage(Throwable t) {
        // Walks to the innermost cause so a wrapper such as CompletionException does not hide the
        // real message; a null message falls back to the exception's simple class name.
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String msg = cause.getMessage();
        return msg != null ? msg : cause.getClass().getSimpleName();
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(Component.text("FastWorldGen", NamedTextColor.GREEN));
        sender.sendMessage(Component.text("/fwg plan world <world> radius <blocks> [center <x> <z>] [--fresh]",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg plan world <world> bounds <minX> <minZ> <maxX> <maxZ> [--fresh]",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg start ... (same arguments as plan)", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg pause [world]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg resume [world]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg continue [world]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg status [world]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg cancel [world]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/fwg reload", NamedTextColor.GRAY));
    }

    /**
     * Success and information text is green, while error and noPermission text is red.
     */
    private Component info(String message) {
        return Component.text(message, NamedTextColor.GREEN);
    }

    private Component error(String message) {
        return Component.text(message, NamedTextColor.RED);
    }

    private Component noPermission() {
        return Component.text("You do not have permission to use this command.", NamedTextColor.RED);
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is completed against SUBCOMMANDS by prefix, so "p" offers "plan" and
        // "pause".
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();

        if (sub.equals("plan") || sub.equals("start")) {
            // last is the token being typed; prevToken is the one before it, or "" when there is
            // none.
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> keywords = List.of("world", "radius", "center", "bounds", "--fresh");
            String prevToken = args.length >= 2 ? args[args.length - 2].toLowerCase(Locale.ROOT) : "";
            // After "world", existing world names are offered; matching ignores case, but names
            // are returned in their real case.
            if (prevToken.equals("world")) {
                for (World w : Bukkit.getWorlds()) {
                    if (w.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                        out.add(w.getName());
                    }
                }
                return out;
            }
            // At any other position, keywords matching the typed prefix are offered; numeric
            // values never get suggestions.
            for (String keyword : keywords) {
                if (keyword.startsWith(last)) {
                    out.add(keyword);
                }
            }
            return out;
        }

        if (sub.equals("pause")
                || sub.equals("resume")
                || sub.equals("continue")
                || sub.equals("status")
                || sub.equals("cancel")) {
            // Only the single world argument is completed; later positions get an empty list.
            if (args.length == 2) {
                String last = args[1].toLowerCase(Locale.ROOT);
                for (World w : Bukkit.getWorlds()) {
                    if (w.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                        out.add(w.getName());
                    }
                }
            }
        }

        // An empty list, rather than null, stops Bukkit from falling back to online player names,
        // for example after reload.
        return out;
    }

    /**
     * Pairs the resolved world with the area built for it; parseAreaArguments returns null instead
     * of an instance on any error.
     */
    private static final class ParsedRequest {
        final World world;
        final GenerationArea area;

        ParsedRequest(World world, GenerationArea area) {
            this.world = world;
            this.area = area;
        }
    }
}
