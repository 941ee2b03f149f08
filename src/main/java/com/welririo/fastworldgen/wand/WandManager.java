package com.welririo.fastworldgen.wand;

import com.welririo.fastworldgen.FastWorldGenPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/**
 * Core of the wand selection tool.
 *
 * Selection state is kept per-player (in memory, session-only).
 * Positions are recorded as absolute Locations.
 *
 * Wand identification uses NamespacedKey persistent data on the item,
 * so we never touch the item's material or display name as the sole key.
 */
public final class WandManager {

    /**
     * Allows only letters, digits, underscore and hyphen. With no dots or path separators, the
     * file always lands directly inside structuresFolder.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("^[a-zA-Z0-9_\\-]+$");
    /**
     * Counted in blocks, inclusive of both corners. For example, 200 x 100 x 100 = 2,000,000 is
     * accepted and one more block is rejected.
     */
    private static final int MAX_VOLUME = 2_000_000;

    private final FastWorldGenPlugin plugin;
    private final File structuresFolder;
    private final NamespacedKey wandKey;

    /** Selection state: playerUUID -> selection */
    private final Map<String, WandSelection> selections = new ConcurrentHashMap<>();

    public WandManager(FastWorldGenPlugin plugin, File structuresFolder) {
        this.plugin = plugin;
        this.structuresFolder = structuresFolder;
        this.wandKey = new NamespacedKey(plugin, "wand_tool");
    }

    // ── Wand item ─────────────────────────────────────────────────────────────

    public ItemStack createWandItem() {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("FastWorldGen Wand", NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text("Left-click: set position 1", NamedTextColor.GRAY),
                Component.text("Right-click: set position 2", NamedTextColor.GRAY),
                Component.text("/fwg wand save <name>", NamedTextColor.GRAY)
        ));
        // Only the presence of this key identifies a wand. The stored value 1 is never read.
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isWand(ItemStack item) {
        // Null and AIR are rejected before any meta access, and items without meta are rejected
        // before reading their data container.
        if (item == null || item.getType() == Material.AIR) return false;
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    public void giveWand(Player player) {
        player.getInventory().addItem(createWandItem());
    }

    // ── Selection management ──────────────────────────────────────────────────

    public WandSelection getSelection(Player player) {
        // Creates an empty selection on first use, so callers never receive null. clearSelection
        // resets this entry and does not remove it.
        return selections.computeIfAbsent(player.getUniqueId().toString(), k -> new WandSelection());
    }

    public void setPos1(Player player, Location location) {
        WandSelection sel = getSelection(player);
        sel.setPos1(location);
        notifySelection(player, sel, 1);
    }

    public void setPos2(Player player, Location location) {
        WandSelection sel = getSelection(player);
        sel.setPos2(location);
        notifySelection(player, sel, 2);
    }

    private void notifySelection(Player player, WandSelection sel, int which) {
        player.sendMessage(Component.text()
                .append(Component.text("[FastWorldGen] ", NamedTextColor.GOLD))
                .append(Component.text("Position " + which + " set.", NamedTextColor.GREEN))
                .build());

        // Sizes are shown only once both corners are set and the selection is valid.
        if (sel.isComplete() && sel.isValid()) {
            player.sendMessage(Component.text(
                    "Selection: " + sel.getSizeX() + " x " + sel.getSizeY() + " x " + sel.getSizeZ()
                            + " (" + sel.getVolume() + " blocks)",
                    NamedTextColor.GRAY));
        }
    }

    public void clearSelection(Player player) {
        getSelection(player).clear();
    }

    // ── Export ────────────────────────────────────────────────────────────────

    public enum SaveResult {
        OK, NO_SELECTION, INVALID_SELECTION, TOO_LARGE, BAD_NAME, IO_ERROR
    }

    /**
     * Save the player's current selection to a .nbt structure file.
     *
     * Block data is captured by Structure.fill() from the actual world
     * blocks between the selection corners, entities included.
     *
     * Player-placed and naturally generated blocks are both captured the
     * same way — the structure reflects what is physically in the world.
     */
    public SaveResult saveSelection(Player player, String rawName) {
        // The name is lowercased before checking, so "Castle" and "castle" map to the same file.
        // FileOutputStream overwrites an existing file of that name.
        String name = rawName.toLowerCase(Locale.ROOT);
        // The name is checked before the selection, so a bad name is reported even when no
        // selection exists.
        if (!SAFE_NAME.matcher(name).matches()) return SaveResult.BAD_NAME;

        WandSelection sel = getSelection(player);
        if (!sel.isComplete()) return SaveResult.NO_SELECTION;
        if (!sel.isValid()) return SaveResult.INVALID_SELECTION;
        if (sel.getVolume() > MAX_VOLUME) return SaveResult.TOO_LARGE;

        World world = sel.getPos1().getWorld();
        // Corners are normalised regardless of click order. The two-corner fill leaves out the
        // far corner's row on each axis, so max lies one block past the selection: pos1 x=10 and
        // pos2 x=4 give min x=4 and max x=11, 7 blocks as the selection counts them.
        Location min = new Location(world,
                Math.min(sel.getPos1().getBlockX(), sel.getPos2().getBlockX()),
                Math.min(sel.getPos1().getBlockY(), sel.getPos2().getBlockY()),
                Math.min(sel.getPos1().getBlockZ(), sel.getPos2().getBlockZ()));
        Location max = new Location(world,
                Math.max(sel.getPos1().getBlockX(), sel.getPos2().getBlockX()) + 1,
                Math.max(sel.getPos1().getBlockY(), sel.getPos2().getBlockY()) + 1,
                Math.max(sel.getPos1().getBlockZ(), sel.getPos2().getBlockZ()) + 1);

        try {
            Structure structure = plugin.getServer().getStructureManager().createStructure();
            // The true argument includes entities in the captured region.
            structure.fill(min, max, true);

            // Directory creation is attempted only when the folder is missing. A failed mkdirs is
            // reported as IO_ERROR.
            if (!structuresFolder.exists() && !structuresFolder.mkdirs()) {
                return SaveResult.IO_ERROR;
            }

            File outFile = new File(structuresFolder, name + ".nbt");
            // try-with-resources closes the stream even if saveStructure throws.
            try (OutputStream out = new FileOutputStream(outFile)) {
                plugin.getServer().getStructureManager().saveStructure(out, structure);
            }
            return SaveResult.OK;
        } catch (IOException | IllegalArgumentException e) {
            plugin.getLogger().warning("FastWorldGen: wand export failed for '" + name + "': " + e.getMessage());
            return SaveResult.IO_ERROR;
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public File getStructuresFolder() { return structuresFolder; }

    private BlockVector relativeOrigin(Location min, Location originPoint) {
        return new BlockVector(
                originPoint.getBlockX() - min.getBlockX(),
                originPoint.getBlockY() - min.getBlockY(),
                originPoint.getBlockZ() - min.getBlockZ()
        );
    }
}
