/*
 * Describes a rectangular block area in a named world and derives its chunk bounds and chunk count
 * from it. The two static factories are the only way to build one: ofCenterRadius expands a center
 * and radius into corners and passes them to ofBounds, which checks the world name, sorts each
 * axis so min ≤ max, and rejects areas wider than the caller's edge limit. The chunk getters map
 * the stored inclusive block bounds onto chunk indices with floor division, and getTotalChunkCount
 * multiplies the chunk spans of both axes.
 */
package com.welririo.fastworldgen.model;

/**
 * Immutable description of a rectangular world area to fully generate.
 */
public final class GenerationArea {
    private final String worldName;
    private final int minBlockX;
    private final int minBlockZ;
    private final int maxBlockX;
    private final int maxBlockZ;
    private final boolean fresh;

    /**
     * Private so that every instance comes through the checks in ofBounds; the fields are stored
     * as given, already sorted.
     */
    private GenerationArea(String worldName, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, boolean fresh) {
        this.worldName = worldName;
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
        this.maxBlockX = maxBlockX;
        this.maxBlockZ = maxBlockZ;
        this.fresh = fresh;
    }

    /**
     * Builds a normalized area from two corner coordinates, in any order.
     *
     * @param worldName target world name
     * @param maxEdgeBlocks maximum allowed edge length in blocks
     */
    public static GenerationArea ofBounds(String worldName, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, boolean fresh, int maxEdgeBlocks) {
        if (worldName == null || worldName.isBlank()) {
            throw new IllegalArgumentException("World name must not be blank.");
        }
        // Sorting each axis lets callers pass corners in any order: corners (100, 5) and (-50, 20)
        // give X -50..100 and Z 5..20.
        int normMinX = Math.min(minBlockX, maxBlockX);
        int normMaxX = Math.max(minBlockX, maxBlockX);
        int normMinZ = Math.min(minBlockZ, maxBlockZ);
        int normMaxZ = Math.max(minBlockZ, maxBlockZ);

        long widthX = (long) normMaxX - normMinX;
        long widthZ = (long) normMaxZ - normMinZ;
        if (widthX < 0 || widthZ < 0) {
            throw new IllegalArgumentException("Invalid area bounds.");
        }
        // The limit is compared against max minus min, not the block count, so bounds 0..256 pass
        // a limit of 256 even though they cover 257 blocks.
        if (widthX > maxEdgeBlocks || widthZ > maxEdgeBlocks) {
            throw new IllegalArgumentException(
                    "Requested area edge (" + Math.max(widthX, widthZ) + " blocks) exceeds configured safety limit of "
                    + maxEdgeBlocks + " blocks.");
        }
        return new GenerationArea(worldName, normMinX, normMinZ, normMaxX, normMaxZ, fresh);
    }

    /**
     * Builds a square area centered at the given block coordinates.
     */
    public static GenerationArea ofCenterRadius(String worldName, int centerBlockX, int centerBlockZ, int radiusBlocks, boolean fresh, int maxEdgeBlocks) {
        if (radiusBlocks <= 0) {
            throw new IllegalArgumentException("Radius must be positive.");
        }
        // Long arithmetic keeps center plus radius from wrapping before the overflow check. Center
        // 0 with radius 100 gives -100..100, an edge of 200, so the edge limit must be at least
        // twice the radius.
        long minX = (long) centerBlockX - radiusBlocks;
        long maxX = (long) centerBlockX + radiusBlocks;
        long minZ = (long) centerBlockZ - radiusBlocks;
        long maxZ = (long) centerBlockZ + radiusBlocks;
        if (minX < Integer.MIN_VALUE || maxX > Integer.MAX_VALUE || minZ < Integer.MIN_VALUE || maxZ > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Radius causes coordinate overflow.");
        }
        return ofBounds(worldName, (int) minX, (int) minZ, (int) maxX, (int) maxZ, fresh, maxEdgeBlocks);
    }

    public String getWorldName() {
        return worldName;
    }

    public int getMinBlockX() {
        return minBlockX;
    }

    public int getMinBlockZ() {
        return minBlockZ;
    }

    public int getMaxBlockX() {
        return maxBlockX;
    }

    public int getMaxBlockZ() {
        return maxBlockZ;
    }

    public boolean isFresh() {
        return fresh;
    }

    /**
     * Max minus min is the same figure that ofBounds checked against the limit, and long keeps it
     * from overflowing when the bounds reach both int extremes.
     */
    public long getWidthBlocksX() {
        return (long) maxBlockX - minBlockX;
    }

    public long getWidthBlocksZ() {
        return (long) maxBlockZ - minBlockZ;
    }

    /**
     * Minimum chunk X index covered by the area.
     * Block coordinates are converted via floorDiv so negative values map
     * correctly to chunks (chunk -1 spans blocks [-16..-1]).
     */
    public int getMinChunkX() {
        return Math.floorDiv(minBlockX, 16);
    }

    /**
     * Maximum chunk X index covered by the area (inclusive).
     */
    public int getMaxChunkX() {
        return Math.floorDiv(maxBlockX, 16);
    }

    public int getMinChunkZ() {
        return Math.floorDiv(minBlockZ, 16);
    }

    public int getMaxChunkZ() {
        return Math.floorDiv(maxBlockZ, 16);
    }

    public long getTotalChunkCount() {
        // Bounds are inclusive, hence the +1: blocks -16..31 span chunks -1..1 on an axis, so that
        // range on both axes gives 3 × 3 = 9 chunks.
        long widthChunks = (long) getMaxChunkX() - getMinChunkX() + 1L;
        long heightChunks = (long) getMaxChunkZ() - getMinChunkZ() + 1L;
        return widthChunks * heightChunks;
    }
}
