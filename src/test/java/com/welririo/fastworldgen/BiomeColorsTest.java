/*
 * Checks the biome colour lookup in BiomeColors. A biome gets its colour from its key alone, and
 * the result does not change under a Turkish default locale. A biome with no entry and a null
 * biome both get the same fallback colour. Ungenerated map cells have a colour of their own.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welririo.fastworldgen.web.BiomeColors;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;

class BiomeColorsTest {

    private static Biome biome(String namespace, String key) {
        return new Biome(new NamespacedKey(namespace, key));
    }

    @Test
    void biomesGetTheirColourByKeyAndUnknownOnesTheFallback() {
        assertEquals(0x8FD35C, BiomeColors.colorFor(biome("minecraft", "plains")));
        // The default locale is saved here and restored in finally, so the changed default cannot
        // leak into later tests in the same JVM.
        Locale before = Locale.getDefault();
        try {
            // Upper-cased the same under a locale with its own i/I rules.
            Locale.setDefault(Locale.forLanguageTag("tr"));
            assertEquals(0xC9E4E6, BiomeColors.colorFor(biome("minecraft", "ice_spikes")));
        } finally {
            Locale.setDefault(before);
        }
        // The namespace is dropped.
        assertEquals(0x8FD35C, BiomeColors.colorFor(biome("terralith", "plains")));
        // the_void has its own entry, 0, which is not the fallback colour that pale_garden and
        // null receive below.
        assertEquals(0, BiomeColors.colorFor(biome("minecraft", "the_void")));
        assertEquals(0x6B8E4E, BiomeColors.colorFor(biome("minecraft", "pale_garden")));
        assertEquals(0x6B8E4E, BiomeColors.colorFor(null));
        assertEquals(0x1A1A1A, BiomeColors.ungeneratedColor());
    }
}
