// Stand-in for the Paper API (org.bukkit.Chunk): what a stand-in world hands back for a loaded chunk.
package org.bukkit;

public final class Chunk {
    Chunk() {
    }
}
