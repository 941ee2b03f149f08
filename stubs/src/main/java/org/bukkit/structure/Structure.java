// Stand-in for the Paper API (org.bukkit.structure.Structure): no blocks are copied; it records the
// world and the box (both corners included) that it was filled from.
package org.bukkit.structure;

import org.bukkit.Location;
import org.bukkit.util.BlockVector;

public final class Structure {
    private String world;
    private BlockVector origin;
    private BlockVector size;
    private boolean entities;

    Structure() {
    }

    public void fill(Location corner1, Location corner2, boolean includeEntities) {
        world = corner1.getWorld().getName();
        origin = new BlockVector(Math.min(corner1.getBlockX(), corner2.getBlockX()),
                Math.min(corner1.getBlockY(), corner2.getBlockY()),
                Math.min(corner1.getBlockZ(), corner2.getBlockZ()));
        size = new BlockVector(Math.abs(corner1.getBlockX() - corner2.getBlockX()) + 1,
                Math.abs(corner1.getBlockY() - corner2.getBlockY()) + 1,
                Math.abs(corner1.getBlockZ() - corner2.getBlockZ()) + 1);
        entities = includeEntities;
    }

    /** The stand-in's own plain-text form, not NBT. */
    String describe() {
        return "stand-in structure\nworld: " + world + "\norigin: " + origin + "\nsize: " + size
                + "\nentities: " + entities + "\n";
    }
}
