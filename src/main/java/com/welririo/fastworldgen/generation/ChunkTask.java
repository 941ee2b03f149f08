/*
 * Holds one chunk coordinate as a fixed unit of work; region tasks group these into lists.
 */
package com.welririo.fastworldgen.generation;

import com.welririo.fastworldgen.model.ChunkCoordinate;

public final class ChunkTask {

    private final ChunkCoordinate coordinate;

    public ChunkTask(ChunkCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public ChunkCoordinate getCoordinate() {
        return coordinate;
    }

    @Override
    public String toString() {
        // The coordinate's own toString supplies the text inside the braces.
        return "ChunkTask{" + coordinate + '}';
    }
}
