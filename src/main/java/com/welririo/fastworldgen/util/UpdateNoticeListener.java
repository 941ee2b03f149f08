/*
 * On each player join, schedules a version notice for that player on the Bukkit scheduler instead
 * of sending it within the join event.
 */
package com.welririo.fastworldgen.util;

import com.welririo.fastworldgen.FastWorldGenPlugin;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Announces an available plugin update to joining players, where applicable.
 */
public final class UpdateNoticeListener implements Listener {
    private final FastWorldGenPlugin plugin;
    private final VersionChecker versionChecker;

    public UpdateNoticeListener(FastWorldGenPlugin plugin, VersionChecker versionChecker) {
        this.plugin = plugin;
        this.versionChecker = versionChecker;
    }

    /**
     * The delayed task runs on the server's main thread; 40 ticks is two seconds at the normal 20
     * ticks per second.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Notify 40 ticks after the join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> versionChecker.notifyIfApplicable(event.getPlayer()), 40L);
    }
}
