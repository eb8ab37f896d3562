/*
 * Tests the teleport modules through the console. A player is moved, runs commands and the server
 * ticks; the tests then read the teleport lines, sounds and refusals. Some tests change module
 * files through ModuleConsole.set to turn off cooldowns, narrow the rtp radius or switch on the
 * SMPCore rule that closes the Nether. Each delayed teleport is awaited with "tick 61" before its
 * result is read.
 */
package me.cydarix.jettunified.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spawn, lobby, back, rtp, and the Nether rule that homes and warps respect. */
class TeleportModulesTest {
    /**
     * The key, in the worldrules sub-module file, that closes the Nether to homes and warps.
     */
    private static final String NETHER = "world-rules.disable-nether-portal";

    @TempDir
    File serverFolder;

    /** /go before anything is set, /set at 10 64 10, then /go from afar: what the last showed. */
    private static String unsetSetAndGo(ConsoleSession console, String go, String missing, String setReply) {
        // Checks three steps in turn: the refusal while the point is unset, the confirmation of
        // /set<go> at 10 64 10, and the arrival back there from 50 64 50. It returns only the last
        // output, so callers can check their own arrival messages.
        assertTrue(console.type("as Steve /" + go).contains("[Steve] " + missing));
        assertTrue(console.type("move Steve 10 64 10", "as Steve /set" + go).contains("[Steve] " + setReply));
        String out = console.type("move Steve 50 64 50", "as Steve /" + go);
        assertTrue(out.contains("[Steve] is now at world 10.0 64.0 10.0"), out);
        return out;
    }

    @Test
    void spawnSaysWhenUnsetThenTakesThePlayerThere() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            assertTrue(unsetSetAndGo(console, "spawn", "The spawn has not been set.", "Spawn set to your location.")
                    .contains("[Steve] Teleported to spawn."));
        }
    }

    @Test
    void lobbySaysWhenUnsetThenTakesThePlayerThereWithItsSounds() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            String out = unsetSetAndGo(console, "lobby", "The lobby has not been set.", "Lobby set to your location.");
            assertTrue(out.contains("[Steve] Teleported to the lobby.") && out.contains("hears ENTITY_ENDER_DRAGON_GROWL")
                    && out.contains("hears ENTITY_PLAYER_LEVELUP"), out);
        }
    }

    @Test
    void backReturnsToWhereTheLastHomeTookThePlayerFrom() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // The sethome is done where Steve joined. Moving with "move" is not a teleport, so
            // /back has nothing to return to yet.
            String none = console.type("as Steve /sethome", "move Steve 20 64 20", "as Steve /back");
            assertTrue(none.contains("[Steve] You have no previous location to return to."), none);
            // /home takes Steve from 20 64 20 to the home; the 61 ticks let the delayed teleport
            // finish before /back is typed.
            console.type("as Steve /home home", "tick 61");
            String back = console.type("as Steve /back", "tick 61");
            assertTrue(back.contains("[Steve] Teleporting you back...") && back.contains("[Steve] is now at world 20.0 64.0 20.0")
                    && back.contains("[Steve] Teleported to your previous location."), back);
        }
    }

    @Test
    void backAfterDeathReturnsToTheDeathPointThenWaitsForItsCooldown() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // Dying at 30 64 30 makes that spot the back point and prints the hint about /back.
            String death = console.type("move Steve 30 64 30", "/kill Steve");
            assertTrue(death.contains("[Steve] Use /back to return to where you died."), death);
            assertTrue(console.type("as Steve /back", "tick 61").contains("[Steve] is now at world 30.0 64.0 30.0"));
            // A second /back right after the first is refused while its cooldown runs.
            assertTrue(console.type("as Steve /back").contains("[Steve] You must wait "));
        }
    }

    @Test
    void movingCancelsTheDelayedBack() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // /back is typed after the death, and after one tick Steve moves to 2 64 2; the 61
            // ticks then show that the pending teleport was dropped.
            String out = console.type("move Steve 30 64 30", "/kill Steve", "as Steve /back", "tick", "move Steve 2 64 2",
                    "tick 61");
            assertTrue(out.contains("[Steve] Teleport cancelled because you moved.") && !out.contains("is now at"), out);
            // With the back cooldown off, the next /back cannot be refused for waiting, so only
            // the back point is tested.
            ModuleConsole.set(console, "back", "cooldown.enabled", false);
            // Spawn is set at 2 64 2, so /spawn from 40 64 40 leaves a back point at 40 64 40.
            console.type("as Steve /setspawn", "move Steve 40 64 40", "as Steve /spawn");
            assertTrue(console.type("as Steve /back", "tick 61").contains("[Steve] is now at world 40.0 64.0 40.0"),
                    "the teleport after a cancelled /back is still a back point");
        }
    }

    @Test
    void rtpLandsOnSolidGroundWithinTheRadius() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // The destination is random, so five tries give the radius and ground checks more than
            // one chance to fail.
            for (int i = 0; i < 5; i++) {
                String out = console.type("move Steve 0.5 64 0.5", "as Steve /rtp");
                assertTrue(out.contains("[Steve] Teleported to a random location.") && out.contains("hears ENTITY_ENDERMAN_TELEPORT"), out);
                Location at = Bukkit.getPlayer("Steve").getLocation();
                // Steve starts at 0.5, 0.5, so this is the landing's horizontal distance from the
                // start, counted in whole blocks.
                double distance = Math.hypot(at.getBlockX(), at.getBlockZ());
                // The search rounds a distance drawn from [min, max + 1) to a block: up to 1.71 past max.
                assertTrue(distance >= 500 - 1 && distance < 5000 + 2, "distance " + distance);
                // The block just under the landing must be solid.
                assertTrue(at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType().isSolid(), at.toString());
            }
        }
    }

    @Test
    void rtpGivesUpWhereNoSpotIsSafeAndHoldsItsCooldown() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Fills the 3x3 column of x and z from -1 to 1 at y 64 with water: i % 3 - 1 gives x
            // and i / 3 - 1 gives z, so for example i = 5 gives x 1, z 0.
            for (int i = 0; i < 9; i++) {
                console.type("/setblock " + (i % 3 - 1) + " 64 " + (i / 3 - 1) + " water");
            }
            // A radius of 0 to 0 keeps every try on the watered columns; three attempts and a
            // 60-second cooldown keep the run short.
            ModuleConsole.set(console, "rtp", "radius.min", 0, "radius.max", 0, "search.max-attempts", 3, "cooldown.seconds", 60);
            String out = console.type("join Alex", "perm Alex jettunified.rtp", "as Alex /rtp", "tick 5");
            // The action bar reaches attempt 3, the search gives up, and no teleport happens.
            assertTrue(out.contains("[Alex action bar] Searching for a safe spot... (attempt 3)")
                    && out.contains("[Alex] Couldn't find a safe spot. Try again.") && !out.contains("is now at"), out);
            // The failed search still starts the cooldown.
            assertTrue(console.type("as Alex /rtp").contains("[Alex] You must wait "));
        }
    }

    @Test
    void rtpInTheNetherLandsOnTheGroundAndNotOnTheBedrockRoof() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // A zero radius holds the Nether search on the origin columns.
            ModuleConsole.set(console, "rtp", "radius.min", 0, "radius.max", 0);
            console.type("move Steve 0.5 64 0.5 world_nether");
            assertTrue(console.type("as Steve /rtp").contains("[Steve] is now at world_nether "));
            // Covers the same 3x3 columns with bedrock at y 127, the roof level; the landing must
            // still be at y 64 and not on top of the roof.
            for (int i = 0; i < 9; i++) {
                Bukkit.getWorld("world_nether").getBlockAt(i % 3 - 1, 127, i / 3 - 1).setType(Material.BEDROCK);
            }
            console.type("move Steve 0.5 64 0.5");
            String out = console.type("as Steve /rtp");
            assertTrue(out.contains("[Steve] is now at world_nether ") && out.contains(" 64.0 "), out);
        }
    }

    @Test
    void theNetherRuleRefusesHomesAndWarpsThereUntilSwitchedOff() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // Homes cooldown off, so the repeated /home calls are not refused for waiting.
            ModuleConsole.set(console, "homes", "cooldown.enabled", false);
            console.type("move Steve 5 64 5 world_nether", "as Steve /sethome hell", "as Steve /setwarp hell",
                    "move Steve 0 64 0 world", "as Steve /home hell", "tick");
            ModuleConsole.set(console, "smpcore/worldrules", NETHER, true);
            String refused = console.type("tick 60", "as Steve /home hell", "as Steve /warp hell", "tick 61");
            // split with limit -1 keeps a trailing empty piece, so four pieces mean the refusal
            // line shows exactly three times.
            assertEquals(4, refused.split("\\[Steve] Nether is currently disabled. You cannot teleport there.", -1).length, refused);
            assertFalse(refused.contains("is now at"), refused);
            ModuleConsole.set(console, "smpcore/worldrules", NETHER, false);
            // With the rule off again, /home reaches the Nether home.
            assertTrue(console.type("as Steve /home hell", "tick 61").contains("[Steve] is now at world_nether 5.0 64.0 5.0"));
        }
    }
}
