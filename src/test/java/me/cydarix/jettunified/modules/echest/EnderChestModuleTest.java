/*
 * Checks the resizable ender chest that /echest, /ec and right-clicking an ender chest block open.
 * Each test drives a ConsoleSession with typed lines and asserts on the printed output, on the
 * open inventory or on the module's storage.yml and config.yml under
 * plugins/JettUnified/modules/echest. Slots past the vanilla 27 are kept apart from the vanilla
 * ender chest and must survive a quit, a restart and a reload. When the size changes on reload,
 * the extra slots that fall outside the new size are cleared. In a 54-slot view, click 81 is raw
 * slot 54 + 27, the player's first hotbar slot, where /give put the items.
 */
package me.cydarix.jettunified.modules.echest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnderChestModuleTest {
    /**
     * Each test gets a fresh server folder, and a second session on the same folder reads back
     * what the first one saved.
     */
    @TempDir
    File serverFolder;

    @Test
    void extraSlotsSurviveARestartWhetherThePlayerLeftOrStayedOnline() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "op Steve", "join Alex", "op Alex", "/give Steve diamond 5", "/give Alex diamond 7");
            assertTrue(console.type("as Steve /echest").contains("[Steve] opens Ender Chest (54 slots)"));
            // Steve puts his diamonds into slot 30, past the vanilla 27, and quits, so his extra
            // slots are saved when he leaves.
            console.type("click Steve 81", "click Steve 30", "close Steve", "quit Steve");
            // Alex stays online until the session closes, so his slot 35 is saved only by the
            // shutdown.
            console.type("as Alex /echest", "click Alex 81", "click Alex 35");
        }
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "join Alex");
            assertTrue(console.type("as Steve /echest").contains("  30: DIAMOND x5"));
            String alex = console.type("as Alex /ec");
            assertTrue(alex.contains("[Alex] opens Ender Chest (54 slots)"), alex);
            assertTrue(alex.contains("  35: DIAMOND x7"), alex);
        }
    }

    @Test
    void anExtraSlotSurvivesAReloadFollowedByAQuitAndAJoin() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // The reload comes between closing the chest and the quit and join, so it must not
            // drop extra slots that are waiting to be saved.
            console.type("join Steve", "op Steve", "/give Steve diamond 5", "as Steve /echest", "click Steve 81", "click Steve 30",
                    "close Steve", "/echest reload", "quit Steve", "join Steve");
            String reopened = console.type("as Steve /echest");
            assertTrue(reopened.contains("  30: DIAMOND x5"), reopened);
        }
    }

    @Test
    void echestRefusesNonOpsAndConsoleAndReloadReadsTheSize() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "op Steve", "join Alex");
            assertTrue(console.type("as Alex /echest").contains("[Alex] You don't have permission to do that."));
            assertTrue(console.type("/ec").contains("[console] Only players can open the ender chest."));
            // Alex now has the permission to open the chest but still not the one to reload it.
            console.type("perm Alex jettunified.echest");
            assertTrue(console.type("as Alex /echest reload").contains("[Alex] You don't have permission to reload the ender chest."));
            String reload = console.type("/echest reload");
            assertTrue(reload.contains("[console] Ender Chest reloaded successfully."), reload);
            assertTrue(reload.contains("[console] Current size: 54"), reload);
            File config = new File(serverFolder, "plugins/JettUnified/modules/echest/config.yml");
            Files.writeString(config.toPath(), "size: 40\n");
            // A size of 40 is not a whole number of rows, so the reload takes it as 45, the next
            // multiple of nine, and the opened chest has 45 slots.
            assertTrue(console.type("/echest reload").contains("[console] Size changed: 54 → 45"));
            assertTrue(console.type("as Steve /echest").contains("[Steve] opens Ender Chest (45 slots)"));
        }
    }

    @Test
    void shrinkingFrom54To27ClearsTheExtraSlotsAndListsWhoLostItems() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // The single diamond goes into slot 45, beyond 27, so shrinking to 27 must remove it.
            console.type("join Steve", "op Steve", "/give Steve diamond 1", "as Steve /echest", "click Steve 81", "click Steve 45",
                    "close Steve");
            File folder = new File(serverFolder, "plugins/JettUnified/modules/echest");
            Files.writeString(new File(folder, "config.yml").toPath(), "size: 27\n");
            String uuid = Bukkit.getPlayer("Steve").getUniqueId().toString();
            String reload = console.type("/echest reload");
            // Steve is listed by UUID with a count of 1, the one diamond from slot 45.
            assertTrue(reload.contains("Players who lost items: " + uuid + " - 1 items removed"), reload);
            // The extra list in storage.yml is left empty rather than removed.
            assertEquals(List.of(), YamlConfiguration.loadConfiguration(new File(folder, "storage.yml")).getList("enderchest." + uuid + ".extra"));
        }
    }

    @Test
    void enderChestBlockClickIsCancelledAndOpensTheSizedChestNextTick() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Using the block cancels the click and prints nothing yet, because the sized chest
            // opens only on the next tick.
            String used = console.type("join Steve", "/setblock 5 64 5 ender_chest", "use Steve 5 64 5");
            assertFalse(used.contains("opens"), used);
            assertTrue(console.type("tick").contains("[Steve] opens Ender Chest (54 slots)"));
            // The open inventory must really have 54 slots, not the vanilla 27 of the block.
            assertEquals(54, Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory().getSize());
        }
    }

    @Test
    void blockClicksWithTheOtherHandALeftClickOrOnAnotherBlockAreLeftAlone() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "/setblock 5 64 5 ender_chest", "/setblock 6 64 5 chest");
            Player steve = Bukkit.getPlayer("Steve");
            Block enderChest = steve.getWorld().getBlockAt(5, 64, 5);
            // The events are fired straight through the plugin manager: an off-hand right click, a
            // left click and a right click on a plain chest, and none of them may be cancelled or
            // open anything.
            for (PlayerInteractEvent click : List.of(
                    new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, enderChest, EquipmentSlot.OFF_HAND),
                    new PlayerInteractEvent(steve, Action.LEFT_CLICK_BLOCK, enderChest, EquipmentSlot.HAND),
                    new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, steve.getWorld().getBlockAt(6, 64, 5), EquipmentSlot.HAND))) {
                Bukkit.getPluginManager().callEvent(click);
                assertFalse(click.isCancelled());
            }
            assertFalse(console.type("tick").contains("opens"));
        }
    }

    @Test
    void theSizedChestFollowsTheVanillaChestAndAReloadClosesItWithTheCursorKept() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "op Steve", "/give Steve diamond 5", "as Steve /echest", "click Steve 81", "click Steve 0",
                    "close Steve");
            Player steve = Bukkit.getPlayer("Steve");
            // This opens the vanilla 27-slot view of the same ender chest.
            steve.openInventory(steve.getEnderChest()); // as when sneaking at an ender chest block
            // In the 27-slot view, click 0 picks up the diamonds from the shared slot 0 and click
            // 54 (27 + 27) drops them into the first hotbar slot.
            console.type("click Steve 0", "click Steve 54", "close Steve");
            String reopened = console.type("as Steve /echest");
            // The sized chest must show that change made through the vanilla view, so slot 0 is
            // empty.
            assertFalse(reopened.contains("  0: DIAMOND"), reopened);
            Files.writeString(new File(serverFolder, "plugins/JettUnified/modules/echest/config.yml").toPath(), "size: 45\n");
            // Click 81 puts the diamonds on the cursor, the reload closes the chest, and the later
            // click 30 cannot place them in it, so the diamonds must still be found in Steve's
            // inventory.
            String reload = console.type("click Steve 81", "/echest reload", "click Steve 30", "close Steve", "show Steve");
            assertTrue(reload.contains("[Steve] closes Ender Chest") && reload.contains("DIAMOND x5"), reload);
        }
    }
}
