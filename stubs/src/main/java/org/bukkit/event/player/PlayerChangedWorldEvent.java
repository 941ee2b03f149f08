// Stand-in for the Paper API (org.bukkit.event.player.PlayerChangedWorldEvent): fired after a player
// has arrived in another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
