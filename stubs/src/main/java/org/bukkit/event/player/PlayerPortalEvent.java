// Stand-in for the Paper API (org.bukkit.event.player.PlayerPortalEvent): a teleport through a
// portal; its handlers are its own, not those of PlayerTeleportEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(Player player, Location to) {
        super(player, to);
    }
}
