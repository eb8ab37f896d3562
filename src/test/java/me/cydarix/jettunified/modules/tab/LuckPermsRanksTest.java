/*
 * Tests how LuckPerms ranks given with /lp reach the tab list, the rank display, team chat and
 * /whois. steveAdmin starts a server, joins Steve and Alex, optionally gives group admin a prefix,
 * and puts only Steve in it. Each test then reads the echoed console lines, and some change the
 * tab config or modules.yml while the server runs.
 */
package me.cydarix.jettunified.modules.tab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ranks given with LuckPerms' own commands (its stand-in) reach tab, rank display, teams and /whois. */
class LuckPermsRanksTest {
    /**
     * A new folder per test; whoisShowsTheRankKeptOverARestart reuses it across two sessions.
     */
    @TempDir
    File serverFolder;

    /** Steve is put in group admin, whose prefix is "&c[Admin]&r "; Alex stays in default. */
    private ConsoleSession steveAdmin(String prefix) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "join Alex");
        // With a null prefix the group gets no prefix, so any prefix shown must come from the tab
        // config.
        if (prefix != null) {
            assertTrue(console.type("/lp group admin meta setprefix 100 " + prefix).contains("[console] [LP] Set prefix"));
        }
        assertTrue(console.type("/lp user Steve parent set admin").contains("[console] [LP] Steve is now in group admin."));
        return console;
    }

    @Test
    void thePrimaryGroupsPrefixShowsInTheTabListWithTheShippedConfig() throws Exception {
        // The value is quoted so that its trailing space stays part of the prefix.
        try (ConsoleSession console = steveAdmin("\"&c[Admin]&r \"")) {
            // Twenty ticks give the tab list time to refresh; the colour codes do not appear in
            // the listed name.
            String shown = console.type("tick 20");
            assertTrue(shown.contains("[Steve tab] listed as: [Admin] Steve"), shown);
            assertFalse(shown.contains("[Alex tab] listed as"), "Alex has no group set: no prefix");
            // "parent add" is answered with a usage line instead of a change.
            assertTrue(console.type("/lp user Steve parent add admin").contains("[console] [LP] Usage: /lp user"));
        }
    }

    @Test
    void aGroupOfTheTabConfigIsPickedByThePrimaryGroup() throws Exception {
        try (ConsoleSession console = steveAdmin(null)) {
            ModuleConsole.set(console, "tab", "groups.admin", Map.of("tabprefix", "&4ADMIN "));
            // What set already printed is added to the ticks' output so a listing shown during the
            // change is not missed.
            String shown = console.shown() + console.type("tick 20");
            assertTrue(shown.contains("[Steve tab] listed as: ADMIN Steve"), shown);
            assertFalse(shown.contains("[Alex tab] listed as"));
        }
    }

    @Test
    void thePrefixLeavesTheTabListWhenRankDisplayTabIsOff() throws Exception {
        try (ConsoleSession console = steveAdmin("\"&c[Admin]&r \"")) {
            assertTrue(console.type("tick 20").contains("[Steve tab] listed as: [Admin] Steve"));
            Path modules = new File(console.plugin().getDataFolder(), "modules.yml").toPath();
            // Rank display in the tab list is switched off by editing modules.yml on disk, and
            // /jettunified reload takes that change in.
            Files.writeString(modules, Files.readString(modules).replace("  tab: true", "  tab: false"));
            String off = console.type("/jettunified reload", "tick 20");
            assertTrue(off.contains("[Steve tab] listed as: Steve"), off);
        }
    }

    @Test
    void teamChatShowsTheRankBeforeTheTeamPrefix() throws Exception {
        try (ConsoleSession console = steveAdmin("\"&c[Admin]&r \"")) {
            console.type("as Steve /team create Red");
            String chat = console.type("as Steve hello");
            // Alex sees Steve's message with the rank before the team prefix.
            assertTrue(chat.contains("[Alex] [Admin] [Red] Steve: hello"), chat);
        }
    }

    @Test
    void whoisShowsTheRankKeptOverARestart() throws Exception {
        // The first session only writes the rank; closing it before the second session starts
        // means /whois must read the rank from files kept in the same folder.
        steveAdmin("\"&c[Admin]&r \"").close();
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String whois = console.type("join Steve", "/whois Steve");
            assertTrue(whois.contains("[console] Rank: [Admin] "), whois);
        }
    }
}
