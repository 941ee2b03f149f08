// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory): the items a player holds.
package org.bukkit.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerInventory {
    private final List<ItemStack> items = new CopyOnWriteArrayList<>();

    public void addItem(ItemStack... stacks) {
        items.addAll(List.of(stacks));
    }

    public ItemStack[] getContents() {
        return items.toArray(new ItemStack[0]);
    }
}
