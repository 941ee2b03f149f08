// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): display name, lore and
// persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public final class ItemMeta {
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Component displayName;
    private List<Component> lore = List.of();

    public void displayName(Component name) {
        this.displayName = name;
    }

    public void lore(List<Component> lines) {
        this.lore = List.copyOf(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
