package com.welririo.fastworldgen.generation;

import java.util.Arrays;

/**
 * Compact, mask-based plan: one {@code long} region key plus a 1024-bit bitmask
 * (16 longs = 128 bytes) per 32x32 region.
 *
 * <p>Each mask is a bitfield indexed by {@code (cz * 32 + cx)}, using the chunk
 * coordinates local to the region.
 */
public final class GenerationQueue {

    /** 1024 bits = 16 longs = 128 bytes for one 32x32 region. */
    public static final int MASK_LONGS = 16;

    // Packed 32-bit X plus 32-bit Z. Stored as a long for compactness.
    private long[] keys;
    // Parallel array: MASK_LONGS longs per region.
    private long[] masks;
    private int size;
    private int cursor;

    public GenerationQueue() {
        this.keys = new long[64];
        this.masks = new long[64 * MASK_LONGS];
        this.size = 0;
        this.cursor = 0;
    }

    public synchronized void add(int regionX, int regionZ, long[] mask) {
        // Capacity doubles from 64. masks grows in step at MASK_LONGS longs per key.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            masks = Arrays.copyOf(masks, size * 2 * MASK_LONGS);
        }
        // X takes the high 32 bits and Z the low 32. The mask stops a negative Z from
        // sign-extending over X, e.g. (1, -1) packs to 0x00000001FFFFFFFF.
        keys[size] = ((long) regionX << 32) | (regionZ & 0xffffffffL);
        System.arraycopy(mask, 0, masks, size * MASK_LONGS, MASK_LONGS);
        size++;
    }

    public synchronized void trim() {
        // At least one slot is kept so that a later add on an empty queue still has room to grow
        // by doubling.
        keys = Arrays.copyOf(keys, Math.max(1, size));
        masks = Arrays.copyOf(masks, Math.max(1, size) * MASK_LONGS);
    }

    public synchronized int getTotalRegionCount() {
        return size;
    }

    public synchronized int getTotalBatchCount() {
        // Each region is its own batch, so this equals the region count.
        return size;
    }

    public synchronized int remainingBatchCount() {
        return size - cursor;
    }

    public synchronized boolean isEmpty() {
        return cursor >= size;
    }

    /**
     * Entries are never removed; the cursor only advances. The mask returned is a copy, and index
     * is the position it was polled from.
     */
    public synchronized RegionWork pollNext() {
        if (cursor >= size) {
            return null;
        }
        long key = keys[cursor];
        long[] mask = Arrays.copyOfRange(masks, cursor * MASK_LONGS, (cursor + 1) * MASK_LONGS);
        cursor++;
        return new RegionWork(cursor - 1, (int) (key >> 32), (int) key, mask);
    }

    public static final class RegionWork {
        public final int index;
        public final int regionX;
        public final int regionZ;
        public final long[] mask;

        RegionWork(int index, int regionX, int regionZ, long[] mask) {
            this.index = index;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.mask = mask;
        }

        /**
         * The number of set bits is the number of chunks queued for this region.
         */
        public int count() {
            int c = 0;
            for (long l : mask) {
                c += Long.bitCount(l);
            }
            return c;
        }
    }
}
