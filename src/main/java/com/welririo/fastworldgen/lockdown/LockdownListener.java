package com.welririo.fastworldgen.lockdown;

import com.welririo.fastworldgen.FastWorldGenConfig;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Listens for player activity against locked worlds and enforces lockdown
 * across the entry paths (login, teleport, portal, world change) and the
 * server list ping.
 *
 * <p>The locked-world list is read from {@link WorldLockdownManager} on each
 * event, so there is no cache to keep in sync when a world is locked or
 * unlocked mid-job.
 */
public final class LockdownListener implements Listener {

    private final WorldLockdownManager lockdownManager;
    private final FastWorldGenConfig config;

    public LockdownListener(WorldLockdownManager lockdownManager, FastWorldGenConfig config) {
        this.lockdownManager = lockdownManager;
        this.config = config;
    }

    /**
     * Replaces the server list MOTD with the rendered lockdown.motd template
     * of the first loaded world that is locked.
     */
    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        if (!lockdownManager.isEnabled()) {
            return;
        }

        // Worlds are checked in Bukkit's world order, so the first loaded locked world supplies
        // the MOTD. A locked name with no loaded world is never shown.
        for (String worldName : activeLockNames()) {
            WorldLockdownManager.LockedWorld lock = lockdownManager.getLock(worldName);
            // The lock can be removed between the isLocked filter and this lookup.
            if (lock == null) {
                continue;
            }
            Component motd = lockdownManager.renderMessage(lock);
            event.motd(motd);
            return;
        }
    }

    private Iterable<String> activeLockNames() {
        // toList() takes a snapshot, so later lock changes do not affect this iteration.
        return Bukkit.getWorlds().stream()
                .map(World::getName)
                .filter(lockdownManager::isLocked)
                .toList();
    }

    /**
     * Blocks login (KICK_OTHER) while the server's default world is locked,
     * using the rendered lockdown message as the disconnect reason.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // The deny-join flag governs login, teleport and portal blocking alike.
        if (!lockdownManager.isEnabled() || !config.isLockdownDenyJoin()) {
            return;
        }
        // Acts only on logins still allowed at LOW priority, leaving existing denials untouched.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // already denied by another plugin; don't double-handle
        }

        // Login has no world yet; only the default world (worlds[0]) is checked.
        List<World> worlds = Bukkit.getWorlds();
        // With no worlds loaded there is nothing to check, so login proceeds.
        if (worlds.isEmpty()) {
            return;
        }
        String defaultWorld = worlds.get(0).getName();
        WorldLockdownManager.LockedWorld lock = lockdownManager.getLock(defaultWorld);
        if (lock != null) {
            Component message = lockdownManager.renderMessage(lock);
            // disallow() here takes a legacy string, so the component is serialized with
            // section-sign colour codes.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        if (!lockdownManager.isEnabled() || !config.isLockdownDenyJoin()) {
            return;
        }
        // A destination with no world cannot be matched to a lock.
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        String targetWorld = event.getTo().getWorld().getName();
        if (lockdownManager.isLocked(targetWorld)) {
            // Cancelled even if the lock disappears before getLock; the message is sent only when
            // the lock is still present.
            event.setCancelled(true);
            WorldLockdownManager.LockedWorld lock = lockdownManager.getLock(targetWorld);
            if (lock != null) {
                event.getPlayer().sendMessage(lockdownManager.renderMessage(lock));
            }
        }
    }

    @EventHandler
    public void onPortal(PlayerPortalEvent event) {
        if (!lockdownManager.isEnabled() || !config.isLockdownDenyJoin()) {
            return;
        }
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        String targetWorld = event.getTo().getWorld().getName();
        if (lockdownManager.isLocked(targetWorld)) {
            event.setCancelled(true);
            WorldLockdownManager.LockedWorld lock = lockdownManager.getLock(targetWorld);
            if (lock != null) {
                event.getPlayer().sendMessage(lockdownManager.renderMessage(lock));
            }
        }
    }

    /**
     * Fires after a world change has completed; kicks the player if the
     * world they arrived in is locked, using the lockdown.motd template.
     */
    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // Controlled by the kick-players-inside flag, not deny-join, so players who reach a locked
        // world by an uncancelled route are still removed.
        if (!lockdownManager.isEnabled() || !config.isLockdownKickPlayersInside()) {
            return;
        }
        // The event fires after the change, so the player's current world is the destination.
        String worldName = event.getPlayer().getWorld().getName();
        WorldLockdownManager.LockedWorld lock = lockdownManager.getLock(worldName);
        if (lock != null) {
            event.getPlayer().kick(lockdownManager.renderMessage(lock));
        }
    }

}
