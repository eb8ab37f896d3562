/*
 * Drives the plugin's module menu through a console session: a player opens /jettunified, clicks
 * item slots and ticks the server, and the tests read the printed replies. They check that
 * switching a module or sub-module off removes its commands and switching it on brings them back.
 * Each test starts its own server on a fresh temporary folder, and try-with-resources stops it.
 */
package me.cydarix.jettunified.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cydarix.jettunified.ConsoleSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleManagerGUITest {
    @TempDir
    File serverFolder;

    /** The slot a module's item stands at in the printed module list. */
    private static int slotOf(String list, String module) {
        // Matches a printed item line such as 12: STONE x1 "Economy"; group 1 is the slot before
        // the colon. The module name goes into the pattern as it is, so it must hold no regex
        // characters.
        Matcher item = Pattern.compile("(\\d+): \\w+ x1 \"" + module + "\"").matcher(list);
        // Failing here prints the whole list, so a renamed or missing item shows what was there
        // instead.
        assertTrue(item.find(), list);
        return Integer.parseInt(item.group(1));
    }

    @Test
    void aModulePageDisablesAndEnablesTheModuleWithItsCommands() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String list = console.type("join Steve", "op Steve", "as Steve /jettunified");
            assertTrue(list.contains("[Steve] opens JettUnified Modules"), list);
            // Opens the Economy page. On that page slot 12 is the switch, so the two clicks that
            // follow turn the module off and then on again.
            console.type("click Steve " + slotOf(list, "Economy"), "tick");
            assertTrue(console.type("click Steve 12", "tick").contains("Module Economy disabled."));
            // While the module is off, its /bal command is unknown; once it is back, /bal answers
            // again with a zero balance.
            assertTrue(console.type("as Steve /bal").contains("[Steve] Unknown command."));
            assertTrue(console.type("click Steve 12", "tick").contains("Module Economy enabled."));
            assertTrue(console.type("as Steve /bal").contains("[Steve] Balance: $0.00"));
        }
    }

    @Test
    void aSubModuleSwitchSurvivesSmpCoreBeingSwitchedOffAndOn() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            String list = console.type("join Steve", "op Steve", "as Steve /jettunified");
            // On the SMPCore page slot 17 holds the Item Limits switch and slot 4 the switch for
            // SMPCore as a whole.
            console.type("click Steve " + slotOf(list, "SMPCore"), "tick");
            assertTrue(console.type("click Steve 17", "tick").contains("Item Limits disabled."));
            assertTrue(console.type("click Steve 4", "tick").contains("SMPCore disabled."));
            String on = console.type("click Steve 4", "tick");
            // After SMPCore is switched off and on again, Item Limits is still shown as gray
            // glass, so its own off state was kept.
            assertTrue(on.contains("SMPCore enabled.") && on.contains("17: GRAY_STAINED_GLASS x1 \"Item Limits\""), on);
            assertFalse(console.type("as Steve /itemlimit 5").contains("Unknown command."), "SMPCore's commands are back");
        }
    }

    @Test
    void reloadAppliesModulesYmlAndTheCommandIsForAdmins() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            File modules = new File(serverFolder, "plugins/JettUnified/modules.yml");
            // Edits modules.yml on disk. This works only if the file holds the exact text
            // "economy: true"; otherwise nothing changes and the next asserts fail.
            Files.writeString(modules.toPath(), Files.readString(modules.toPath()).replace("economy: true", "economy: false"));
            assertTrue(console.type("/jettunified reload").contains("[console] JettUnified reloaded modules.yml."));
            assertTrue(console.type("/bal Steve").contains("[console] Unknown command."));
            // The console gets the usage line instead of a menu, and Alex, who joined without op,
            // gets no menu either.
            assertTrue(console.type("/jettunified").contains("[console] Usage: /jettunified reload"));
            assertFalse(console.type("join Alex", "as Alex /jettunified").contains("opens"));
        }
    }
}
