/*
 * Drives a console-backed test server through scripted commands to check the teams feature end to
 * end: team and ally chat, friendly fire, the delayed team-home teleport, the team menu, disband
 * confirmation and name rules. Every test starts from startWithTeamRed and then asserts on the
 * text the session returns. A line prefixed with a bracketed player name is what that player sees.
 * Each session closes through try-with-resources.
 */
package me.cydarix.jettunified.modules.teams;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamsModuleTest {
    /**
     * JUnit gives each test its own empty folder, so team data saved in one test never carries
     * into the next.
     */
    @TempDir
    File serverFolder;

    /** Steve and Alex form team Red; Bob and Carl are online without a team. */
    private ConsoleSession startWithTeamRed() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "join Alex", "join Bob", "join Carl");
        assertTrue(console.type("as Steve /team create Red").contains("[Steve] Team Red created."));
        String invited = console.type("as Steve /team invite Alex");
        assertTrue(invited.contains("[Steve] Invited Alex to the team."));
        // The invite notice must reach Alex, not only Steve; the whole output is passed as the
        // failure message.
        assertTrue(invited.contains("Steve invited you to join team \"Red\""), invited);
        assertTrue(console.type("as Alex /team accept").contains("[Alex] You joined team Red."));
        return console;
    }

    @Test
    void teamChatReachesOnlyTheTeam() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // Once team chat is toggled on, Steve's plain messages go only to his team.
            assertTrue(console.type("as Steve /team chat").contains("[Steve] Team chat on: your messages go to your team."));
            String chat = console.type("as Steve secret");
            assertTrue(chat.contains("[Steve] [TEAM] Steve: secret"), chat);
            assertTrue(chat.contains("[Alex] [TEAM] Steve: secret"));
            // Bob has no team, so a missing [Bob] line shows the message did not reach outsiders.
            assertFalse(chat.contains("[Bob]"));
        }
    }

    @Test
    void teammatesCannotHurtEachOtherWhilePvpIsOff() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // Friendly fire starts on, so this first hit lands; /team pvp then toggles it off.
            assertTrue(console.type("attack Steve Alex").contains("[Alex] is hit by Steve"));
            assertTrue(console.type("as Steve /team pvp").contains("[Steve] Team PvP off."));
            assertFalse(console.type("attack Steve Alex").contains("is hit"));
            // The toggle covers only teammates, so Bob can still be hit.
            assertTrue(console.type("attack Steve Bob").contains("[Bob] is hit by Steve"));
        }
    }

    @Test
    void teamHomeTeleportsAfterItsDelay() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Steve /team sethome").contains("[Steve] Team home set."));
            console.type("move Alex 10 64 10");
            // Counting this tick, 41 ticks pass before the check on the next line and 61 before
            // arrival. The delay therefore ends after the 41st tick and no later than the 61st,
            // which fits the 3-second countdown at 20 ticks a second.
            assertTrue(console.type("as Alex /team home", "tick").contains("[Alex action bar] Teleporting in 3..."));
            assertFalse(console.type("tick 40").contains("[Alex] is now at"));
            String arrived = console.type("tick 20");
            // Alex was moved to 10 64 10 first, so arriving at block centre 0.5 64.0 0.5, where
            // the home was set, proves the teleport happened.
            assertTrue(arrived.contains("[Alex] is now at world 0.5 64.0 0.5"), arrived);
            assertTrue(arrived.contains("[Alex] Teleported to team home."));
        }
    }

    @Test
    void theTeamMenuOpensAndItsPvpButtonTurnsFriendlyFireOff() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            String menu = console.type("as Steve /team");
            assertTrue(menu.contains("[Steve] opens Team Menu (27 slots)"), menu);
            assertTrue(menu.contains("14: DIAMOND_SWORD x1 \"PvP\""));
            // Clicking menu slot 14 does the same as /team pvp.
            assertTrue(console.type("click Steve 14").contains("[Steve] Team PvP off."));
            // Alex attacks Steve here, the reverse of the other test, so the toggle is checked in
            // both directions.
            assertFalse(console.type("attack Alex Steve").contains("is hit"));
            // Slot 54 lies beyond the menu's 27 slots. After the shift-click and closing the menu,
            // the diamonds must still be in Steve's slot 0.
            console.type("as Steve /team", "/give Steve diamond 5", "click Steve 54 shift", "close Steve");
            assertTrue(console.type("show Steve").contains("0: DIAMOND x5"));
        }
    }

    @Test
    void disbandAsksForConfirmationThenRemovesTheTeam() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            assertTrue(console.type("as Steve /team disband")
                    .contains("[Steve] Type /team disband again within 10 seconds to disband your team."));
            // The first disband only asks for confirmation, so the team still exists.
            assertTrue(console.type("as Alex /team info").contains("[Alex] Team Red"));
            // Alex keeps the team ender chest open during the disband; it is closed only
            // afterwards.
            console.type("as Alex /team echest");
            String disbanded = console.type("as Steve /team disband", "close Alex");
            assertTrue(disbanded.contains("[Steve] Team Red has been disbanded.")
                    && disbanded.contains("[Alex] Team Red has been disbanded."), disbanded);
            assertTrue(console.type("as Alex /team info").contains("[Alex] You are not in a team."));
            assertTrue(console.type("as Bob /team list").contains("[Bob] There are no teams."));
            // Disbanding frees the name Red for reuse.
            assertTrue(console.type("as Bob /team create Red").contains("[Bob] Team Red created."));
        }
    }

    @Test
    void aDisbandedTeamLeavesNoAllianceRequestOrAllyChatBehind() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // This leaves Blue allied with Red, a pending ally request from Green to Red, and
            // Steve in ally chat.
            console.type("as Bob /team create Blue", "as Steve /team ally Blue", "as Bob /team ally accept",
                    "as Carl /team create Green", "as Carl /team ally Red", "as Steve /team allychat");
            console.type("as Steve /team disband", "as Steve /team disband");
            // Steve's message now arrives as plain chat, with no [ALLY] tag.
            assertTrue(console.type("as Steve hello").contains("[Bob] Steve: hello"));
            // The new Red must not inherit the old alliance, the pending request or the
            // friendly-fire protection.
            console.type("as Alex /team create Red");
            assertTrue(console.type("as Bob /team allies").contains("[Bob] Your team has no allies."));
            assertTrue(console.type("attack Bob Alex").contains("[Alex] is hit by Bob"));
            assertTrue(console.type("as Alex /team ally accept").contains("[Alex] There is no pending ally request."));
        }
    }

    @Test
    void alliedTeamsShareAllyChat() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            console.type("as Bob /team create Blue");
            String request = console.type("as Steve /team ally Blue");
            assertTrue(request.contains("[Steve] Ally request sent."));
            assertTrue(request.contains("Red wants to ally with Blue."), request);
            assertTrue(console.type("as Bob /team ally accept").contains("[Bob] Your teams are now allies."));
            console.type("as Steve /team allychat");
            String chat = console.type("as Steve hello allies");
            for (String name : new String[] {"Steve", "Alex", "Bob"}) {
                assertTrue(chat.contains("[" + name + "] [ALLY] Steve: hello allies"), chat);
            }
            // Carl belongs to neither allied team.
            assertFalse(chat.contains("[Carl]"));
        }
    }

    @Test
    void createRefusesTakenAndOverLongNames() throws Exception {
        try (ConsoleSession console = startWithTeamRed()) {
            // Red already exists, so refusing "red" shows that taken names are compared without
            // regard to case.
            assertTrue(console.type("as Bob /team create red").contains("[Bob] A team named red already exists."));
            // This name has 20 characters, over the 16-character limit.
            assertTrue(console.type("as Bob /team create ThisNameIsFarTooLong")
                    .contains("[Bob] Team names are letters, digits, _ and -, up to 16 characters."));
            assertTrue(console.type("as Bob /team create Blue").contains("[Bob] Team Blue created."));
        }
    }
}
