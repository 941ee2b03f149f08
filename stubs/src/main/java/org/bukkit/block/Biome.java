// Stand-in for the Paper API (org.bukkit.block.Biome): a biome known by its namespaced key.
package org.bukkit.block;

import org.bukkit.NamespacedKey;

public final class Biome {
    private final NamespacedKey key;

    public Biome(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
