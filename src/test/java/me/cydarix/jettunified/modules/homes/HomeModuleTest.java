/*
 * Checks the home commands: setting, listing, deleting and teleporting to homes. Teleporting has a
 * warm-up shown as an action-bar countdown, which moving to another block cancels, and a cooldown
 * that blocks the next /home. Players without the unlimited permission may have at most three
 * homes, and home names may not contain dots, colons or spaces. Each test sends typed lines to a
 * console session and asserts on what they print.
 */
package me.cydarix.jettunified.modules.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeModuleTest {
    @TempDir
    File serverFolder;

    @Test
    void setHomeGoHomeListAndDelete() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            // The home is saved at Steve's position, 7 64 7, which the teleport later reports as
            // 7.0 64.0 7.0.
            assertTrue(console.type("move Steve 7 64 7", "as Steve /sethome base").contains("[Steve] Home base set."));
            // After 60 ticks the countdown has started but Steve has not moved yet.
            String home = console.type("move Steve 20 64 20", "as Steve /home base", "tick 60");
            assertTrue(home.contains("[Steve action bar] Teleporting in 3...") && !home.contains("is now at"), home);
            // The teleport happens only on the 61st tick after /home.
            home = console.type("tick");
            assertTrue(home.contains("[Steve] is now at world 7.0 64.0 7.0")
                    && home.contains("[Steve] Teleported to home base."), home);
            String list = console.type("as Steve /homes");
            assertTrue(list.contains("[Steve] Your homes:") && list.contains("[Steve]   - base"), list);
            assertTrue(console.type("as Steve /delhome base").contains("[Steve] Home base deleted."));
            assertTrue(console.type("as Steve /homes").contains("[Steve] You have no homes. Use /sethome to set one."));
        }
    }

    @Test
    void movingToAnotherBlockCancelsAndTheCooldownHoldsTheNextHome() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            console.type("as Steve /sethome", "move Steve 20 64 20", "as Steve /home home", "tick");
            // 20.9 and 20.2 are still inside block 20, 20, so this movement must not cancel the
            // warm-up.
            assertFalse(console.type("move Steve 20.9 64 20.2").contains("cancelled"));
            // Moving to x 22 changes the block, and the 80 ticks are longer than the warm-up,
            // which shows the teleport was really dropped.
            String moved = console.type("move Steve 22 64 20", "tick 80");
            assertTrue(moved.contains("[Steve] Teleport cancelled because you moved.") && !moved.contains("is now at"), moved);
            assertTrue(console.type("as Steve /home home").contains("[Steve] You must wait "));
        }
    }

    @Test
    void theHomeLimitHoldsUnlessUnlimited() throws Exception {
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            // Alex has only the sethome permission, so he gets the limit of three homes, and a, b
            // and c fill it.
            console.type("join Alex", "perm Alex jettunified.sethome", "as Alex /sethome a", "as Alex /sethome b",
                    "as Alex /sethome c");
            assertTrue(console.type("as Alex /sethome d").contains("[Alex] You can only have 3 homes."));
            assertTrue(console.type("as Alex /sethome a").contains("[Alex] You already have a home named a."));
            console.type("perm Alex jettunified.homes.unlimited");
            assertTrue(console.type("as Alex /sethome d").contains("[Alex] Home d set."));
        }
    }

    @Test
    void unknownAndInvalidNamesAnswerWithTheirMessages() throws Exception {
        try (ConsoleSession console = ModuleConsole.withSteve(serverFolder)) {
            String out = console.type("as Steve /home nowhere", "as Steve /delhome nowhere", "as Steve /home",
                    "as Steve /sethome a.b", "as Steve /sethome a:b", "as Steve /homes");
            assertTrue(out.contains("[Steve] No home named nowhere.") && out.contains("[Steve] Usage: /home <name>"), out);
            // Splitting with limit -1 keeps the text after the last match, so 3 pieces means the
            // message appeared exactly twice, once for a.b and once for a:b.
            assertEquals(3, out.split("Home names can't contain dots, colons or spaces.", -1).length, out);
            assertTrue(out.contains("[Steve] You have no homes."), out);
        }
    }
}
