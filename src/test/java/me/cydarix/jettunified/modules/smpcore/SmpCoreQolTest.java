/*
 * Tests the quality-of-life features of SMPCore one at a time. Each test starts a session through
 * the shared start helper with the "qol" sub-module and one feature set to true, builds blocks
 * with setblock or direct block data, acts as Steve with break, use, place and kill lines, then
 * reads the world back through Bukkit. The small helpers read blocks in the "world" world, the
 * item entities lying there and Steve's inventory.
 */
package me.cydarix.jettunified.modules.smpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.Door;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class SmpCoreQolTest extends SmpCoreConsoleTest {
    private static Block block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z);
    }

    /** The materials at (x, y, 1) for each x. */
    private static String row(int y, int... xs) {
        // For example row(60, 1, 2, 3, 5) gives "AIR AIR AIR DIAMOND_ORE" when the first three
        // blocks were mined.
        return String.join(" ", Arrays.stream(xs).mapToObj(x -> block(x, y, 1).getType().name()).toList());
    }

    private static List<String> lying() {
        // An empty list means nothing was dropped on the ground anywhere in the world.
        return Bukkit.getWorld("world").getEntitiesByClass(Item.class).stream().map(i -> i.getItemStack().toString()).toList();
    }

    private static PlayerInventory steve() {
        return Bukkit.getPlayer("Steve").getInventory();
    }

    @Test
    void veinMinerBreaksTheConnectedOresWithAPickaxe() throws Exception {
        try (ConsoleSession console = start("qol", "vein-miner", true)) {
            // Ores at x 1 to 3 touch each other; the one at x 5 is cut off by the gap at x 4 and
            // must survive.
            console.type("/setblock 1 60 1 diamond_ore", "/setblock 2 60 1 diamond_ore", "/setblock 3 60 1 diamond_ore",
                    "/setblock 5 60 1 diamond_ore", "/give Steve diamond_pickaxe", "break Steve 2 60 1");
            assertEquals("AIR AIR AIR DIAMOND_ORE", row(60, 1, 2, 3, 5));
            // One drop lies on the ground for each of the three ores mined.
            assertEquals(3, lying().size());
            assertEquals("DIAMOND_PICKAXE x1 (damage 2)", steve().getItem(0).toString());
        }
    }

    @Test
    void treeCapitatorFellsTheTreeAndReplants() throws Exception {
        try (ConsoleSession console = start("qol", "tree-capitator", true)) {
            // A three-log trunk at x 1, y 60 to 62, with one leaf block beside the top log.
            for (int y = 60; y < 63; y++) {
                console.type("/setblock 1 " + y + " 1 oak_log");
            }
            // The middle log is broken; the tick lets the replanting run before the blocks are
            // read.
            console.type("/setblock 2 62 1 oak_leaves", "/give Steve diamond_axe", "break Steve 1 61 1", "tick");
            // The whole trunk and the leaf are gone and a sapling stands where the bottom log was.
            assertEquals(List.of("OAK_SAPLING", "AIR", "AIR AIR"), List.of(row(60, 1), row(61, 1), row(62, 1, 2)));
        }
    }

    /** Regression: the replant ran inside the break event, while the chopped bottom log (the replant spot) was still there. */
    @Test
    void choppingTheBottomLogReplantsTheSaplingThereNextTick() throws Exception {
        try (ConsoleSession console = start("qol", "tree-capitator", true)) {
            console.type("/setblock 1 60 1 oak_log", "/setblock 1 61 1 oak_log", "/give Steve diamond_axe", "break Steve 1 60 1");
            // Right after the break both logs are air and no sapling has been placed yet.
            assertEquals("AIR AIR", row(60, 1) + " " + row(61, 1));
            console.type("tick");
            assertEquals("OAK_SAPLING", row(60, 1));
        }
    }

    @Test
    void autoPickupPutsTheDropsInTheInventory() throws Exception {
        try (ConsoleSession console = start("qol", "auto-pickup", true)) {
            // No tool is given, so the stone dropped by a bare-hand break goes straight into slot
            // 0.
            console.type("/setblock 1 60 1 stone", "break Steve 1 60 1");
            assertEquals("STONE x1", steve().getItem(0).toString());
            assertEquals(List.of(), lying());
        }
    }

    @Test
    void cropReplantReplantsRipeCropsOnly() throws Exception {
        try (ConsoleSession console = start("qol", "crop-replant", true)) {
            for (int x = 1; x < 3; x++) {
                console.type("/setblock " + x + " 64 1 wheat");
                Ageable data = (Ageable) block(x, 64, 1).getBlockData();
                // Wheat at x 1 is set to age 7, its ripe age; the one at x 2 is left at age 3.
                data.setAge(x == 1 ? 7 : 3);
                // false skips the physics update, so setting the age does not disturb the crop or
                // its neighbours.
                block(x, 64, 1).setBlockData(data, false);
            }
            console.type("break Steve 1 64 1", "break Steve 2 64 1", "tick");
            // Only the ripe crop comes back; the unripe one is simply broken.
            assertEquals("WHEAT AIR", row(64, 1, 2));
            // The replanted wheat starts again at age 0.
            assertEquals(0, ((Ageable) block(1, 64, 1).getBlockData()).getAge());
        }
    }

    @Test
    void silkSpawnersDropAndPlaceTheSpawnerWithItsMob() throws Exception {
        try (ConsoleSession console = start("qol", "silk-spawners", true)) {
            console.type("/setblock 1 64 1 spawner", "/give Steve diamond_pickaxe");
            CreatureSpawner spawner = (CreatureSpawner) block(1, 64, 1).getState();
            // The mob type is kept in the block state, and update() writes it back to the block.
            spawner.setSpawnedType(EntityType.ZOMBIE);
            spawner.update();
            ItemMeta silk = steve().getItem(0).getItemMeta();
            // Silk touch is put on the pickaxe in slot 0, the one given just above.
            silk.addEnchant(Enchantment.SILK_TOUCH, 1, true);
            steve().getItem(0).setItemMeta(silk);
            console.type("break Steve 1 64 1", "tick");
            ItemStack dropped = Bukkit.getWorld("world").getEntitiesByClass(Item.class).iterator().next().getItemStack();
            // The first lore line of the dropped spawner names its mob in plain text.
            assertEquals("Mob Type: Zombie", Server.plain(dropped.getItemMeta().lore().get(0)));
            // The dropped spawner item goes into Steve's hand so placing it tests the reverse
            // path.
            steve().setItemInMainHand(dropped);
            console.type("place Steve 3 64 1");
            assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) block(3, 64, 1).getState()).getSpawnedType());
        }
    }

    @Test
    void doubleDoorsOpenTheOppositelyHingedDoorBeside() throws Exception {
        try (ConsoleSession console = start("qol", "double-doors", true)) {
            console.type("/setblock 1 64 1 oak_door", "/setblock 2 64 1 oak_door", "/setblock 5 64 1 oak_door",
                    "/setblock 6 64 1 oak_door");
            // Only the door at x 2 gets a right hinge; the others keep their default hinge, so 1
            // and 2 form a pair while 5 and 6 hinge the same way.
            Door right = (Door) block(2, 64, 1).getBlockData();
            right.setHinge(Door.Hinge.RIGHT);
            block(2, 64, 1).setBlockData(right, false);
            // Steve opens the doors at x 1 and x 5 himself; the tick gives the partner door time
            // to open.
            console.type("use Steve 1 64 1", "use Steve 5 64 1", "tick");
            // The door at x 2 opens with its pair, but the one at x 6 stays shut because its hinge
            // matches its neighbour's.
            assertEquals(List.of(true, true, true, false),
                    Arrays.stream(new int[] {1, 2, 5, 6}).mapToObj(x -> ((Door) block(x, 64, 1).getBlockData()).isOpen()).toList());
        }
    }

    @Test
    void deathChestKeepsTheDropsWhereThePlayerDied() throws Exception {
        try (ConsoleSession console = start("qol", "death-chest", true)) {
            String died = console.type("/give Steve diamond 5", "/kill Steve");
            assertTrue(died.contains("[Steve] 💀 Death Chest created!"), died);
            assertEquals(List.of(), lying());
            // The chest stands at 0 64 0, where Steve was when he died, and holds the five
            // diamonds.
            assertEquals("DIAMOND x5", Bukkit.getWorld("world").getBlockInventory(0, 64, 0).getItem(0).toString());
        }
    }

    @Test
    void aDeathWithNothingToDropLeavesNoDeathChest() throws Exception {
        try (ConsoleSession console = start("qol", "death-chest", true)) {
            String died = console.type("/kill Steve");
            assertFalse(died.contains("Death Chest"), died);
            // With nothing to keep, no chest is placed at the death spot.
            assertEquals(Material.AIR, block(0, 64, 0).getType());
        }
    }

    @Test
    void aDeathChestIsTheOwnersAndPvpDeathsDropAsUsual() throws Exception {
        try (ConsoleSession console = start("qol", "death-chest", true)) {
            // Alex tries to open Steve's chest, then Steve breaks it; the chest neither opens nor
            // breaks for either of them.
            String out = console.type("/give Steve diamond 5", "/kill Steve", "use Alex 0 64 0", "break Steve 0 64 0");
            assertTrue(out.contains("[Alex] ✖ This Death Chest belongs to someone else.")
                    && out.contains("[Steve] Use left-click on your Death Chest to claim all items."), out);
            assertFalse(out.contains("opens") || out.contains("breaks"), out);
            // The owner's right-click opens it.
            assertTrue(console.type("use Steve 0 64 0").contains("[Steve] opens"));
            // Steve hits Alex first, so Alex's death counts as a player kill and no chest is made;
            // his two diamonds lie on the ground.
            out = console.type("/give Alex diamond 2", "attack Steve Alex", "/kill Alex");
            assertFalse(out.contains("Death Chest"), out);
            assertEquals(List.of("DIAMOND x2"), lying());
        }
    }
}
