// Stand-in for the Paper API (org.bukkit.util.BlockVector): a whole-block offset.
package org.bukkit.util;

public final class BlockVector {
    private final int x;
    private final int y;
    private final int z;

    public BlockVector(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
