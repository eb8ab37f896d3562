/*
 * Exercises the world-level admin commands: clock, weather, game rules, per-player time, and
 * spawning fireballs, TNT, mobs, trees and spawner types. It borrows start and shows from
 * AdminToolsPlayerTest, so the setup is the same operator Steve and plain Alex, and each check is
 * a set of fragments that must appear in the typed output. Show lines report a world's time,
 * weather and rules and the entities near a player, which lets the tests read world state as text.
 * The nuke test also fires Bukkit damage events by hand to check that its TNT spares players only
 * for a limited time.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import static me.cydarix.jettunified.modules.commands.admintools.AdminToolsPlayerTest.shows;
import static me.cydarix.jettunified.modules.commands.admintools.AdminToolsPlayerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin tools that act on worlds and what is in them, through the console. */
class AdminToolsWorldTest {
    @TempDir
    File serverFolder;

    @Test
    void timeAndSleepSetTheWorldsClock() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // night sets the time in Steve's world to 13000.
            shows(console.type("as Steve /time night", "show Steve"), "[Steve] Time set to 13000.", "world: time 13000");
            // 24001 is out of range and teatime is not a known word; each gets the reply that
            // begins by naming day and noon.
            shows(console.type("as Steve /time 24001", "as Steve /time teatime"), "[Steve] The time is day, noon");
            // /sleep moves the clock on to 1000.
            shows(console.type("as Steve /sleep", "show Steve"), "[Steve] The night is skipped.", "world: time 1000");
        }
    }

    @Test
    void sleepPercentageAndRespawnRadiusSetGameRules() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Both values then appear as game rules in the show line.
            shows(console.type("as Steve /sleeppercentage 50", "as Steve /respawnradius 3", "show Steve"),
                    "[Steve] 50% of the players must sleep", "within 3 blocks", "playersSleepingPercentage 50, spawnRadius 3");
            // 101 is above the range 1 to 100, -1 is below the radius floor of 0, and a missing
            // radius gets the usage.
            shows(console.type("as Steve /sleeppercentage 101", "as Steve /respawnradius -1", "as Steve /respawnradius"),
                    "[Steve] The percentage is a whole number from 1 to 100.", "[Steve] The radius is a whole number, 0 or more.",
                    "[Steve] Usage: /respawnradius <blocks>");
        }
    }

    @Test
    void weatherClearsOrBringsRainAndThunder() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The show line reports time and weather together; thunder leaves the time at 0.
            shows(console.type("as Steve /weather thunder", "show Steve"), "[Steve] Weather in world: thunder.", "world: time 0, thunder");
            shows(console.type("as Steve /weather clear", "show Steve"), "world: time 0, clear");
            // snow is not one of the three accepted kinds.
            shows(console.type("as Steve /weather snow"), "[Steve] Usage: /weather <clear|rain|thunder>");
        }
    }

    @Test
    void ptimeSetsAPlayersOwnClock() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // A player's own clock is set by a word: dusk gives Alex own time 12000, and an extra
            // name aims the command at another player.
            shows(console.type("as Steve /ptime noon", "as Steve /ptime dusk Alex", "show Alex"), "[Steve] Steve's time is now noon.",
                    "[Steve] Alex's time is now dusk.", "own time 12000");
            // reset from the console removes the own time from Alex's show line.
            assertFalse(shows(console.type("/ptime reset Alex", "show Alex"), "[console] Alex's time follows the world again.").contains("own time"));
            // 99999 is refused like any other value outside the accepted times.
            shows(console.type("as Steve /ptime day Ghost", "as Steve /ptime 99999"), "[Steve] That player is not online.", "[Steve] The time is day");
            // With only jettunified.ptime, Alex may not set another player's time, so naming Steve
            // is refused.
            shows(console.type("perm Alex jettunified.ptime", "as Alex /ptime day Steve"), "[Alex] You don't have permission");
        }
    }

    @Test
    void fireballShootsOne() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The fireball starts at 65.62, 1.62 above Steve's feet at y 64, with explosion yield
            // 2.0; the line break checks that the show line ends there.
            shows(console.type("as Steve /fireball", "show Steve"), "[Steve] shoots a fireball", "[Steve] Fireball away.", "near: fireball at world 0.5 65.62 0.5, yield 2.0\n");
        }
    }

    @Test
    void nukeDropsTntThatSparesPlayers() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The TNT appears one block above Alex's feet, with a 40-tick fuse.
            shows(console.type("move Alex 20 64 20", "/nuke Alex 3", "show Alex"), "[console] Dropped 3 TNT on Alex.", "near: TNT at world 20.0 65.0 20.0, fuse 40");
            // 21 is above the range 1 to 20, lots is not a number, and Ghost is offline.
            shows(console.type("/nuke Alex 21", "/nuke Alex lots", "/nuke Ghost"), "[console] The amount is a whole number from 1 to 20.", "[console] That player is not online.");
            Player alex = Bukkit.getPlayer("Alex");
            // The first primed TNT in Alex's world serves as the damager of a hand-made hit.
            TNTPrimed tnt = alex.getWorld().getEntitiesByClass(TNTPrimed.class).iterator().next();
            // A damage event built and fired by hand shows whether a registered listener cancels
            // harm from this TNT.
            EntityDamageByEntityEvent blast = new EntityDamageByEntityEvent(tnt, alex, DamageCause.ENTITY_ATTACK, 4);
            Bukkit.getPluginManager().callEvent(blast);
            // While the TNT is tracked, the hit is cancelled, so Alex takes no harm.
            assertTrue(blast.isCancelled());
            // 241 ticks pass, far beyond the 40-tick fuse.
            console.type("tick 241");
            // A fresh event is needed because the first one is still marked cancelled.
            blast = new EntityDamageByEntityEvent(tnt, alex, DamageCause.ENTITY_ATTACK, 4);
            Bukkit.getPluginManager().callEvent(blast);
            assertFalse(blast.isCancelled(), "no longer tracked once its fuse and the grace have passed");
        }
    }

    @Test
    void spawnmobSpawnsLivingMobsOnly() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Two cows appear at Steve's spot.
            String shown = shows(console.type("as Steve /spawnmob cow 2", "show Steve"), "[Steve] Spawned 2 cow.", "near: cow at world 0.5 64.0 0.5");
            // Splitting on the fragment gives one more piece than there are matches, so exactly 2
            // listed cows are required.
            assertEquals(2, shown.split("near: cow").length - 1);
            // tnt is an entity but not a living mob, 51 is above the limit of 50, and a missing
            // mob name gets the usage.
            shows(console.type("as Steve /spawnmob tnt", "as Steve /spawnmob zombie 51", "as Steve /spawnmob"), "[Steve] No mob called tnt.",
                    "[Steve] The amount is a whole number from 1 to 50.", "[Steve] Usage: /spawnmob <mob> [amount]");
        }
    }

    @Test
    void antiochLobsTntAtTheBlockInSight() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The TNT is placed on top of the stone Steve sees, centred at 0.5 66.0 5.5.
            shows(console.type("/setblock 0 65 5 stone", "as Steve /antioch", "show Steve"), "[Steve] The holy hand grenade is lobbed.", "near: TNT at world 0.5 66.0 5.5");
            // With the block gone, nothing is in sight.
            shows(console.type("/setblock 0 65 5 air", "as Steve /antioch"), "[Steve] No block in sight.");
        }
    }

    @Test
    void bigtreeGrowsOnSoilOnly() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Stone is not soil, so even the accepted kind redwood is refused.
            shows(console.type("/setblock 0 65 5 stone", "as Steve /bigtree redwood"), "[Steve] No tree grows there");
            // On grass the default tree grows, and breaking at 0 66 5 finds an oak log directly
            // above the grass.
            shows(console.type("/setblock 0 65 5 grass_block", "as Steve /bigtree", "break Steve 0 66 5"), "[Steve] A tree grows.", "[Steve] breaks OAK_LOG");
            // palm is not one of the accepted kinds.
            shows(console.type("as Steve /bigtree palm"), "[Steve] Usage: /bigtree [tree|redwood|jungle]");
        }
    }

    @Test
    void spawnerChangesTheSpawnerInSight() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // A block that is not a spawner gets the same answer as having no spawner in sight
            // within 10 blocks.
            shows(console.type("/setblock 0 65 5 stone", "as Steve /spawner cow"), "[Steve] Look at a spawner within 10 blocks.");
            shows(console.type("/setblock 0 65 5 spawner", "as Steve /spawner cow", "as Steve /spawner unicorn"),
                    "[Steve] The spawner now spawns cow.", "[Steve] No mob called unicorn.");
            // The block state is read back to confirm that the type really changed, not only the
            // message.
            CreatureSpawner spawner = (CreatureSpawner) Bukkit.getPlayer("Steve").getWorld().getBlockAt(0, 65, 5).getState();
            assertEquals(EntityType.COW, spawner.getSpawnedType());
        }
    }
}
