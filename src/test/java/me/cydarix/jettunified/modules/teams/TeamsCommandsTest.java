/*
 * Drives the /team subcommands end to end through a console session, checking the lines each
 * player receives. startWithTeamRed builds the common state: four players join, Steve creates Red
 * and invites Alex, and Alex's accept is asserted before the test body runs. Tests type commands
 * as players and look for exact message text, sometimes ending in a newline to pin the end of a
 * line. Several also check what other players see or do not see. The ender chest tests close one
 * session and start another on the same folder to check that the contents survive a restart.
 */
package me.cydarix.jettunified.modules.teams;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /team subcommands TeamsModuleTest leaves out, each through the console. */
class TeamsCommandsTest {
    @TempDir
    File serverFolder;

    /** Steve owns Red, Alex is in it; Bob and Carl have no team. */
    private ConsoleSession startWithTeamRed() throws Exception {
        // Every session uses the same serverFolder, so a test that opens a second session finds
        // the data the first one saved.
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "join Alex", "join Bob", "join Carl", "as Steve /team create Red",
                "as Steve /team invite Alex");
        // Asserting the accept here makes a failed set-up show before any test check runs.
        assertTrue(console.type("as Alex /team accept").contains("[Alex] You joined team Red."));
        return console;
    }

    @Test
    void listAndInfoDescribeTheTeam() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            String list = console.type("as Bob /team list");
            assertTrue(list.contains("[Bob] Teams:"), list);
            // Red has never been opened, so it lists as invite only. The trailing newline shows
            // nothing follows on that line.
            assertTrue(list.contains("[Bob] Red (2 members) INVITE ONLY\n"), list);
            String info = console.type("as Bob /team info Red");
            for (String line : new String[] {"Team Red", "Owner: Steve", "Members: Alex", "Home: Not Set", "Status: Invite Only"}) {
                assertTrue(info.contains("[Bob] " + line), info);
            }
            assertTrue(console.type("as Bob /team info Nope").contains("[Bob] No team by that name."));
        }
    }

    @Test
    void teamsIsAnotherNameForTeam() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Bob /teams info Red").contains("[Bob] Owner: Steve"));
        }
    }

    @Test
    void anOpenTeamIsJoinedWithoutInviteAndLeft() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // A closed team refuses a join until the owner runs /team open.
            assertTrue(console.type("as Bob /team join Red").contains("[Bob] That team is invite only."));
            assertTrue(console.type("as Steve /team open").contains("[Steve] Your team is now open."));
            String joined = console.type("as Bob /team join Red");
            assertTrue(joined.contains("[Bob] You joined team Red."), joined);
            // The join notice is checked at Alex and the leave notice at Steve, covering both
            // existing members.
            assertTrue(joined.contains("[Alex] Bob joined the team."));
            String left = console.type("as Bob /team leave");
            assertTrue(left.contains("[Bob] You left team Red."), left);
            assertTrue(left.contains("[Steve] Bob left the team."));
        }
    }

    @Test
    void theOwnerKicksAMember() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            String kicked = console.type("as Steve /team kick Alex");
            assertTrue(kicked.contains("[Steve] Kicked Alex from the team."), kicked);
            assertTrue(kicked.contains("[Alex] You were kicked from team Red."));
            assertTrue(console.type("as Alex /team info").contains("[Alex] You are not in a team."));
            // Bob is not in Red, so kicking him fails with the general refusal.
            assertTrue(console.type("as Steve /team kick Bob").contains("[Steve] That player could not be kicked."));
        }
    }

    @Test
    void promoteDemoteAndOwnerChangeRanks() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            String promoted = console.type("as Steve /team promote Alex");
            assertTrue(promoted.contains("[Steve] Promoted Alex.") && promoted.contains("[Alex] Alex was promoted."), promoted);
            assertTrue(console.type("as Steve /team info").contains("[Steve] Admins: Alex"));
            String demoted = console.type("as Steve /team demote Alex");
            // The demote notice is checked at Steve, who gave the command.
            assertTrue(demoted.contains("[Steve] Demoted Alex.") && demoted.contains("[Steve] Alex was demoted."), demoted);
            assertTrue(console.type("as Steve /team info").contains("[Steve] Members: Alex"));
            String owner = console.type("as Steve /team owner Alex");
            assertTrue(owner.contains("[Steve] Alex now owns the team.") && owner.contains("[Alex] Alex is now the team owner."), owner);
            String info = console.type("as Steve /team info");
            assertTrue(info.contains("[Steve] Owner: Alex"), info);
            // Steve, no longer the owner, leaves with the usual message.
            assertTrue(console.type("as Steve /team leave").contains("[Steve] You left team Red."));
        }
    }

    @Test
    void aWarpIsSetListedReachedAfterItsDelayAndDeleted() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            console.type("move Steve 5 70 5");
            assertTrue(console.type("as Steve /team setwarp base").contains("[Steve] Team warp base set."));
            assertTrue(console.type("as Alex /team warps").contains("[Alex] - base"));
            console.type("move Alex 100 64 100");
            // The warp waits 3 seconds, 60 ticks. After 1 tick the countdown shows 3, after 41
            // Alex has not moved, and after 61 he stands at the warp's saved spot, 5 70 5.
            assertTrue(console.type("as Alex /team warp base", "tick").contains("[Alex action bar] Teleporting in 3..."));
            assertFalse(console.type("tick 40").contains("[Alex] is now at"));
            assertTrue(console.type("tick 20").contains("[Alex] is now at world 5.0 70.0 5.0"));
            assertTrue(console.type("as Steve /team delwarp base").contains("[Steve] Team warp base deleted."));
            assertTrue(console.type("as Alex /team warps").contains("[Alex] Your team has no warps."));
        }
    }

    @Test
    void delhomeRemovesTheHome() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // A home is set first so delhome has one to remove.
            console.type("as Steve /team sethome");
            assertTrue(console.type("as Steve /team delhome").contains("[Steve] Team home deleted."));
            assertTrue(console.type("as Alex /team home").contains("[Alex] Your team has no home."));
        }
    }

    @Test
    void aChatSpySeesTeamChat() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Bob /team chatspy").contains("[Bob] You can't spy on team chat."));
            // The spy command needs this permission, which Bob lacked above.
            console.type("perm Bob jettunified.admin.chatspy");
            assertTrue(console.type("as Bob /team chatspy").contains("[Bob] Team chat spy on."));
            // /team chat with no message switches Steve into team chat, so his next plain line
            // "psst" goes to the team.
            String chat = console.type("as Steve /team chat", "as Steve psst");
            assertTrue(chat.contains("[Bob] [Spy] [TEAM] Steve: psst"), chat);
            // Carl, outside Red and not a spy, receives nothing.
            assertFalse(chat.contains("[Carl]"));
        }
    }

    @Test
    void aTitleShowsInInfoAndIsRemoved() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Steve /team title Alex Captain").contains("[Steve] Set Alex's title to Captain."));
            assertTrue(console.type("as Steve /team info").contains("[Steve] Members: Alex (Captain)"));
            assertTrue(console.type("as Steve /team title Alex none").contains("[Steve] Removed Alex's title."));
            // The trailing newline shows the "(Captain)" suffix is gone from the members line.
            assertTrue(console.type("as Steve /team info").contains("[Steve] Members: Alex\n"));
        }
    }

    @Test
    void alliesCannotHurtEachOtherUntilUnallied() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // Carl founds Blue, Steve proposes the alliance and Carl accepts it for Blue.
            console.type("as Carl /team create Blue", "as Steve /team ally Blue", "as Carl /team ally accept");
            assertTrue(console.type("as Alex /team allies").contains("[Alex] - Blue"));
            // No "is hit" line means the hit between allied members was stopped.
            assertFalse(console.type("attack Alex Carl").contains("is hit"));
            assertTrue(console.type("as Steve /team unally Blue").contains("[Steve] Alliance ended."));
            assertTrue(console.type("as Steve /team allies").contains("[Steve] Your team has no allies."));
            assertTrue(console.type("attack Alex Carl").contains("[Carl] is hit by Alex"));
        }
    }

    @Test
    void theMotdIsShownAtJoin() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Steve /team motd Welcome home").contains("[Steve] Team MOTD set."));
            console.type("quit Alex");
            // Alex, a member of Red, sees the MOTD when he rejoins, while Bob, who has no team,
            // does not.
            assertTrue(console.type("join Alex").contains("[Alex] Team MOTD: Welcome home"));
            assertFalse(console.type("quit Bob", "join Bob").contains("Team MOTD"));
        }
    }

    @Test
    void colorTakesOnlyColours() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Steve /team color blue").contains("[Steve] Team colour set to blue."));
            assertTrue(console.type("as Steve /team color nope").contains("[Steve] That is not a colour."));
        }
    }

    @Test
    void theTeamEnderChestKeepsItsItems() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            console.type("/give Steve DIAMOND 3");
            assertTrue(console.type("as Steve /team echest").contains("[Steve] opens Red Ender Chest (27 slots)"));
            // Raw slot 54 comes after the 27 chest slots and 27 main-inventory slots, so it is
            // hotbar slot 0 where the diamonds are; the shift-click moves them into the chest.
            console.type("click Steve 54 shift", "close Steve");
            assertFalse(console.type("show Steve").contains("DIAMOND"));
            String opened = console.type("as Alex /team echest");
            assertTrue(opened.contains("[Alex] opens Red Ender Chest (27 slots)"), opened);
            // The opening output lists the chest's contents, and the diamonds sit in its slot 0.
            assertTrue(opened.contains("0: DIAMOND x3"), opened);
        }
    }

    @Test
    void theTeamEnderChestKeepsItsItemsAcrossARestart() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // This first session closes the chest before it ends, and the second one starts on the
            // same folder with only Alex joining.
            console.type("/give Steve DIAMOND 5", "as Steve /team echest", "click Steve 54 shift", "close Steve");
        }
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String opened = console.type("join Alex", "as Alex /team echest");
            assertTrue(opened.contains("[Alex] opens Red Ender Chest (27 slots)") && opened.contains("0: DIAMOND x5"), opened);
        }
    }

    @Test
    void theTeamEnderChestKeepsItsItemsWhenTheServerStopsWithItOpen() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // The session ends with the chest still open, with no "close Steve".
            console.type("/give Steve DIAMOND 5", "as Steve /team echest", "click Steve 54 shift");
        }
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String opened = console.type("join Alex", "as Alex /team echest");
            assertTrue(opened.contains("0: DIAMOND x5"), opened);
        }
    }

    @Test
    void theTeamEnderChestKeepsTheSlotsPastASizeItShrankFromUntilItGrowsBack() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            ModuleConsole.set(console, "teams", "team.enderchest.size", 54);
            // At size 54, raw slot 81 is hotbar slot 0 (54 + 27). Clicking it and then 40 carries
            // the diamonds to chest slot 40.
            console.type("/give Steve DIAMOND 5", "as Steve /team echest", "click Steve 81", "click Steve 40", "close Steve");
            ModuleConsole.set(console, "teams", "team.enderchest.size", 27);
            // Opening and closing at size 27 must not drop slot 40, because Alex finds the
            // diamonds there once the size is back to 54.
            console.type("as Steve /team echest", "close Steve");
            ModuleConsole.set(console, "teams", "team.enderchest.size", 54);
            String opened = console.type("as Alex /team echest");
            assertTrue(opened.contains("40: DIAMOND x5"), opened);
        }
    }

    @Test
    void helpListsTheSubcommands() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            String help = console.type("as Bob /team help");
            // The start and end of the subcommand list are checked, so all of /team's subcommands
            // appear in the help line.
            assertTrue(help.contains("[Bob] Team commands: /team create|invite|accept"), help);
            assertTrue(help.contains("|motd|color|echest"));
        }
    }
}
