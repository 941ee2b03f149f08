/*
 * Turns main-hand clicks with the wand into selection corners: a left click on a block sets
 * position 1, and a right click sets position 2 through WandManager, which then messages the
 * player. Clicks in the air are cancelled and answered with a red hint instead.
 */
package com.welririo.fastworldgen.wand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Listens for wand interactions and delegates to WandManager.
 *
 * <ul>
 *   <li>Left-click block  → set position 1</li>
 *   <li>Right-click block → set position 2</li>
 * </ul>
 */
public final class WandListener implements Listener {

    private final WandManager wandManager;

    public WandListener(WandManager wandManager) {
        this.wandManager = wandManager;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only react to the main hand
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Items without the wand's persistent-data marker return here, so ordinary clicks keep
        // their normal effect.
        if (!wandManager.isWand(event.getItem())) return;

        Action action = event.getAction();

        if (action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
            // The event is cancelled before the block check, so a wand click never performs its
            // usual action, even in the air.
            event.setCancelled(true);
            Block block = event.getClickedBlock();
            // Air clicks have no clicked block, so they stop here after the hint.
            if (block == null) {
                event.getPlayer().sendMessage(Component.text(
                        "[FastWorldGen] Aim at a block to set position 1.", NamedTextColor.RED));
                return;
            }
            wandManager.setPos1(event.getPlayer(), block.getLocation());

        } else if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
            event.setCancelled(true);
            Block block = event.getClickedBlock();
            if (block == null) {
                event.getPlayer().sendMessage(Component.text(
                        "[FastWorldGen] Aim at a block to set position 2.", NamedTextColor.RED));
                return;
            }
            wandManager.setPos2(event.getPlayer(), block.getLocation());
        }
    }
}
