/*
 * Tests tab settings that a server admin would change: each test passes path and value pairs to
 * withSteve, which applies them through ModuleConsole.set after Steve has his first tab output.
 * The checks cover a permission-based header design, a disable-condition for list-name formatting,
 * the 84-letter limit on sidebar lines, the cleaning of objective values, the minimum refresh
 * interval, and the plain list name shown once tab is disabled or formatting is off. Shared title
 * handling comes from TabModuleTest.oneFrame.
 */
package me.cydarix.jettunified.modules.tab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Steve is shown tab from tick 10, then the settings are changed as an admin does (tab reloads). */
class TabRulesTest {
    @TempDir
    File serverFolder;

    /**
     * settings alternates config path and value, and is handed to ModuleConsole.set unchanged.
     * Applying it after the join means the test sees the module reload with Steve already online.
     */
    private ConsoleSession withSteve(Object... settings) throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "tick 10");
        ModuleConsole.set(console, "tab", settings);
        return console;
    }

    @Test
    void permissionConditionsPickTheHeaderAndTheDisableConditionDropsTheListFormat() throws Exception {
        try (ConsoleSession console = withSteve("groups._DEFAULT_.tabprefix", "&7[M] ",
                "header-footer.designs.staff", Map.of("header", "Staff", "display-condition", "permission:jettunified.tab.staff"),
                "tablist-name-formatting.disable-condition", "%world%!=world")) {
            // Granting the permission satisfies the staff design's display-condition, so it
            // replaces the default header at the next refresh.
            assertTrue(console.type("perm Steve jettunified.tab.staff", "tick 20").contains("[Steve tab] header: Staff | footer:"));
            // In world_nether, %world%!=world holds, so list formatting is disabled and the "[M] "
            // prefix drops from Steve's list name.
            assertTrue(console.type("move Steve 0 64 0 world_nether", "tick 20").contains("[Steve tab] listed as: Steve"));
        }
    }

    @Test
    void longSidebarLinesAreSplitOverPrefixAndSuffixUpTo84Letters() throws Exception {
        try (ConsoleSession console = withSteve("scoreboard.lines", List.of("a".repeat(60), "b".repeat(100)))) {
            String shown = TabModuleTest.oneFrame(console.type("tick 1"));
            // The 60-letter line shows whole, and the 100-letter line is cut to 84, losing 16. The
            // trailing "\n" proves that no further b's follow.
            assertTrue(shown.contains("[Steve sidebar] title: » JettUnified « | lines: " + "a".repeat(60) + " / " + "b".repeat(84) + "\n"), shown);
        }
    }

    @Test
    void objectiveValuesLoseTheirColourCodesAndTheRefreshIsAtLeastFiveTicks() throws Exception {
        // The value starts with a hex colour code in front of %health%, and the refresh interval
        // is asked to be 1 tick.
        try (ConsoleSession console = withSteve("belowname-objective.value", "&#123456%health%",
                "placeholder-refresh-intervals.default", 1)) {
            // The score prints as a bare 20: the &#123456 code does not reach the objective value.
            assertTrue(console.type("tick 5").contains("[Steve below name] Health: Steve 20"));
            // An interval of 1 would refresh within these 4 ticks. No Steve tab line appears, so
            // the interval used is longer.
            assertFalse(console.type("join Alex", "tick 4").contains("[Steve tab]"));
            // One more tick makes 5 since the last check, and the refresh arrives with Online
            // 2/20.
            assertTrue(TabModuleTest.oneFrame(console.type("tick 1")).contains("[Steve tab] header: » JettUnified « / Welcome, Steve | footer: Online: 2/20"));
        }
    }

    @Test
    void objectiveValuesKeepTheirDecimalPointButNoOtherDot() throws Exception {
        try (ConsoleSession console = withSteve("playerlist-objective.value", "%balance%",
                "belowname-objective.value", "Food. %food%")) {
            String shown = console.type("/eco give Steve 100", "tick 20");
            // The trailing "\n" shows that Steve's balance score reads exactly 100, after /eco
            // give added 100.
            assertTrue(shown.contains("[Steve tab scores] Steve 100\n"), shown);
            // The score begins with 20, so the "Food." text and its dot in front of %food% are not
            // part of it.
            assertTrue(shown.contains("[Steve below name] Health: Steve 20"), shown);
        }
    }

    @Test
    void withTabOffOrNotFormattingNamesTheListShowsThePlainName() throws Exception {
        try (ConsoleSession console = withSteve("groups._DEFAULT_.tabprefix", "&7[M] ")) {
            // The result is thrown away, so the assertions below judge only what shown() returns
            // after the disable.
            console.shown();
            console.plugin().getModuleManager().disableModule("tab");
            String off = console.shown();
            // With tab disabled, Steve's list name falls back to his plain name, and his header
            // and footer show as none.
            assertTrue(off.contains("[Steve tab] listed as: Steve") && off.contains("[Steve tab] (none)"), off);
            assertTrue(console.type("tick 1").contains("[Steve sidebar] (none)"));
            console.plugin().getModuleManager().enableModule("tab");
            // With tab enabled again but list-name formatting off, a new nickname appears without
            // the "[M] " group prefix.
            ModuleConsole.set(console, "tab", "tablist-name-formatting.enabled", false);
            assertTrue(console.type("perm Steve jettunified.nick", "as Steve /nick Captain").contains("[Steve tab] listed as: Captain"));
        }
    }
}
