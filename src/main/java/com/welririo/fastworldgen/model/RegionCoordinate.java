/*
 * Identifies a 32-by-32-chunk region by its region indices, with value equality on both indices.
 * It also gives the first chunk index the region covers, the Chebyshev distance to another region,
 * and a packed long key.
 */
package com.welririo.fastworldgen.model;

import java.util.Objects;

/**
 * A single 32x32-chunk .mca region file coordinate.
 * Immutable value type used to group chunk generation work by region.
 */
public final class RegionCoordinate {
    public static final int CHUNKS_PER_REGION_EDGE = 32;

    private final int regionX;
    private final int regionZ;

    public RegionCoordinate(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }

    /**
     * Region -1 starts at chunk -32, so a region's chunks run from this base up to base + 31.
     */
    public int getBaseChunkX() {
        return regionX * CHUNKS_PER_REGION_EDGE;
    }

    public int getBaseChunkZ() {
        return regionZ * CHUNKS_PER_REGION_EDGE;
    }

    /**
     * Chebyshev distance in region space between this region and another
     * region.
     */
    public int distanceTo(RegionCoordinate other) {
        return Math.max(Math.abs(regionX - other.regionX), Math.abs(regionZ - other.regionZ));
    }

    public long toLongKey() {
        // X fills the high 32 bits and Z the low 32. Masking Z stops a negative Z from
        // sign-extending over X, so (1, -1) packs to 0x00000001FFFFFFFF and each pair gets its own
        // key.
        return (((long) regionX) << 32) ^ (regionZ & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegionCoordinate other)) {
            return false;
        }
        return regionX == other.regionX && regionZ == other.regionZ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionX, regionZ);
    }

    @Override
    public String toString() {
        return "RegionCoordinate{" + regionX + ", " + regionZ + "}";
    }
}
