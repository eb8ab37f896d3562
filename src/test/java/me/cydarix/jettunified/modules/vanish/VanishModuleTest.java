/*
 * Exercises the vanish module end to end through a ConsoleSession, which drives a test server in a
 * temporary folder. Each test starts from the same three players and types console lines, either
 * commands or `as <player> /command`. It then searches the returned output, where each line is
 * tagged with the receiving player in brackets, and checks Bukkit player state. Sessions are
 * closed by try-with-resources.
 */
package me.cydarix.jettunified.modules.vanish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanishModuleTest {
    @TempDir
    File serverFolder;

    /** Steve is an op, Bob may see vanished players, Alex may not; the tick lets JettLinks inject their channels. */
    private ConsoleSession startWithSteveAlexAndBob() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex", "join Bob", "perm Bob jettunified.vanish.see", "tick");
        return console;
    }

    private static void assertStealth(boolean on, CraftPlayer steve) {
        // Wraps all six stealth properties in one list so that a failure prints them together;
        // collidability is the only inverted one, and the list name gains the gray §7 code while
        // vanished.
        assertEquals(List.of(on, on, !on, on, on, on ? "§7Steve" : "Steve"), List.of(steve.getAllowFlight(), steve.isFlying(),
                steve.isCollidable(), steve.hasPotionEffect(PotionEffectType.NIGHT_VISION), steve.isSleepingIgnored(),
                steve.getPlayerListName()));
    }

    @Test
    void vanishHidesFromPlayersWithoutSeePermissionAndVanishAgainUndoesIt() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            String on = console.type("as Steve /vanish");
            assertTrue(on.contains("[Steve] You are now vanished."), on);
            // Alex lacks the see permission, so he gets both the hide notice and a fake leave
            // message.
            assertTrue(on.contains("[Alex] no longer sees Steve") && on.contains("[Alex] Steve left the game"), on);
            // Bob holds jettunified.vanish.see, so toggling must send him nothing at all.
            assertFalse(on.contains("[Bob]"), on);
            assertStealth(true, (CraftPlayer) Bukkit.getPlayer("Steve"));
            // The short alias toggles back, so running it a second time undoes the vanish.
            String off = console.type("as Steve /v");
            assertTrue(off.contains("[Steve] You are visible again."), off);
            assertTrue(off.contains("[Alex] sees Steve again") && off.contains("[Alex] Steve joined the game"), off);
            assertFalse(off.contains("[Bob]"), off);
            assertStealth(false, (CraftPlayer) Bukkit.getPlayer("Steve"));
        }
    }

    @Test
    void flightAllowedBeforeVanishStaysAllowedAfterIt() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            // Flight is granted before vanishing, to check that unvanishing restores the earlier
            // allowance instead of simply turning flight off.
            Bukkit.getPlayer("Steve").setAllowFlight(true);
            console.type("as Steve /vanish", "as Steve /vanish");
            assertTrue(Bukkit.getPlayer("Steve").getAllowFlight());
        }
    }

    @Test
    void vanishWithANameTogglesThatPlayerForHoldersOfTheOthersPermission() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            // Acting on another player needs both the base command permission and its .others
            // variant.
            console.type("perm Bob jettunified.command.vanish", "perm Bob jettunified.command.vanish.others");
            String on = console.type("as Bob /vanish Steve");
            assertTrue(on.contains("[Bob] Steve is now vanished.") && on.contains("[Alex] no longer sees Steve"), on);
            String off = console.type("as Bob /vanish Steve");
            assertTrue(off.contains("[Bob] Steve is visible again.") && off.contains("[Alex] sees Steve again"), off);
            assertTrue(console.type("as Bob /vanish Nobody").contains("[Bob] That player is not online."));
        }
    }

    @Test
    void vanishRefusesPlayersWithoutPermissionAndTheConsoleAndIgnoresANameWithoutOthersPermission() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            assertTrue(console.type("as Alex /vanish").contains("[Alex] You don't have permission to do that."));
            assertTrue(console.type("/vanish Steve").contains("[console] Only players can use this command."));
            // With only the base permission, Bob's named target is ignored and Bob vanishes
            // himself instead.
            String self = console.type("perm Bob jettunified.command.vanish", "as Bob /vanish Steve");
            assertTrue(self.contains("[Bob] You are now vanished.") && self.contains("[Alex] no longer sees Bob"), self);
            // Confirms Steve, the ignored target, was not touched.
            assertTrue(Bukkit.getPlayer("Alex").canSee(Bukkit.getPlayer("Steve")));
        }
    }

    @Test
    void joinersWithoutSeePermissionDoNotSeeAVanishedPlayerWhoseDeathAndQuitStaySilent() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            console.type("as Steve /vanish");
            // Carl is a new joiner without see permission and must be hidden from at once; Bob
            // rejoins and keeps his permission, so he gets no hide notice.
            String joins = console.type("join Carl", "quit Bob", "join Bob");
            assertTrue(joins.contains("[Carl] no longer sees Steve"), joins);
            assertFalse(joins.contains("[Bob] no longer sees"), joins);
            // The tick after the kill lets the death be processed; no death message may leak.
            assertFalse(console.type("/kill Steve", "tick").contains("Steve died"));
            assertFalse(Bukkit.getPlayer("Alex").canSee(Bukkit.getPlayer("Steve")));
            // Quitting and rejoining while vanished must stay silent, and the vanish must survive
            // the rejoin.
            assertFalse(console.type("quit Steve").contains("Steve left the game"));
            String rejoin = console.type("join Steve");
            assertFalse(rejoin.contains("Steve joined the game"), rejoin);
            assertFalse(Bukkit.getPlayer("Alex").canSee(Bukkit.getPlayer("Steve")));
        }
    }

    @Test
    void chestPacketsOfAVanishedOpenerReachOnlyThemAndSeePermissionHoldersUntilTheTickAfterClosing() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            console.type("/setblock 5 64 5 chest", "as Steve /vanish");
            // Opening the chest sends a block event and a sound, which must reach only the opener
            // and see-permission holders.
            String opened = console.type("use Steve 5 64 5");
            for (String viewer : List.of("Steve", "Bob")) {
                assertTrue(opened.contains("[" + viewer + "] packet ClientboundBlockEventPacket")
                        && opened.contains("[" + viewer + "] packet ClientboundSoundPacket"), opened);
            }
            assertFalse(opened.contains("[Alex] packet"), opened);
            // Closing the chest must not leak packets to Alex either.
            assertFalse(console.type("close Steve").contains("[Alex] packet"));
            // Filtering lasts until the tick after closing, so after this tick Alex's own use of
            // the chest is heard by everyone.
            console.type("tick");
            String visible = console.type("use Alex 5 64 5");
            for (String viewer : List.of("Steve", "Alex", "Bob")) {
                assertTrue(visible.contains("[" + viewer + "] packet ClientboundSoundPacket"), visible);
            }
        }
    }

    @Test
    void aChestAtNegativeCoordinatesOpenedByAVanishedPlayerStaysSilentForOthers() throws Exception {
        try (ConsoleSession console = startWithSteveAlexAndBob()) {
            // Repeats the filtering check with a chest at negative coordinates.
            String opened = console.type("/setblock -5 64 -5 chest", "as Steve /vanish", "use Steve -5 64 -5");
            assertTrue(opened.contains("[Steve] packet ClientboundSoundPacket"), opened);
            assertFalse(opened.contains("[Alex] packet"), opened);
        }
    }
}
