/*
 * Runs the moderation commands (bans by name, time and address, kick, mute, jail, warnings, kill,
 * killall, sudo and social spy) through a console session and checks the lines that players and
 * the console see. start joins operator Steve and player Alex, and some tests join more players,
 * some with a chosen address, to test address bans. Most tests chain their steps in one session,
 * so each later check depends on the state the earlier steps left, such as a ban that must be
 * lifted before the next join. A tick line is typed where an effect is checked only after the
 * server advances.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each moderation command through the console, with Steve an operator and Alex (127.0.0.2) a player. */
class ModerationModuleTest {
    @TempDir
    File serverFolder;

    static ConsoleSession start(File serverFolder) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex");
        return console;
    }

    @Test
    void bansAndAddressBansRefuseTheLoginUntilLifted() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // With no name, /ban answers with its usage.
            assertTrue(console.type("/ban").contains("[console] Usage: /ban <player> [reason]"));
            // The kick text opens with a rule drawn in ━ and states a permanent ban, while other
            // players see Alex leave.
            String banned = console.type("/ban Alex griefing");
            assertTrue(banned.contains("[Alex] is kicked: ━") && banned.contains("You have been Permanently Banned")
                    && banned.contains("[Steve] Alex left the game") && banned.contains("[console] Banned Alex: griefing"), banned);
            // A banned player is refused at login with the same framed text.
            assertTrue(console.type("join Alex").contains("[Alex] cannot join: ━"));
            // The ban list groups names under Permanent.
            assertTrue(console.type("/banlist").contains("Permanent:\n[console] - Alex\n"));
            console.type("/unban Alex");
            assertTrue(console.type("join Alex").contains("[Alex] Alex joined the game"));
            // soon is not a valid duration, so the tempban is refused.
            assertTrue(console.type("/tempban Alex soon").contains("[console] Invalid duration. Use formats like 30s, 5m"));
            assertTrue(console.type("/tempban Alex 1h").contains("[console] Banned Alex for 1h."));
            // untempban lifts the ban, so the join goes through.
            assertTrue(console.type("/untempban Alex", "join Alex").contains("[Alex] Alex joined the game"));
            // ban-ip takes a player name and bans that player's address, here 127.0.0.2.
            assertTrue(console.type("/ban-ip Alex").contains("[console] Banned the address 127.0.0.2."));
            String refused = console.type("join Alt 127.0.0.2", "join Bob 127.0.0.3");
            assertTrue(refused.contains("[Alt] cannot join: ━") && refused.contains("Your IP has been Banned")
                    && refused.contains("[Bob] Bob joined the game"), refused);
            // unbanip also takes the player name, after which Alt can join from the same address.
            assertTrue(console.type("/unbanip Alex", "join Alt 127.0.0.2").contains("[Alt] Alt joined the game"));
        }
    }

    @Test
    void kickShowsTheReasonAndThePlayerLeaves() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // A name that is not online is refused.
            assertTrue(console.type("/kick Nobody").contains("[console] That player is not online."));
            String kicked = console.type("/kick Alex calm down");
            // The console kicks as CONSOLE, and the reason reaches Alex, the other players as a
            // leave line, and the console itself.
            assertTrue(kicked.contains("[Alex] is kicked: Kicked by CONSOLE: calm down") && kicked.contains("[Steve] Alex left the game")
                    && kicked.contains("[console] Kicked Alex: calm down"), kicked);
            // An operator cannot kick himself.
            assertTrue(console.type("as Steve /kick Steve").contains("[Steve] You cannot kick yourself."));
        }
    }

    @Test
    void muteBlocksChatAndPrivateMessagesUntilLifted() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("/mute").contains("[console] Usage: /mute <player> [duration] [reason]"));
            // With no duration given, spamming is taken as the reason and the mute is permanent.
            assertTrue(console.type("/mute Alex spamming").contains("[Alex] You were muted by CONSOLE (Permanent): spamming"));
            String blocked = console.type("as Alex hello", "as Alex /msg Steve hi");
            // Neither the chat line nor the /msg reaches anyone, and /msg gets the mute notice
            // rather than an unknown-command reply.
            assertFalse(blocked.contains("Alex: hello") || blocked.contains("Unknown command"), blocked);
            assertTrue(blocked.contains("[Alex] You are muted (Permanent): spamming"), blocked);
            assertTrue(console.type("/muteinfo Alex").contains("[console] Alex is muted by CONSOLE (Permanent): spamming"));
            // The notice that the mute is lifted reaches Alex.
            assertTrue(console.type("/unmute Alex").contains("[Alex] Alex is no longer muted."));
            assertTrue(console.type("as Alex hello").contains("[Steve] Alex: hello"));
            assertTrue(console.type("/muteinfo Alex").contains("[console] Alex is not muted."));
        }
    }

    @Test
    void jailHoldsThePlayerUntilUnjailed() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // The jail is set at Steve's position after the move, 100 64 100; Alex gets the spawn
            // node, so his /spawn is refused by the jail and not by a missing permission.
            console.type("move Steve 100 64 100", "as Steve /setjail cell", "perm Alex jettunified.spawn");
            assertTrue(console.type("as Steve /jails").contains("[Steve] - cell"));
            assertTrue(console.type("/jail Alex nowhere").contains("[console] No jail named nowhere exists."));
            // tick 2 lets the teleport into the cell show up in this same output.
            String jailed = console.type("/jail Alex cell 10m spamming", "tick 2");
            assertTrue(jailed.contains("[Alex] is now at world 100.0 64.0 100.0") && jailed.contains("[console] Jailed Alex."), jailed);
            // A 10m sentence already reads 9m, so the time shown is not rounded up.
            assertTrue(console.type("as Alex /jailtime").contains("[Alex] Jailed in cell by CONSOLE: spamming. Time left: 9m"));
            // The first step inside the cell passes, the next one is turned back, and /spawn is
            // blocked.
            String held = console.type("move Alex 101 64 101", "move Alex 102 64 101", "as Alex /spawn");
            // The output is compared whole, so no other line may appear; the first move to 101 64
            // 101 prints nothing.
            assertEquals("[Alex] You cannot do that while jailed.\n[Alex] stays at world 101.0 64.0 101.0\n"
                    + "[Alex] You cannot do that while jailed.\n", held);
            String freed = console.type("/unjail Alex");
            // Release sends Alex to the spawn at 0.5 64.0 0.5.
            assertTrue(freed.contains("[Alex] is now at world 0.5 64.0 0.5") && freed.contains("[Alex] You have been released from jail."), freed);
            assertTrue(console.type("as Alex /jailtime").contains("[Alex] Not jailed."));
            // deljail with no name gets the usage, and once cell is deleted no jail is left.
            assertTrue(console.type("/deljail", "/deljail cell", "/jails").contains("[console] Usage: /deljail <name>\n[console] No jail is set."));
        }
    }

    @Test
    void warningsCountUpAndReset() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            assertTrue(console.type("/warn Alex").contains("[console] Usage: /warn <player> <reason>"));
            // A warning needs a player who has played here.
            assertTrue(console.type("/warn Ghost spam").contains("[console] No player of that name has played here."));
            String warned = console.type("/warn Alex griefing", "/warn Alex spam");
            // The running total counts both warnings.
            assertTrue(warned.contains("[Alex] You were warned by CONSOLE: spam") && warned.contains("[console] Warned Alex (2 in all): spam"), warned);
            assertTrue(console.type("/warnstatus Alex").contains("[console] Alex has 2 warnings."));
            assertTrue(console.type("/warncount all").contains("[console] - Alex: 2"));
            // Reset reports how many warnings were cleared, and the count afterwards is 0.
            assertTrue(console.type("/warnreset Alex").contains("[console] Cleared 2 warnings of Alex."));
            assertTrue(console.type("/warncount Alex").contains("[console] Alex has 0 warnings."));
        }
    }

    @Test
    void killKillallAndSudo() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex is given diamonds and moved away, so the kill both drops the diamonds and sends
            // him back to x 0.5.
            String killed = console.type("/give Alex diamond 3", "move Alex 10 64 10", "/kill Alex");
            assertTrue(killed.contains("[Steve] Alex died") && killed.contains("[console] Killed Alex."), killed);
            assertEquals(0.5, Bukkit.getPlayer("Alex").getLocation().getX());
            // Only the zombie is hostile, so one entity is removed.
            assertTrue(console.type("/summon zombie", "/summon cow", "/killall hostile").contains("[console] Removed 1 entities (hostile)."));
            // A plain killall removes the remaining two: the cow and the dropped diamonds.
            assertTrue(console.type("/killall").contains("[console] Removed 2 entities (all)."), "the cow and Alex's diamonds");
            assertTrue(console.type("/sudo Alex").contains("[console] Usage: /sudo <player> <command>"));
            // A sudo from the console lends Alex the rights to run warncount, and the tick lets
            // its reply show.
            assertTrue(console.type("/sudo Alex warncount all", "tick").contains("[Alex] Nobody has warnings."));
            // On his own, Alex is refused, so the lent rights ended with that command.
            assertTrue(console.type("as Alex /warncount all").contains("[Alex] You don't have permission to do that."));
        }
    }

    /** Regression: the spy was shown the command's own name ("msg") as the target of a private message. */
    @Test
    void socialSpySeesPrivateMessagesWithTheirTarget() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            console.type("join Bob");
            // The console cannot turn social spy on.
            assertTrue(console.type("/socialspy").contains("[console] Only players can use this command."));
            assertTrue(console.type("as Steve /socialspy").contains("[Steve] Social spy on."));
            // The spy line names Bob as the target and quotes the whole command.
            assertTrue(console.type("as Alex /msg Bob meet at spawn").contains("[Steve] [Spy] Alex to Bob: /msg Bob meet at spawn"));
            assertTrue(console.type("as Steve /socialspy").contains("[Steve] Social spy off."));
            // With spy off, no Spy line appears.
            assertFalse(console.type("as Alex /msg Bob again").contains("[Spy]"));
        }
    }

    @Test
    void sudoLendsOperatorRightsOnlyFromAnOperatorAndTakesThemBackFromAPlayerItDisconnects() throws Exception {
        try (ConsoleSession console = start(serverFolder)) {
            // Alex gets the sudo node but is not an operator.
            console.type("join Bob", "perm Alex jettunified.sudo");
            // A sudo from a player who is not an operator lends no operator rights, so Bob is
            // still refused.
            assertTrue(console.type("as Alex /sudo Bob warncount all", "tick").contains("[Bob] You don't have permission to do that."));
            // Bob is made to ban himself, which disconnects him; after the unban and rejoin he
            // must not keep the rights the sudo lent him.
            console.type("/sudo Bob ban Bob", "tick", "/unban Bob", "join Bob");
            // Bob's refusal here shows that those rights were taken back.
            assertTrue(console.type("as Bob /warncount all").contains("[Bob] You don't have permission to do that."));
        }
    }
}
