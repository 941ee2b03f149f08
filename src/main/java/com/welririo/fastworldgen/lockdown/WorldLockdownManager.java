package com.welririo.fastworldgen.lockdown;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.FastWorldGenPlugin;
import com.welririo.fastworldgen.util.ProgressTracker;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks which worlds are currently locked during generation and renders the
 * lockdown message/MOTD from the single configurable lockdown.motd template.
 *
 * <p>This ties together generation progress (see {@link ProgressTracker})
 * and the lockdown template, so every lockdown message shows the same live
 * ETA and percentage.
 */
public final class WorldLockdownManager {

    /**
     * Description of one locked world, created at lock time.
     * percent/completed/total/eta and such are read live from progressTracker
     * every time the message is rendered, since they change continuously.
     */
    public static final class LockedWorld {
        public final String worldName;
        public final ProgressTracker progressTracker;
        public final String jobLabel; // label of the job that triggered this lock

        LockedWorld(String worldName, ProgressTracker progressTracker, String jobLabel) {
            this.worldName = worldName;
            this.progressTracker = progressTracker;
            this.jobLabel = jobLabel;
        }
    }

    private final FastWorldGenPlugin plugin;
    private final FastWorldGenConfig config;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Keyed by world name. It is read from the async pre-login event as well as the main thread,
     * hence the concurrent map.
     */
    private final Map<String, LockedWorld> lockedWorlds = new ConcurrentHashMap<>();

    public WorldLockdownManager(FastWorldGenPlugin plugin, FastWorldGenConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public boolean isLocked(String worldName) {
        return lockedWorlds.containsKey(worldName);
    }

    public LockedWorld getLock(String worldName) {
        return lockedWorlds.get(worldName);
    }

    public void lock(String worldName, ProgressTracker progressTracker, String jobLabel) {
        // Locking an already locked world replaces its entry, including the tracker and job label.
        lockedWorlds.put(worldName, new LockedWorld(worldName, progressTracker, jobLabel));
        // The kick is scheduled on the main thread, so it takes effect on a later tick, not inside
        // this call. Like the rest of the gate, it applies only while lockdown is enabled.
        if (isEnabled() && config.isLockdownKickPlayersInside()) {
            kickPlayersIn(worldName);
        }
    }

    public void unlock(String worldName) {
        lockedWorlds.remove(worldName);
    }

    public boolean isEnabled() {
        return config.isLockdownEnabled();
    }

    private void kickPlayersIn(String worldName) {
        // Kick on the main thread; the world may have been unlocked again
        // before the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The lock is re-read at run time; if it was removed meanwhile, no one is kicked.
            LockedWorld lock = lockedWorlds.get(worldName);
            if (lock == null) {
                return;
            }
            Component kickMessage = renderMessage(lock);
            // If the world is not loaded, the list is empty and no one is kicked.
            for (Player player : (Bukkit.getWorld(worldName) != null
                    ? Bukkit.getWorld(worldName).getPlayers()
                    : List.<Player>of())) {
                player.kick(kickMessage);
            }
        });
    }

    /**
     * Renders the configured lockdown.motd template with current progress
     * values substituted in.
     *
     * <p>Placeholders: {world}, {job}, {percent}, {completed}, {total},
     * {speed}, {eta}.
     *
     * @param lock the locked world being displayed
     * @return the rendered component, or a plain-text fallback if the
     *         template is not valid MiniMessage
     */
    public Component renderMessage(LockedWorld lock) {
        String template = config.getLockdownMotd();
        // Without a tracker, every progress placeholder falls back to a zero or "calculating..."
        // value.
        ProgressTracker.Snapshot snap = lock.progressTracker != null
                ? lock.progressTracker.snapshot() : null;
        String eta = snap != null ? snap.formatEta() : "calculating...";
        // The fraction is scaled to a percentage with one decimal; for example, 0.4567 becomes
        // "45.7".
        String percent = snap != null ? String.format(Locale.ROOT, "%.1f", snap.getProgressFraction() * 100.0) : "0.0";
        String completed = snap != null ? String.valueOf(snap.getCompleted()) : "0";
        String total = snap != null ? String.valueOf(snap.getTotal()) : "0";
        String speed = snap != null ? String.format(Locale.ROOT, "%.1f", snap.getChunksPerSecond()) : "0.0";

        // Placeholders are replaced as plain text before parsing, so any tags in the substituted
        // values are parsed along with the template.
        String rendered = template
                .replace("{world}", lock.worldName)
                .replace("{job}", lock.jobLabel)
                .replace("{eta}", eta)
                .replace("{percent}", percent)
                .replace("{completed}", completed)
                .replace("{total}", total)
                .replace("{speed}", speed);

        try {
            return miniMessage.deserialize(rendered);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("FastWorldGen: lockdown.motd is not valid MiniMessage (" + e.getMessage() + ").");
            // The fallback shows the substituted text as-is, with any MiniMessage tags left
            // literal.
            return Component.text(rendered);
        }
    }
}
