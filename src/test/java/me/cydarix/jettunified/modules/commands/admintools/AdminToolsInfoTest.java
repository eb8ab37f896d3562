/*
 * Tests admin info and item commands through the console, on sessions opened by
 * AdminToolsSocialTest.start, in which Steve and Alex are online. A test types commands, ticks,
 * joins, quits or restarts the server, then checks the printed replies or reads the player's item
 * directly. One test stops the server and starts it again on the same folder to check what
 * survives a restart.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import static me.cydarix.jettunified.modules.commands.admintools.AdminToolsSocialTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /powertool, /seen, /whois, /playtime, /ping, /tps, /getpos, /itemname, /itemlore and /skull. */
class AdminToolsInfoTest {
    @TempDir
    File serverFolder;

    private static boolean clickWithSteve(Action action) {
        // Fires an interact event straight through the plugin manager, with no clicked item or
        // block, from the main hand; it returns whether a listener cancelled it.
        PlayerInteractEvent click = new PlayerInteractEvent(Bukkit.getPlayer("Steve"), action, null, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(click);
        return click.isCancelled();
    }

    @Test
    void aBoundItemRunsItsCommandsWhenUsedWhilePowerToolsAreOn() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Steve /powertool ping").contains("[Steve] Hold the item to bind in your hand."));
            console.type("/give Steve diamond_axe");
            // The semicolon binds two commands to the axe; both run on a single use.
            assertTrue(console.type("as Steve /powertool getpos;ping").contains("[Steve] Using this diamond axe now runs: /getpos;ping"));
            // Uses the held axe on the block at 0 63 0; Steve stands above it, so /getpos reports
            // 0, 64, 0.
            String used = console.type("use Steve 0 63 0");
            assertTrue(used.contains("[Steve] Steve is in world at 0, 64, 0.") && used.contains("[Steve] Your ping is 0 ms."), used);
            // With power tools on, a right click in air with the bound item is cancelled, while a
            // left click on a block is not.
            assertTrue(clickWithSteve(Action.RIGHT_CLICK_AIR) && !clickWithSteve(Action.LEFT_CLICK_BLOCK));
            // endsWith means the toggle reply was the last line, so using the item afterwards
            // printed nothing.
            assertTrue(console.type("as Steve /powertooltoggle", "use Steve 0 63 0").endsWith("[Steve] Your power tools are off.\n"));
            assertTrue(console.type("as Steve /powertooltoggle maybe").contains("[Steve] Usage: /powertooltoggle [on|off]"));
            assertTrue(console.type("as Steve /powertooltoggle on", "use Steve 0 63 0").contains("ping is"));
            // /powertool with no command unbinds the item; the next use only says so.
            assertTrue(console.type("as Steve /powertool", "use Steve 0 63 0").endsWith("[Steve] The command bound to this item was removed.\n"));
            assertTrue(console.type("as Steve /powertool powertool").contains("[Steve] That cannot be bound: up to 5 commands, none of them /powertool."));
            console.type("/give Steve diamond_axe");
            assertTrue(console.type("as Steve /powertool ping").contains("[Steve] Hold a single item, not a stack."));
        }
    }

    @Test
    void seenAndWhoisTellAboutPlayersOnlineOrNotAndWhoisShowsABan() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("/seen Alex").contains("[console] Alex is online now."));
            // No ticks pass between the quit and /seen, so the time shows as 0s.
            assertTrue(console.type("quit Alex", "/seen Alex").contains("[console] Alex was last seen 0s ago."));
            assertTrue(console.type("/seen Ghost").contains("[console] Ghost has never played here."));
            assertTrue(console.type("/whois Alex").contains("[console] Punishments: None"));
            assertTrue(console.type("/ban Alex griefing", "/whois Alex").contains("[console] Status: Offline\n[console] Punishments: Banned"));
            assertTrue(console.type("/whois Ghost").contains("[console] Ghost has never played here."));
            // Bob has only the seen permission and cannot see the vanished Steve, so /seen answers
            // as if Steve had never played.
            assertTrue(console.type("join Bob", "perm Bob jettunified.seen", "as Steve /vanish", "as Bob /seen Steve")
                    .contains("[Bob] Steve has never played here."));
        }
    }

    @Test
    void playtimeCountsTheTicksPlayedAndNeedsAPermissionForOthers() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // 2400 ticks at 20 ticks a second are 120 seconds, shown as 2m.
            assertTrue(console.type("tick 2400", "/playtime Steve").contains("[console] Steve has played for 2m."));
            assertTrue(console.type("/playtime").contains("[console] Usage: /playtime <player>"));
            assertTrue(console.type("/playtime Ghost").contains("[console] No player of that name has played here."));
            // The playtime permission alone does not allow reading another player's time.
            assertTrue(console.type("perm Alex jettunified.playtime", "as Alex /playtime Steve").contains("[Alex] You don't have permission to do that."));
        }
    }

    @Test
    void seenAndPlaytimeOfAPlayerWhoLeftBeforeARestart() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex plays 1200 ticks (one minute) and leaves; the second session restarts the
            // server on the same folder.
            console.type("tick 1200", "quit Alex");
        }
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String out = console.type("join Steve", "as Steve /seen Alex", "as Steve /playtime Alex");
            // (?s) lets . cross newlines; the seconds vary because real time passes over the
            // restart.
            assertTrue(out.matches("(?s).*Alex was last seen \\d+s ago.*") && out.contains("[Steve] Alex has played for 1m."), out);
        }
    }

    @Test
    void pingTpsAndGetposAnswer() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Steve /ping").contains("[Steve] Your ping is 0 ms."));
            assertTrue(console.type("/tps").contains("[console] TPS over 1, 5 and 15 minutes: 20.00, 20.00, 20.00"));
            assertTrue(console.type("move Alex 7 64 -3", "/getpos Alex").contains("[console] Alex is in world at 7, 64, -3."));
            assertTrue(console.type("/getpos Ghost").contains("[console] That player is not online."));
            assertTrue(console.type("/getpos").contains("[console] Usage: /getpos <player>"));
        }
    }

    @Test
    void itemnameAndItemloreChangeTheItemInHand() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Steve /itemname Gem").contains("[Steve] Hold the item to rename in your hand."));
            console.type("/give Steve diamond");
            // The name is read as MiniMessage, so the gold tag is not part of the shown name.
            assertTrue(console.type("as Steve /itemname <gold>Gem", "show Steve").contains("0: DIAMOND x1 \"Gem\""));
            console.type("as Steve /itemlore add first", "as Steve /itemlore add second", "as Steve /itemlore set 1 changed");
            // Lore lines are numbered from 1: set 1 replaced "first".
            assertEquals("[changed, second]", lore());
            assertTrue(console.type("as Steve /itemlore set 3 third").contains("[Steve] No such lore line."));
            // A line past the end and a number that does not parse get the same answer.
            assertTrue(console.type("as Steve /itemlore set x third").contains("[Steve] No such lore line."));
            assertTrue(console.type("as Steve /itemlore clear").contains("[Steve] Changed the lore of the item in your hand."));
            assertEquals("null", lore());
        }
    }

    private static String lore() {
        // Reads the lore of the item in the main hand directly, turning each line to text with
        // Server::plain; a null lore is returned as "null".
        var lore = Bukkit.getPlayer("Steve").getInventory().getItemInMainHand().getItemMeta().lore();
        return lore == null ? "null" : lore.stream().map(org.bukkit.Server::plain).toList().toString();
    }

    @Test
    void skullGivesAPlayersHeadAndOthersOnlyWithThePermission() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("as Steve /skull Alex", "show Steve").contains("[Steve] You got the head of Alex.\n  world"));
            assertTrue(console.type("show Steve").contains("0: PLAYER_HEAD x1"));
            // With the skull permission, /skull without a name gives the player's own head, but a
            // head of someone else is still refused.
            assertTrue(console.type("perm Alex jettunified.skull", "as Alex /skull").contains("[Alex] You got the head of Alex."));
            assertTrue(console.type("as Alex /skull Steve").contains("[Alex] You don't have permission to do that."));
        }
    }

    @Test
    void whoisShowsAVanishedPlayerWhoHasPlayedBeforeAsOfflineToThoseWhoCannotSeeThem() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The quit and rejoin make Steve a player who has played before; once Steve is
            // vanished, Alex, who holds only the whois permission, sees him as offline and with no
            // location line.
            console.type("quit Steve", "join Steve", "as Steve /vanish", "perm Alex jettunified.whois");
            String shown = console.type("as Alex /whois Steve");
            assertTrue(shown.contains("[Alex] Status: Offline") && !shown.contains("Location"), shown);
        }
    }
}
