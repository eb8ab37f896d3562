/*
 * Tests the utility commands: workstation views, the enchanting table built around the player,
 * repair, condense, the game mode shortcuts, and the config switches that turn commands off.
 * Commands go through a console session. Results are checked both in the printed output and
 * directly on the server through Bukkit, for item slots, block types and game modes.
 * startWithSteveAndAlex makes Steve an operator and leaves Alex without extra permissions, which
 * the permission tests rely on.
 */
package me.cydarix.jettunified.modules.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesModuleTest {
    @TempDir
    File serverFolder;

    /**
     * Steve is op and Alex is not. Tests that need Alex to act grant him permissions explicitly.
     */
    private ConsoleSession startWithSteveAndAlex() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex");
        return console;
    }

    @Test
    void eachWorkstationOpensItsViewAndClosingGivesBackWhatWasLeft() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("/give Steve diamond_sword");
            // Each entry is "command Title (size". For example, "anvil Repair & Name (3" gives the
            // command anvil, size 3 and the expected "opens Repair & Name (3 slots)".
            List<String> views = List.of("anvil Repair & Name (3", "etable Enchant (2", "grindstone Repair & Disenchant (3",
                    "gstone Repair & Disenchant (3", "smithtable Upgrade Gear (4", "loom Loom (4",
                    "stonecutter Stonecutter (2", "craftingtable Crafting (10", "crafttable Crafting (10");
            for (String view : views) {
                String command = view.substring(0, view.indexOf(' '));
                int size = Integer.parseInt(view.substring(view.indexOf('(') + 1));
                // size + 27 is the raw slot of hotbar slot 0 below the top inventory (30 for the
                // anvil, 37 for crafting). It picks up the sword, and the click on 0 puts it into
                // the view's first slot.
                String opened = console.type("as Steve /" + command, "click Steve " + (size + 27), "click Steve 0");
                assertTrue(opened.contains("[Steve] opens " + view.substring(command.length() + 1) + " slots)"), opened);
                assertEquals(Material.DIAMOND_SWORD,
                        Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory().getItem(0).getType(), command);
                assertTrue(console.type("close Steve").contains("[Steve] closes "), command);
                // Closing the view returns the sword left in it to Steve's slot 0.
                assertEquals("DIAMOND_SWORD x1", String.valueOf(Bukkit.getPlayer("Steve").getInventory().getItem(0)), command);
            }
        }
    }

    @Test
    void etableBuildsItsTableAndBookshelvesAboveAndPutsTheBlocksBackOnClose() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            World world = Bukkit.getWorld("world");
            // Stone at 2 68 0 and a log at 1 68 1 are placed where /etable will build, so the test
            // can check that they are restored afterwards.
            console.type("/setblock 2 68 0 stone", "/setblock 1 68 1 oak_log", "as Steve /etable");
            assertEquals(Material.ENCHANTING_TABLE, world.getBlockAt(0, 68, 0).getType());
            // The stone was replaced by a bookshelf, the corner at -2 68 -2 got one too, and the
            // log at 1 68 1 was cleared to air.
            assertEquals(List.of(Material.BOOKSHELF, Material.BOOKSHELF, Material.AIR), List.of(world.getBlockAt(2, 68, 0).getType(),
                    world.getBlockAt(-2, 68, -2).getType(), world.getBlockAt(1, 68, 1).getType()));
            // Neither a built bookshelf nor the table can be broken while the view is open.
            assertTrue(!console.type("break Steve 2 68 -1", "break Steve 0 68 0").contains("breaks"));
            assertEquals(Material.BOOKSHELF, world.getBlockAt(2, 68, -1).getType());
            console.type("close Steve");
            // On close, the table and the added shelves go back to air, and the stone and log come
            // back.
            assertEquals(List.of(Material.AIR, Material.STONE, Material.OAK_LOG, Material.AIR), List.of(world.getBlockAt(0, 68, 0).getType(),
                    world.getBlockAt(2, 68, 0).getType(), world.getBlockAt(1, 68, 1).getType(), world.getBlockAt(-2, 68, -2).getType()));
            // The restored stone is an ordinary block again and breaks normally.
            assertTrue(console.type("break Steve 2 68 0").contains("[Steve] breaks STONE"));
        }
    }

    @Test
    void etableBlocksGoBackWhenThePlayerQuits() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // Quitting with the view open restores the blocks just as closing does.
            console.type("/setblock 2 68 0 stone", "as Steve /etable", "quit Steve");
            assertEquals(Material.STONE, Bukkit.getWorld("world").getBlockAt(2, 68, 0).getType());
            assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(0, 68, 0).getType());
        }
    }

    @Test
    void repairMendsOwnAndNamedPlayersToolsAndAnswersUnknownNames() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("/minecraft:give Steve diamond_pickaxe[damage=100]", "/minecraft:give Alex iron_sword[damage=50]");
            assertTrue(console.type("show Steve").contains("0: DIAMOND_PICKAXE x1 (damage 100)"));
            assertTrue(console.type("as Steve /repair").contains("[Steve] Your items have been repaired."));
            // The trailing "\n" proves that the pickaxe no longer shows a damage value.
            assertTrue(console.type("show Steve").contains("0: DIAMOND_PICKAXE x1\n"));
            // /fix with a name repairs another player's items.
            assertTrue(console.type("as Steve /fix Alex").contains("[Steve] Repaired Alex's items."));
            assertEquals("IRON_SWORD x1", String.valueOf(Bukkit.getPlayer("Alex").getInventory().getItem(0)));
            assertTrue(console.type("as Steve /fix Nobody").contains("[Steve] That player is not online."));
        }
    }

    @Test
    void condenseTurnsNineIngotsIntoABlockAndSaysWhenThereIsNothing() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            assertTrue(console.type("as Steve /condense").contains("[Steve] You have nothing to condense."));
            console.type("/give Steve iron_ingot 18");
            // 18 ingots make exactly 2 blocks, and none are left over.
            assertTrue(console.type("as Steve /condense").contains("[Steve] Condensed your items into 2x Iron Block."));
            String shown = console.type("show Steve");
            assertTrue(shown.contains("0: IRON_BLOCK x2") && !shown.contains("IRON_INGOT"), shown);
        }
    }

    @Test
    void condenseKeepsTheRestAndNeverTurnsBlocksBackIntoIngots() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // 11 ingots make 1 block with 2 left: the blocks stack to 9 + 1 = 10 in slot 0, and
            // slot 1 keeps 2 ingots. The repeat finds nothing, since 2 ingots are too few and
            // blocks are never split back.
            console.type("/give Steve iron_block 9", "/give Steve iron_ingot 11");
            assertTrue(console.type("as Steve /condense").contains("Condensed your items into 1x Iron Block."));
            String shown = console.type("show Steve");
            assertTrue(shown.contains("0: IRON_BLOCK x10") && shown.contains("1: IRON_INGOT x2"), shown);
            assertTrue(console.type("as Steve /condense").contains("You have nothing to condense."));
        }
    }

    @Test
    void condenseNeedsOpOrTheGrantedPermission() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("/give Alex iron_ingot 9");
            // Alex is not op, so he needs jettunified.condense.
            assertTrue(console.type("as Alex /condense").contains("[Alex] You don't have permission to do that."));
            console.type("perm Alex jettunified.condense");
            assertTrue(console.type("as Alex /condense").contains("[Alex] Condensed your items into 1x Iron Block."));
        }
    }

    @Test
    void gamemodeCommandsSwitchANamedPlayerAndAnswerUnknownNames() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            String creative = console.type("/gmc Alex");
            // The sender and the target each get their own message.
            assertTrue(creative.contains("[console] Set Alex's game mode to creative."), creative);
            assertTrue(creative.contains("[Alex] Your game mode was set to creative."), creative);
            assertEquals(GameMode.CREATIVE, Bukkit.getPlayer("Alex").getGameMode());
            console.type("as Steve /gms Alex");
            assertEquals(GameMode.SURVIVAL, Bukkit.getPlayer("Alex").getGameMode());
            assertTrue(console.type("/gms Nobody").contains("[console] Player not found: Nobody"));
            // The console has no game mode of its own, so a name is required.
            assertTrue(console.type("/gmc").contains("[console] Name a player: /gmc <player>"));
            String own = console.type("as Steve /gmsp");
            // Changing your own mode sends only the sender's message, without a second "was set"
            // line.
            assertTrue(own.contains("[Steve] Set Steve's game mode to spectator.") && !own.contains("was set"), own);
        }
    }

    @Test
    void gamemodeCannotNameAPlayerVanishedFromTheSender() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("perm Alex jettunified.gamemode.adventure", "as Steve /vanish");
            // The vanished Steve is unknown to Alex, who gets the same answer as for a missing
            // player. The console can still name him.
            assertTrue(console.type("as Alex /gma Steve").contains("[Alex] Player not found: Steve"));
            assertEquals(GameMode.SURVIVAL, Bukkit.getPlayer("Steve").getGameMode());
            assertTrue(console.type("/gma Steve").contains("[console] Set Steve's game mode to adventure."));
        }
    }

    @Test
    void workstationsAndRepairSwitchedOffInTheConfig() throws Exception {
        // The first session creates the default config files. The edits below swap exact lines, so
        // they depend on the generated file's indentation.
        new ConsoleSession(serverFolder).close();
        File config = new File(serverFolder, "plugins/JettUnified/modules/commands/config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("    anvil: true", "    anvil: false")
                .replace("  repair:\n    enabled: true", "  repair:\n    enabled: false"));
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // A switched-off workstation is unknown as a command, while loom stays. Repair,
            // switched off, answers with its own message.
            assertTrue(console.type("as Steve /anvil").contains("[Steve] Unknown command."));
            assertTrue(console.type("as Steve /loom").contains("[Steve] opens Loom"));
            assertTrue(console.type("as Steve /repair").contains("[Steve] Repair is disabled."));
        }
    }
}
