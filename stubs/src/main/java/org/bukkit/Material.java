// Stand-in for the Paper API (org.bukkit.Material): the item types FastWorldGen names.
package org.bukkit;

public enum Material {
    AIR,
    BLAZE_ROD
}
