// Stand-in for the Paper API (org.bukkit.entity.Player): a player with a place in a world, an
// inventory, the permissions they were given (an operator has all), the messages they received and
// the reason they were kicked.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

public final class Player extends CommandSender {
    private final String name;
    private final boolean op;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile Location location;
    private volatile Component kickReason;

    public Player(String name, boolean op, Location location, String... permissions) {
        this.name = name;
        this.op = op;
        this.location = location;
        this.permissions = Set.of(permissions);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Fires the teleport event; unless it is cancelled the player moves, and the changed-world event
     * fires when the world is another. Returns whether the player moved.
     */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        World from = getWorld();
        location = to;
        if (from != to.getWorld()) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** Disconnects the player with the message. */
    public void kick(Component message) {
        kickReason = message;
        Bukkit.getServer().removePlayer(this);
    }

    /** Stand-in only: the kick message, or null while the player was not kicked. */
    public Component getKickReason() {
        return kickReason;
    }
}
