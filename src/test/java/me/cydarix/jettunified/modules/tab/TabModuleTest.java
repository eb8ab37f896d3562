/*
 * Checks the tab module end to end by typing console commands (join, tick, move, attack, perm,
 * "as" a player) into a ConsoleSession and searching the printed output for tab header and footer,
 * sidebar, score, list-name and nametag lines. Each test gets an empty server folder. Most tests
 * start from withSteve, where Steve's first tab output has already been printed. Settings are
 * changed through ModuleConsole.set as path and value pairs, or by disabling the module. oneFrame
 * and frame remove the wall-clock dependence of the animated title, so the expected strings can be
 * fixed.
 */
package me.cydarix.jettunified.modules.tab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Steve joins at tick 0 and is shown tab at tick 10; the refresh runs every 20 ticks from the start. */
class TabModuleTest {
    /**
     * JUnit supplies a new empty folder for each test, so config files written by one test, such
     * as animations.yml, never reach another.
     */
    @TempDir
    File serverFolder;

    /**
     * Returns the session open and at tick 10. The caller closes it, which every test here does
     * with try-with-resources.
     */
    private ConsoleSession withSteve() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "tick 10");
        return console;
    }

    @Test
    void headerFooterAndSidebarShowResolvedPlaceholdersAndFollowTheRefresh() throws Exception {
        // Builds the session itself instead of using withSteve, because it needs the output that
        // the join and the first ten ticks print.
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String joined = oneFrame(console.type("join Steve", "tick 10"));
            assertTrue(joined.contains("[Steve tab] header: » JettUnified « / Welcome, Steve | footer: Online: 1/20 | Ping: 0ms"), joined);
            assertTrue(joined.contains("[Steve sidebar] title: » JettUnified « | lines: Player: Steve / World: world / Health: 20 / Online: 1"));
            assertFalse(joined.contains("listed as"), "no rank or team prefix: the list name stays Steve");
            // Alex's join plus 9 ticks brings the clock from 10 to 19, one short of the refresh at
            // tick 20, so Steve gets no new tab line yet.
            assertFalse(console.type("join Alex", "tick 9").contains("[Steve tab]"), "Steve's texts wait for the refresh");
            // The single tick reaches tick 20. The refresh now counts both players, which is why
            // the footer reads 2/20 instead of 1/20.
            String refreshed = oneFrame(console.type("tick 1"));
            assertTrue(refreshed.contains("[Steve tab] header: » JettUnified « / Welcome, Steve | footer: Online: 2/20"), refreshed);
            assertTrue(refreshed.contains("[Steve sidebar] title: » JettUnified « | lines: Player: Steve / World: world / Health: 20 / Online: 2"));
            // Only the start of Alex's sidebar is matched, which shows that he got one at the same
            // refresh.
            assertTrue(refreshed.contains("[Alex sidebar] title: » JettUnified « | lines: Player: Alex /"));
        }
    }

    @Test
    void animationsAdvanceWithTime() throws Exception {
        try (ConsoleSession console = withSteve()) {
            File animations = new File(console.plugin().getDataFolder(), "modules/tab/animations.yml");
            // Thread.sleep(250) below waits longer than the 200 given as change-interval, so the
            // dots animation must have moved past its first text by the next refresh.
            Files.writeString(animations.toPath(), "dots:\n  change-interval: 200\n  texts: [a, b, c, d]\n");
            ModuleConsole.set(console, "tab", "header-footer.designs.default.header", List.of("frame %animation:dots%"));
            String first = frame(console.shown());
            Thread.sleep(250);
            // "tick 20" reaches the next refresh. Only a change of letter is asserted, because
            // which of a–d shows depends on the clock.
            assertNotEquals(first, frame(console.type("tick 20")));
        }
    }

    /** The title animation's frame depends on the wall clock: any frame reads as the first. */
    static String oneFrame(String shown) {
        // Collapses any run of » or « around the title to one of each. For example, "»»»
        // JettUnified ««" becomes "» JettUnified «". TabRulesTest also calls it, which is why it
        // is package-private.
        return shown.replaceAll("»+ JettUnified «+", "» JettUnified «");
    }

    private static String frame(String shown) {
        // Captures the single word character after "frame ". If Steve's header line is missing,
        // the test fails and prints the whole output.
        Matcher frame = Pattern.compile("\\[Steve tab] header: frame (\\w)").matcher(shown);
        assertTrue(frame.find(), shown);
        return frame.group(1);
    }

    @Test
    void conditionsChooseTheHeaderAndHideTheSidebar() throws Exception {
        try (ConsoleSession console = withSteve()) {
            // Defines condition in-nether as being in world_nether. It adds a nether design, shown
            // under that condition, whose header is "Hot here", and it shows the sidebar only
            // while %world% equals world.
            ModuleConsole.set(console, "tab", "conditions", Map.of("in-nether", "world:world_nether"),
                    "header-footer.designs.nether", Map.of("header", "Hot here", "display-condition", "in-nether"),
                    "scoreboard.display-condition", "%world%==world");
            String nether = console.type("move Steve 0 64 0 world_nether", "tick 20");
            assertTrue(nether.contains("[Steve tab] header: Hot here | footer: "), nether);
            // The sidebar condition fails in world_nether, so Steve's sidebar is removed rather
            // than kept stale.
            assertTrue(nether.contains("[Steve sidebar] (none)"));
            // Moving back lets the default design and the sidebar return at the next refresh.
            String back = oneFrame(console.type("move Steve 0 64 0 world", "tick 20"));
            assertTrue(back.contains("[Steve tab] header: » JettUnified « / Welcome, Steve"), back);
            assertTrue(back.contains("[Steve sidebar] title: » JettUnified «"));
        }
    }

    @Test
    void playerListAndBelowNameObjectivesShowEveryonesScores() throws Exception {
        try (ConsoleSession console = withSteve()) {
            // The clock goes from 10 to 40, passing refreshes at 20 and 40, so both objectives
            // list both players.
            String joined = console.type("join Alex", "tick 30");
            assertTrue(joined.contains("[Alex tab scores] Alex 0, Steve 0"), joined);
            assertTrue(joined.contains("[Steve below name] Health: Alex 20, Steve 20"));
            // The attacker is named first, so Alex takes the hit. His health score drops from 20
            // to 19 on Steve's below-name objective and in Alex's own sidebar.
            String hit = oneFrame(console.type("attack Steve Alex", "tick 20"));
            assertTrue(hit.contains("[Steve below name] Health: Alex 19, Steve 20"), hit);
            assertTrue(hit.contains("[Alex sidebar] title: » JettUnified « | lines: Player: Alex / World: world / Health: 19"));
        }
    }

    @Test
    void rankPrefixesShowInTheListAndNametagsAroundNicknamesWhileRankDisplayIsOn() throws Exception {
        try (ConsoleSession console = withSteve()) {
            ModuleConsole.set(console, "tab", "groups._DEFAULT_", Map.of("tabprefix", "&7[Member] ", "tagprefix", "&c[M] "));
            // Joins the output printed right after the setting change with the output of the next
            // refresh, so the assertions pass whichever of the two prints the line.
            String shown = console.shown() + console.type("tick 20");
            assertTrue(shown.contains("[Steve tab] listed as: [Member] Steve"), shown);
            // The & colour codes from the config do not appear in the printed text, only "[M] ".
            assertTrue(shown.contains("[Steve nametags] Steve: [M] Steve"));
            // The nickname shows in the list at once, with the rank prefix still in front.
            String nick = console.type("perm Steve jettunified.nick", "as Steve /nick Captain");
            assertTrue(nick.contains("[Steve tab] listed as: [Member] Captain"), nick);
            // Writes the modules config directly instead of going through ModuleConsole, and the
            // change shows at the next refresh. With rank display off, both the prefix and the
            // nametag go.
            console.plugin().getConfigManager().getModulesConfig().set("rank-display.tab", false);
            String off = console.type("tick 20");
            assertTrue(off.contains("[Steve tab] listed as: Captain"), off);
            assertTrue(off.contains("[Steve nametags] (none)"));
        }
    }

    @Test
    void othersSeeTheNametagOnTheirOwnBoardsUntilTabIsOff() throws Exception {
        try (ConsoleSession console = withSteve()) {
            // Turns on team nametags in the teams module config. The nametags below come from the
            // team, not from a tab group prefix.
            ModuleConsole.set(console, "teams", "team.nametag.enabled", true);
            console.type("join Alex", "tick 10");
            String shown = console.type("as Steve /team create Red", "as Steve /team invite Alex", "as Alex /team accept", "tick 20");
            assertTrue(shown.contains("[Alex nametags] Alex: [Red] Alex, Steve: [Red] Steve"), shown);
            // Disabling tab removes the team nametags from Alex's board after one tick, even
            // though the team still exists.
            console.plugin().getModuleManager().disableModule("tab");
            assertTrue(console.type("tick").contains("[Alex nametags] (none)"));
        }
    }
}
