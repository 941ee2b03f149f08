// Stand-in for the Paper API (org.bukkit.structure.Structure): no blocks are copied; it records the
// world and the box that it was filled from. As with Paper's two-corner fill, the box runs from the
// lower corner up to, not including, the higher one, and must be at least 1 x 1 x 1.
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
        int sizeX = Math.abs(corner1.getBlockX() - corner2.getBlockX());
        int sizeY = Math.abs(corner1.getBlockY() - corner2.getBlockY());
        int sizeZ = Math.abs(corner1.getBlockZ() - corner2.getBlockZ());
        if (sizeX < 1 || sizeY < 1 || sizeZ < 1) {
            throw new IllegalArgumentException("The box is empty: " + sizeX + " x " + sizeY + " x " + sizeZ);
        }
        size = new BlockVector(sizeX, sizeY, sizeZ);
        entities = includeEntities;
    }

    /** The stand-in's own plain-text form, not NBT. */
    String describe() {
        return "stand-in structure\nworld: " + world + "\norigin: " + origin + "\nsize: " + size
                + "\nentities: " + entities + "\n";
    }
}
