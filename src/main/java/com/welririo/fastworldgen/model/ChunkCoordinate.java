package com.welririo.fastworldgen.model;

/**
 * A single chunk coordinate, as printed in generation log lines.
 * Immutable value type.
 */
public final class ChunkCoordinate {
    private final int chunkX;
    private final int chunkZ;

    public ChunkCoordinate(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public String toString() {
        return "ChunkCoordinate{" + chunkX + ", " + chunkZ + "}";
    }
}
