// Stand-in for the Paper API (org.bukkit.event.player.PlayerJoinEvent): a player has joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
