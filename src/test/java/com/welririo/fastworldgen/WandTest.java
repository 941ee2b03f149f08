/*
 * Checks the selection wand in two ways. Clicks are fired as PlayerInteractEvents through the
 * server's plugin manager and reach whatever listener the plug-in registered; the selection and
 * saving are driven by calling a WandManager directly. Each test builds a fixture in a fresh
 * temporary folder. It then reads the event's cancelled flag, the player's messages or the files
 * written under data/structures.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welririo.fastworldgen.wand.WandManager;
import com.welririo.fastworldgen.wand.WandManager.SaveResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wand: clicks through the listener the plug-in registers, and WandManager's calls. */
class WandTest {

    @TempDir
    Path dir;

    /**
     * Returns the event after dispatch, so the caller can read whether a listener cancelled it.
     */
    private static PlayerInteractEvent click(ServerFixture fx, Player player, Action action, ItemStack item,
                                             Block block, EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, item, block, hand);
        fx.server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void clicksWithTheWandSetBothCornersAndReportTheSize() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir)) {
            WandManager wands = new WandManager(fx.plugin, new File(fx.plugin.getDataFolder(), "data/structures"));
            Player player = new Player("Builder", false, new Location(fx.world, 0, 64, 0));
            // giveWand puts the wand in the first inventory slot, which the next line reads back.
            wands.giveWand(player);
            ItemStack wand = player.getInventory().getContents()[0];
            assertTrue(wands.isWand(wand));

            // A left click on a block sets corner 1 and a right click sets corner 2; the listener
            // cancels both clicks.
            assertTrue(click(fx, player, Action.LEFT_CLICK_BLOCK, wand, new Block(fx.world, 0, 60, 0), EquipmentSlot.HAND).isCancelled());
            assertTrue(click(fx, player, Action.RIGHT_CLICK_BLOCK, wand, new Block(fx.world, 4, 62, 9), EquipmentSlot.HAND).isCancelled());
            assertTrue(click(fx, player, Action.LEFT_CLICK_AIR, wand, null, EquipmentSlot.HAND).isCancelled());
            assertTrue(click(fx, player, Action.RIGHT_CLICK_AIR, wand, null, EquipmentSlot.HAND).isCancelled());
            // The size is inclusive on each axis. Corners (0,60,0) and (4,62,9) give 4+1=5, 2+1=3
            // and 9+1=10, and 5*3*10 = 150 blocks. Clicks into the air are cancelled too, but they
            // only prompt for a block.
            assertEquals(List.of(
                    "[FastWorldGen] Position 1 set.",
                    "[FastWorldGen] Position 2 set.",
                    "Selection: 5 x 3 x 10 (150 blocks)",
                    "[FastWorldGen] Aim at a block to set position 1.",
                    "[FastWorldGen] Aim at a block to set position 2."), ServerFixture.messages(player));

            // Another item, or the wand in the off hand, is left alone.
            Block block = new Block(fx.world, 1, 1, 1);
            assertFalse(click(fx, player, Action.LEFT_CLICK_BLOCK, new ItemStack(Material.BLAZE_ROD), block, EquipmentSlot.HAND).isCancelled());
            assertFalse(click(fx, player, Action.LEFT_CLICK_BLOCK, wand, block, EquipmentSlot.OFF_HAND).isCancelled());
            assertFalse(click(fx, player, Action.LEFT_CLICK_BLOCK, null, block, EquipmentSlot.HAND).isCancelled());
            // Still five, so none of the three ignored clicks sent a message.
            assertEquals(5, player.getMessages().size());
        }
    }

    @Test
    void saveSelectionWritesTheStructureOrSaysWhyNot() throws Exception {
        try (ServerFixture fx = new ServerFixture(dir, "lobby")) {
            WandManager wands = new WandManager(fx.plugin, new File(fx.plugin.getDataFolder(), "data/structures"));
            Player player = new Player("Builder", false, new Location(fx.world, 0, 64, 0));
            World lobby = fx.server.getWorld("lobby");

            // A name with a path step is refused before the selection is looked at, since the
            // player has no corners yet.
            assertEquals(SaveResult.BAD_NAME, wands.saveSelection(player, "../x"));
            assertEquals(SaveResult.NO_SELECTION, wands.saveSelection(player, "castle"));
            wands.setPos1(player, new Location(fx.world, 0, 60, 0));
            // One corner is not enough; both must be set.
            assertEquals(SaveResult.NO_SELECTION, wands.saveSelection(player, "castle"));
            wands.setPos2(player, new Location(lobby, 4, 62, 9));
            // Corners in two different worlds make the selection invalid.
            assertEquals(SaveResult.INVALID_SELECTION, wands.saveSelection(player, "castle"));
            // 201 x 100 x 100 blocks is past 2,000,000.
            wands.setPos2(player, new Location(fx.world, 200, 159, 99));
            // Corner 1 stays at (0,60,0); each setPos2 call replaces only corner 2.
            assertEquals(SaveResult.TOO_LARGE, wands.saveSelection(player, "castle"));

            wands.setPos2(player, new Location(fx.world, 4, 62, 9));
            // The name is lower-cased for the file, so "Castle" is written as castle.nbt.
            assertEquals(SaveResult.OK, wands.saveSelection(player, "Castle"));
            // The file is read as text and searched for its size and origin entries.
            String saved = Files.readString(fx.dataFile("data/structures/castle.nbt"));
            assertTrue(saved.contains("size: 5,3,10"), saved);
            // The origin is the lowest x, y and z of the two corners, here all from corner 1.
            assertTrue(saved.contains("origin: 0,60,0"), saved);
            // A selection one block thick is saved too.
            wands.setPos2(player, new Location(fx.world, 4, 60, 9));
            assertEquals(SaveResult.OK, wands.saveSelection(player, "floor"));
            // Both corners at y=60 give a height of 60-60+1 = 1.
            assertTrue(Files.readString(fx.dataFile("data/structures/floor.nbt")).contains("size: 5,1,10"));

            wands.clearSelection(player);
            // clearSelection drops both corners, so saving reports no selection again.
            assertEquals(SaveResult.NO_SELECTION, wands.saveSelection(player, "castle"));
        }
    }
}
