/*
 * Drives the player-facing admin commands through a scripted console session and checks the text
 * each command prints. Each test opens a ConsoleSession on a fresh temporary folder through start,
 * which joins Steve, makes him operator and joins Alex, so lines typed "as Steve" run with
 * operator rights. The shows helper asserts that every expected fragment appears in the returned
 * output and hands that output back, so a caller can chain an assertFalse on what must be absent.
 * The give helper puts items straight into a joined player's inventory through Bukkit, skipping
 * any command. Try-with-resources closes each session when its test ends.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin tools that act on players, through the console: Steve is an operator, Alex is not. */
class AdminToolsPlayerTest {
    /**
     * JUnit supplies a new empty folder for each test, so no server state carries over from one
     * test to the next.
     */
    @TempDir
    File serverFolder;

    /**
     * Static so that AdminToolsWorldTest can reuse the same two-player setup.
     */
    static ConsoleSession start(File folder) throws Exception {
        ConsoleSession console = new ConsoleSession(folder);
        console.type("join Steve", "op Steve", "join Alex");
        return console;
    }

    /** Asserts that each text was shown, and returns what was. */
    static String shows(String shown, String... texts) {
        // The failure message carries the whole output, so a missing fragment can be compared with
        // what was actually printed.
        for (String text : texts) {
            assertTrue(shown.contains(text), "no \"" + text + "\" in:\n" + shown);
        }
        return shown;
    }

    /**
     * Bukkit.getPlayer gives null for a name that is not online, so this works only for a player
     * the session has joined.
     */
    static void give(String player, Material material, int amount) {
        Bukkit.getPlayer(player).getInventory().addItem(new ItemStack(material, amount));
    }

    @Test
    void flyTogglesFlight() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Flight is a toggle: this /fly turns it on, and the /fly on the next line turns it
            // off again.
            shows(console.type("as Steve /fly", "show Steve"), "[Steve] Flying on.", "SURVIVAL, flying");
            // Matching "flying" followed by a line break checks that the show line no longer ends
            // with the flying flag.
            assertFalse(shows(console.type("as Steve /fly", "show Steve"), "[Steve] Flying off.").contains("flying\n"));
        }
    }

    @Test
    void godModeStopsDamageAndComesBackAtJoin() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The quit and join between toggling and showing check that god mode is back on once
            // Steve rejoins.
            shows(console.type("as Steve /god", "quit Steve", "join Steve", "show Steve"), "[Steve] God mode on.", "invulnerable");
            // While god mode is on, Alex's attack must produce no hit line at all.
            assertFalse(console.type("attack Alex Steve").contains("is hit"));
            shows(console.type("as Steve /god", "attack Alex Steve"), "[Steve] God mode off.", "[Steve] is hit by Alex");
        }
    }

    @Test
    void healAndFeedRestoreOneselfOrAnother() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex hurts Steve first; after /heal the show line must carry no health entry, which
            // the test takes as full health.
            assertFalse(shows(console.type("attack Alex Steve", "as Steve /heal", "show Steve"), "[Steve] You have been healed.").contains("health"));
            shows(console.type("attack Steve Alex", "as Steve /heal Alex"), "[Steve] Healed Alex.", "[Alex] Steve healed you.");
            // A second /heal on a player who is not hurt is refused with its own message.
            shows(console.type("as Steve /heal"), "[Steve] Already at full health.");
            // Hunger is lowered directly through Bukkit, and the show check confirms the value 5
            // took hold before /feed runs.
            Bukkit.getPlayer("Alex").setFoodLevel(5);
            shows(console.type("show Alex"), "food 5");
            assertFalse(shows(console.type("as Steve /feed Alex", "show Alex"), "[Alex] Steve fed you.").contains("food"));
            // Both /heal and /feed name an offline player here; shows only checks that the
            // not-online line appears somewhere in the output.
            shows(console.type("as Steve /heal Ghost", "as Steve /feed Ghost"), "[Steve] That player is not online.");
        }
    }

    @Test
    void speedSetsWalkingOrFlyingSpeed() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The argument is in tenths of the Bukkit speed: 4 becomes walk speed 0.4.
            shows(console.type("as Steve /speed 4", "show Steve"), "[Steve] Walking speed set to 4.", "walk speed 0.4");
            // Once Steve is flying, /speed sets the flying speed instead; with no argument the
            // value 2 is used, giving fly speed 0.2.
            shows(console.type("as Steve /fly", "as Steve /speed", "show Steve"), "Flying speed set to 2.", "fly speed 0.2");
            // Both 11, which is above the range 1 to 10, and a word that is not a number get the
            // same range message.
            shows(console.type("as Steve /speed 11", "as Steve /speed fast"), "[Steve] The speed is a whole number from 1 to 10.");
        }
    }

    @Test
    void moreFillsTheHeldStack() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // With an empty hand /more is refused; the give call comes only after this check.
            shows(console.type("as Steve /more"), "[Steve] Hold an item first.");
            give("Steve", Material.DIAMOND, 3);
            // The three diamonds are topped up to a full stack of 64 in the same slot 0.
            shows(console.type("as Steve /more", "show Steve"), "[Steve] Your stack now holds 64.", "0: DIAMOND x64");
        }
    }

    @Test
    void hatWearsOneOfTheHeldItems() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            give("Steve", Material.DIAMOND, 3);
            // One of the three held diamonds moves to slot 39, the helmet slot of a Bukkit player
            // inventory, leaving two in slot 0.
            shows(console.type("as Steve /hat", "show Steve"), "[Steve] Enjoy your new hat.", "0: DIAMOND x2", "39: DIAMOND x1");
        }
    }

    @Test
    void extinguishPutsOutOneselfOrAnother() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Fire is set straight through Bukkit for 100 ticks, and the next show confirms Alex
            // is burning before the command runs.
            Bukkit.getPlayer("Alex").setFireTicks(100);
            shows(console.type("show Alex"), "on fire");
            String out = shows(console.type("as Steve /extinguish Alex", "show Alex"), "[Steve] Put out Alex's fire.", "[Alex] Steve put out your fire.");
            assertFalse(out.contains("on fire"));
            // With no name /extinguish acts on Steve himself; a name that is not online gets the
            // not-online line.
            shows(console.type("as Steve /extinguish", "as Steve /extinguish Ghost"), "[Steve] Your fire is out.", "[Steve] That player is not online.");
        }
    }

    @Test
    void suicideKillsTheSender() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Steve is moved away first, so the show line proves that death sent him back to 0.5
            // 64.0 0.5 rather than leaving him at 30 64 30; Alex is told of the death.
            shows(console.type("move Steve 30 64 30", "as Steve /suicide", "show Steve"), "[Alex] Steve died", "world 0.5 64.0 0.5");
        }
    }

    @Test
    void clearInventoryEmptiesOneselfOrAnother() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            give("Alex", Material.DIAMOND, 3);
            // The target is told who cleared the inventory, and the diamonds given just before
            // must be gone from the show output.
            assertFalse(shows(console.type("as Steve /clearinventory Alex", "show Alex"), "[Alex] Steve cleared your inventory.").contains("DIAMOND"));
            shows(console.type("as Steve /clearinventory", "as Steve /clearinventory Ghost"),
                    "[Steve] Your inventory is cleared.", "[Steve] That player is not online.");
        }
    }

    @Test
    void disposalThrowsAwayWhatIsLeftInIt() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            give("Steve", Material.DIAMOND, 3);
            // With 36 slots on top, raw slots 36 to 62 are the main inventory and raw slot 63 is
            // the first hotbar slot, where the diamonds sit; the clicks carry them into slot 0 of
            // the disposal.
            shows(console.type("as Steve /disposal", "click Steve 63", "click Steve 0"), "[Steve] opens Disposal (36 slots)");
            // The top inventory is kept in a variable so that it can still be inspected after the
            // view is closed.
            Inventory trash = Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory();
            assertTrue(trash.getItem(0) != null);
            // Closing throws the contents away instead of handing them back: Steve's show has no
            // diamonds, and the kept inventory is empty.
            assertFalse(console.type("close Steve", "show Steve").contains("DIAMOND"));
            assertNull(trash.getItem(0));
        }
    }

    @Test
    void tphereAndTpallBringPlayersOver() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex is brought to Steve's position after the move, 30 64 30, and not to the spawn.
            shows(console.type("move Steve 30 64 30", "as Steve /tphere Alex"), "[Alex] is now at world 30.0 64.0 30.0", "[Steve] Teleported Alex.");
            // From the console a single name gets the usage line; the two-name form is accepted,
            // but Ghost is offline.
            shows(console.type("/tphere Alex", "/tphere Ghost Steve", "as Steve /tphere Ghost"),
                    "[console] Usage: /tphere", "[console] That player is not online.", "[Steve] That player is not online.");
            // Herobrine joins just before /tpall, and the count of 2 is Alex and Herobrine, so the
            // sender is not counted.
            shows(console.type("join Herobrine", "move Steve 5 64 5", "as Steve /tpall"), "[Herobrine] is now at world 5.0 64.0 5.0",
                    "[Alex] Steve teleported everyone to them.", "[Steve] Teleported 2 players to you.");
        }
    }

    @Test
    void nearListsThePlayersAroundButTheVanished() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex stands 10 blocks east of Steve at 0.5 64 0.5, so the default search finds him
            // at 10m while a radius of 5 finds nobody.
            shows(console.type("move Alex 10.5 64 0.5", "as Steve /near", "as Steve /near 5"), "[Steve] Nearby: Alex (10m)", "[Steve] Nobody within 5 blocks.");
            // A negative radius gets the range message.
            shows(console.type("as Steve /near -3"), "[Steve] The radius is a whole number above 0.");
            // Alex is given the near permission and then Steve vanishes; Alex's default search
            // over 200 blocks must leave Steve out.
            shows(console.type("perm Alex jettunified.near", "as Steve /vanish", "as Alex /near"), "[Alex] Nobody within 200 blocks.");
        }
    }

    @Test
    void jumpTopAndBottomFindTheirSpots() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The stone at 0 65 5 is the block Steve sees, and /jump lands him on top of it at y
            // 66, centred at x 0.5 and z 5.5.
            shows(console.type("/setblock 0 65 5 stone", "as Steve /jump"), "[Steve] is now at world 0.5 66.0 5.5", "[Steve] Jumped.");
            // With stone added at y 70 in the same column, /top puts Steve on it at y 71.
            shows(console.type("/setblock 0 70 5 stone", "as Steve /top"), "[Steve] is now at world 0.5 71.0 5.5");
            // This builds a two-block-high air gap at y 10 and 11 over lava at y 9.
            console.type("/setblock 0 10 5 air", "/setblock 0 11 5 air", "/setblock 0 9 5 lava");
            // With lava as its floor the gap is not used, so /bottom stops on the stone at y 65
            // and reports that Steve is at the bottom.
            shows(console.type("as Steve /bottom"), "[Steve] is now at world 0.5 66.0 5.5", "[Steve] You are at the bottom.");
            // Once y 9 is stone the gap becomes a valid spot, and /bottom takes Steve down to y
            // 10.
            shows(console.type("/setblock 0 9 5 stone", "as Steve /bottom"), "[Steve] is now at world 0.5 10.0 5.5");
            // Back at spawn, with the stone at 0 65 5 removed, nothing is in sight within the
            // 60-block reach.
            shows(console.type("move Steve 0.5 64 0.5", "/setblock 0 65 5 air", "as Steve /jump"), "[Steve] No block in sight within 60 blocks.");
        }
    }

    @Test
    void worldTakesThePlayerToAnotherWorld() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The other world is entered at 0.5 64.0 0.5.
            shows(console.type("as Steve /world world_nether"), "[Steve] is now at world_nether 0.5 64.0 0.5", "[Steve] Welcome to world_nether.");
            // An unknown world name and a missing name are both answered, the second one with the
            // usage line.
            shows(console.type("as Steve /world mars", "as Steve /world"), "[Steve] No world of that name.", "[Steve] Usage: /world <world>");
        }
    }
}
