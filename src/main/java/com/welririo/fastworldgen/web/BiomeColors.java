package com.welririo.fastworldgen.web;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Biome;

/**
 * Maps a Bukkit {@link Biome} (via its {@link org.bukkit.NamespacedKey#getKey()} name,
 * e.g. {@code PLAINS}) to an RGB color (0-0xFFFFFF) used by the web dashboard's map.
 * This is a best-effort approximation of biome map colors, not an exact match.
 */
public final class BiomeColors {

  /** Fallback for a biome not in the table below (e.g. a biome added in a newer Paper version). */
  private static final int DEFAULT_COLOR = 0x6B8E4E;

  /** Unvisited/ungenerated terrain — distinct from any real biome color. */
  private static final int UNGENERATED_COLOR = 0x1A1A1A;

  /**
   * Keys are biome key paths without their namespace, upper-cased. The map is filled only during
   * static initialization and only read afterwards; class initialization makes those writes
   * visible to every thread that uses the class.
   */
  private static final Map<String, Integer> COLORS = new HashMap<>();

  static {
    // Oceans
    put("OCEAN", 0x3A5F8A);
    put("DEEP_OCEAN", 0x274A6E);
    put("WARM_OCEAN", 0x3D8FB0);
    put("LUKEWARM_OCEAN", 0x3878A0);
    put("DEEP_LUKEWARM_OCEAN", 0x2C6688);
    put("COLD_OCEAN", 0x34567A);
    put("DEEP_COLD_OCEAN", 0x253F5E);
    put("FROZEN_OCEAN", 0x5F7C94);
    put("DEEP_FROZEN_OCEAN", 0x3E5468);
    put("RIVER", 0x4A77A8);
    put("FROZEN_RIVER", 0x7E9EB8);
    // Plains / meadow
    put("PLAINS", 0x8FD35C);
    put("SUNFLOWER_PLAINS", 0x9EDB5A);
    put("MEADOW", 0x7FCB6E);
    // Forests
    put("FOREST", 0x4E8F3C);
    put("FLOWER_FOREST", 0x5FA34A);
    put("BIRCH_FOREST", 0x6B9E4A);
    put("OLD_GROWTH_BIRCH_FOREST", 0x5C8E3E);
    put("DARK_FOREST", 0x32502A);
    // Taiga
    put("OLD_GROWTH_PINE_TAIGA", 0x3C6B4C);
    put("OLD_GROWTH_SPRUCE_TAIGA", 0x375E46);
    put("TAIGA", 0x4A7A5A);
    put("SNOWY_TAIGA", 0x6E8E80);
    // Jungle
    put("JUNGLE", 0x2F8F2A);
    put("SPARSE_JUNGLE", 0x3E9E3A);
    put("BAMBOO_JUNGLE", 0x4AA23E);
    // Desert / badlands
    put("DESERT", 0xD9C274);
    put("BADLANDS", 0xA85C3A);
    put("ERODED_BADLANDS", 0xB46A42);
    put("WOODED_BADLANDS", 0x97622F);
    // Savanna
    put("SAVANNA", 0xB5A33C);
    put("SAVANNA_PLATEAU", 0xA6974E);
    put("WINDSWEPT_SAVANNA", 0xA5903A);
    // Mountains / hills
    put("WINDSWEPT_HILLS", 0x8A8A7E);
    put("WINDSWEPT_GRAVELLY_HILLS", 0x8E8E86);
    put("WINDSWEPT_FOREST", 0x5E7A54);
    put("STONY_PEAKS", 0x9A9488);
    put("JAGGED_PEAKS", 0xDCE4E8);
    put("FROZEN_PEAKS", 0xC9D8DE);
    put("GROVE", 0x8FB08E);
    put("SNOWY_SLOPES", 0xD4E0E0);
    // Snowy / ice
    put("SNOWY_PLAINS", 0xE4EDEE);
    put("ICE_SPIKES", 0xC9E4E6);
    put("SNOWY_BEACH", 0xDCE6D8);
    // Beaches
    put("BEACH", 0xE0D59E);
    put("STONY_SHORE", 0x8E8A7C);
    // Swamps / caves
    put("SWAMP", 0x4A6A4C);
    put("MANGROVE_SWAMP", 0x3F6A4E);
    put("DRIPSTONE_CAVES", 0x6E5A42);
    put("LUSH_CAVES", 0x3E7A4A);
    put("DEEP_DARK", 0x1E2426);
    // Nether
    put("NETHER_WASTES", 0x5C2020);
    put("CRIMSON_FOREST", 0x8A2020);
    put("WARPED_FOREST", 0x1A6E62);
    put("SOUL_SAND_VALLEY", 0x3A2E26);
    put("BASALT_DELTAS", 0x5A5458);
    // End
    put("THE_END", 0xC4C4A0);
    put("END_HIGHLANDS", 0xC9BE8A);
    put("END_MIDLANDS", 0xBEB389);
    put("END_BARRENS", 0xA8A386);
    put("SMALL_END_ISLANDS", 0xB8B48A);
    // Other
    put("MUSHROOM_FIELDS", 0xA85C9A);
    // Pure black, so a void biome never looks like UNGENERATED_COLOR (0x1A1A1A).
    put("THE_VOID", 0);
  }

  /**
   * A repeated key silently overwrites the earlier entry, so the last put wins.
   */
  private static void put(String key, int rgb) {
    COLORS.put(key, rgb);
  }

  private BiomeColors() {}

  public static int colorFor(Biome biome) {
    // A null biome gets the generic fallback, not the ungenerated color.
    if (biome == null) {
      return DEFAULT_COLOR;
    }
    // The namespace is dropped ("minecraft:plains" becomes "PLAINS"), so same-named biomes from
    // different namespaces share one color. Locale.ROOT keeps "ice_spikes" as "ICE_SPIKES" under
    // locales with special i/I casing rules.
    String key = biome.getKey().getKey().toUpperCase(Locale.ROOT);
    // Any name missing from the table falls back to DEFAULT_COLOR.
    return COLORS.getOrDefault(key, DEFAULT_COLOR);
  }

  public static int ungeneratedColor() {
    return UNGENERATED_COLOR;
  }
}
