package com.welririo.fastworldgen.wand;

import org.bukkit.Location;

/**
 * One player's wand selection: two corner positions, each set by a click.
 *
 * <p>Sizes count blocks inclusive of both corners, so corners x=0 and x=4 give a size of 5.
 */
public final class WandSelection {

    private Location pos1;
    private Location pos2;

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    /** Both corners are set. */
    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    /** Both corners are set and lie in the same world. */
    public boolean isValid() {
        return isComplete() && pos1.getWorld() != null && pos1.getWorld().equals(pos2.getWorld());
    }

    public int getSizeX() {
        return Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
    }

    public int getSizeY() {
        return Math.abs(pos1.getBlockY() - pos2.getBlockY()) + 1;
    }

    public int getSizeZ() {
        return Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
    }

    /** Counted in long, so selections larger than an int holds are still compared correctly. */
    public long getVolume() {
        return (long) getSizeX() * getSizeY() * getSizeZ();
    }

    public void clear() {
        pos1 = null;
        pos2 = null;
    }
}
