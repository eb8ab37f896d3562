/*
 * Tests SMPCore's admin and player commands by typing lines into a ConsoleSession and searching
 * the text it returns, where each output line names its receiver in brackets, such as [console] or
 * [Steve]. Sub-module settings are changed by writing whole YAML files with writeSubModule: before
 * the session opens they are read at startup, and after it they take effect through /smpcore
 * reload. Players are driven with "as <name>", and rights are granted with "op" or "perm". One
 * test opens two sessions on the same folder to check what survives a restart.
 */
package me.cydarix.jettunified.modules.smpcore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import me.cydarix.jettunified.ConsoleSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmpCoreCommandsTest {
    /**
     * A fresh folder per test, used as the server root; opening a second session on it restarts
     * the same server with its saved files.
     */
    @TempDir
    File serverFolder;

    /** Writes SmpCoreModules/&lt;name&gt;.yml, before the start or by hand while the server runs. */
    static void writeSubModule(File serverFolder, String name, String yaml) throws Exception {
        // The path is relative to the server root. Parent folders are created because before the
        // first start they do not exist yet.
        Path file = serverFolder.toPath().resolve("plugins/JettUnified/modules/smpcore/SmpCoreModules/" + name + ".yml");
        Files.createDirectories(file.getParent());
        // writeString replaces the whole file, so any key not in the yaml text is gone rather than
        // kept.
        Files.writeString(file, yaml);
    }

    @Test
    void statusListsTheEightSubModules() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String status = console.type("/smpcore status");
            // The full status text is passed as the failure message so a mismatch shows what was
            // printed.
            assertTrue(status.startsWith("[console] SMPCore Status"), status);
            for (String part : new String[] {"Potion Limits", "Enchant Limits", "Combat Features", "World Rules",
                    "Quality Of Life", "Block Item", "Cooldown Control", "Item Limits"}) {
                // Each of the eight names must appear as "[console] <name>: ", that is, as the
                // start of a line followed by its state.
                assertTrue(status.contains("[console] " + part + ": "), status);
            }
        }
    }

    /** Regression: a sub-module without an enabled key was Enabled whenever any sub-module's feature was on. */
    @Test
    void statusCountsOnlyTheSubModulesOwnFeatures() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // With the default files Combat Features starts out Disabled.
            assertTrue(console.type("/smpcore status").contains("[console] Combat Features: Disabled"));
            // The file is replaced by a single feature key and no enabled key, so Combat's state
            // after reload must come from that feature alone.
            writeSubModule(serverFolder, "combat", "block-commands: true\n");
            console.type("/smpcore reload");
            assertTrue(console.type("/smpcore status").contains("[console] Combat Features: Enabled"));
        }
    }

    @Test
    void reloadTakesInAFileEditedByHand() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // The file sets enabled to false along with an empty blocked list, and is written
            // while the server runs.
            writeSubModule(serverFolder, "blockitem", "enabled: false\nblocked-items: []\n");
            // The reload answers with its own confirmation line.
            assertTrue(console.type("/smpcore reload").contains("[console] SMPCore reloaded."));
            assertTrue(console.type("/smpcore status").contains("[console] Block Item: Disabled"));
        }
    }

    @Test
    void helpListsTheCommandsAndAnUnknownSubcommandAnswersWithIt() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String help = console.type("/smpcore help");
            assertTrue(help.startsWith("[console] SMPCore Commands"), help);
            assertTrue(help.contains("[console] /smpcore enchantlimiter Enchant Limiter sub-commands"), help);
            String unknown = console.type("/smpcore frobnicate");
            // The unknown-subcommand answer must start with the error and end with the same text
            // /smpcore help printed, so the help output has to be identical both times.
            assertTrue(unknown.startsWith("[console] Unknown subcommand.") && unknown.endsWith(help), unknown);
        }
    }

    @Test
    void announceSendsTheEnchantmentRulesToEveryone() throws Exception {
        // Written before the session opens, so the server reads these rules at startup without any
        // reload. SHARPNESS is blocked outright, and UNBREAKING is capped at level 2.
        writeSubModule(serverFolder, "enchantlimiter", "enabled: true\nSHARPNESS:\n  blocked: true\nUNBREAKING:\n  max-level: 2\n");
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // type accepts several lines and returns their combined output, here Alex joining and
            // then the announcement.
            String sent = console.type("join Alex", "/smpcore enchantlimiter announce");
            assertTrue(sent.contains("[Alex]  Blocked Enchantments:") && sent.contains("[Alex]    * Sharpness"), sent);
            // The max level 2 from the file is shown as "II".
            assertTrue(sent.contains("[Alex]    * Unbreaking -> Max Level II"), sent);
            // Every online player, here only Alex, gets the rules, and the console gets a
            // confirmation.
            assertTrue(sent.contains("[console] Enchantment rules announced to all players."), sent);
        }
    }

    @Test
    void announceIsForItsPermissionAndNeedsTheLimiterOnAndARule() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Alex gets only jettunified.smpcore, which is not enough for announce.
            console.type("join Alex", "perm Alex jettunified.smpcore");
            assertTrue(console.type("as Alex /smpcore enchantlimiter announce").contains("[Alex] You don't have permission to do that."));
            // The console is allowed, but with the default files there is no rule to announce.
            assertTrue(console.type("/smpcore enchantlimiter announce").contains("[console] No enchantments are blocked or limited."));
            // Without a sub-command the enchantlimiter command answers with its usage line.
            assertTrue(console.type("/smpcore enchantlimiter").contains("[console] Usage: /smpcore enchantlimiter <announce|help>"));
            // Turns the limiter off while keeping a rule.
            writeSubModule(serverFolder, "enchantlimiter", "enabled: false\nSHARPNESS:\n  blocked: true\n");
            console.type("/smpcore reload");
            // With a rule present, the answer is now that the limiter is off.
            assertTrue(console.type("/smpcore enchantlimiter announce").contains("[console] Enchant Limiter is not enabled."));
        }
    }

    @Test
    void theConsoleIsRefusedWhereAPlayerIsNeeded() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Bare /smpcore refuses the console with a different wording than the three commands
            // below.
            assertTrue(console.type("/smpcore").contains("[console] Only players can use this command."));
            for (String command : new String[] {"/certified list", "/blockhanditem", "/itemlimit 5"}) {
                assertTrue(console.type(command).contains("[console] Console cannot use this command."), command);
            }
        }
    }

    @Test
    void certifiedAddsRemovesAndListsTheHeldItem() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Steve is opped so he may run /certified, and holds one diamond sword.
            console.type("join Steve", "op Steve", "/give Steve diamond_sword 1");
            assertTrue(console.type("as Steve /certified addhelditem").contains("[Steve] Certified item added successfully."));
            String list = console.type("as Steve /certified list");
            // The list opens a 54-slot inventory view, and the sword shows at slot 10.
            assertTrue(list.contains("[Steve] opens Certified Items (54 slots)") && list.contains("10: DIAMOND_SWORD x1"), list);
            assertTrue(console.type("as Steve /certified removehelditem").contains("[Steve] Certification removed."));
            // After removal the sword no longer appears in the list.
            assertFalse(console.type("as Steve /certified list").contains("DIAMOND_SWORD"));
        }
    }

    @Test
    void aCertifiedItemOfABlockedTypeIsStillKeptAfterARestart() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Steve certifies his two TNT and then blocks the TNT type; closing the session stops
            // the server and saves its state.
            console.type("join Steve", "op Steve", "/give Steve tnt 2", "as Steve /certified addhelditem", "as Steve /blockhanditem");
        }
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // The second session reuses the folder. After 41 ticks, past the 40-tick sweep that
            // SmpCoreLimitsTest shows removing blocked items, Steve still has the TNT in slot 0,
            // so certification and the block rule were both kept, and the certification wins.
            assertTrue(console.type("join Steve", "tick 41", "show Steve").contains("0: TNT x2"));
        }
    }

    /** Steve types each command (even places) and is answered with the line after it. */
    private static void assertSteveIsAnswered(ConsoleSession console, String... commandsAndAnswers) {
        // Arguments come in pairs; an odd count makes the last i + 1 run past the array and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < commandsAndAnswers.length; i += 2) {
            String out = console.type("as Steve " + commandsAndAnswers[i]);
            // The failure message names the command and its output, so the failing pair can be
            // found.
            assertTrue(out.contains("[Steve] " + commandsAndAnswers[i + 1]), commandsAndAnswers[i] + ": " + out);
        }
    }

    @Test
    void withAnEmptyHandTheCommandsSaySoAndItemLimitWantsAnAmountInRange() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "op Steve");
            // Steve's hand is empty throughout; /itemlimit with no amount gives its usage, and
            // with 0 it gives the range error rather than a hand error.
            assertSteveIsAnswered(console,
                    "/certified addhelditem", "You must hold an item to certify.",
                    "/certified removehelditem", "You must hold an item to remove certification.",
                    "/blockhanditem", "You must hold an item to block its type.",
                    "/blockhanditem remove", "You must hold an item to unblock its type.",
                    "/itemlimit", "Usage: /itemlimit <amount> (while holding the item)",
                    "/itemlimit 0", "Amount must be between 1 and 9999.");
        }
    }

    @Test
    void certifiedRefusesToUncertifyAPlainItemOrCertifyOneTwice() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "op Steve", "/give Steve diamond_sword 1");
            // A plain sword cannot be uncertified.
            assertSteveIsAnswered(console, "/certified removehelditem", "This item is not certified.");
            console.type("as Steve /certified addhelditem");
            // A second certification of the same sword is refused.
            assertSteveIsAnswered(console, "/certified addhelditem", "This item is already certified.");
        }
    }
}
