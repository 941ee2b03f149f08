// Stand-in for the Paper API (org.bukkit.inventory.EquipmentSlot): the hands a player can use.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
