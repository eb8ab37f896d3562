/*
 * Tests the warps module through a ConsoleSession. Each test starts from an admin warp "shop" set
 * by the op Steve at 10 64 10. Steve is then moved away, so later arrivals there are visible.
 * ModuleConsole.set changes the module's configuration during a session as key/value pairs, which
 * lets tests switch player warps on, cap them or turn them off.
 */
package me.cydarix.jettunified.modules.warps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.ModuleConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpsModuleTest {
    @TempDir
    File serverFolder;

    /** Steve (op) has set the admin warp shop at 10 64 10; Alex may use warps. */
    private ConsoleSession startWithShop() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        assertTrue(console.type("join Steve", "op Steve", "join Alex", "perm Alex jettunified.warp", "move Steve 10 64 10",
                "as Steve /setwarp shop", "move Steve 0 64 0").contains("[Steve] Warp shop set."));
        return console;
    }

    @Test
    void setWarpListDelete() throws Exception {
        try (ConsoleSession console = startWithShop()) {
            assertTrue(console.type("as Steve /warps").contains("[Steve]   - shop - public"));
            // The arrival is checked only after 61 ticks have run, so the teleport is not expected
            // immediately.
            String warp = console.type("as Alex /warp shop", "tick 61");
            assertTrue(warp.contains("[Alex] is now at world 10.0 64.0 10.0") && warp.contains("[Alex] Warped to shop."), warp);
            assertTrue(console.type("as Steve /delwarp shop").contains("[Steve] Warp shop deleted."));
            assertTrue(console.type("as Alex /warps").contains("[Alex] There are no warps yet."));
        }
    }

    @Test
    void playersNeedPlayerWarpsAndStayWithinTheirMax() throws Exception {
        try (ConsoleSession console = startWithShop()) {
            // Player warps are off by default, so Alex is refused before the config change.
            assertTrue(console.type("as Alex /setwarp mine").contains("[Alex] You don't have permission to do that."));
            ModuleConsole.set(console, "warps", "player-warps.enabled", true, "player-warps.max", 1);
            assertTrue(console.type("as Alex /setwarp mine").contains("[Alex] Warp mine set."));
            // With max 1, a second distinct warp is refused.
            assertTrue(console.type("as Alex /setwarp more").contains("[Alex] You can only have 1 warps."));
            String bob = console.type("join Bob", "perm Bob jettunified.warp", "as Bob /warps", "as Bob /warp mine");
            // Bob sees the public shop but not Alex's warp, and cannot warp to it by name.
            assertTrue(bob.contains("[Bob]   - shop - public") && !bob.contains("  - mine"), bob);
            assertTrue(bob.contains("[Bob] No warp named mine."), bob);
            // Players may not delete admin warps.
            assertTrue(console.type("as Alex /delwarp shop").contains("[Alex] You can only delete your own warps."));
            assertTrue(console.type("as Alex /delwarp mine").contains("[Alex] Warp mine deleted."));
        }
    }

    @Test
    void playersMayResetOnlyTheirOwnWarpsAndOpsAny() throws Exception {
        try (ConsoleSession console = startWithShop()) {
            ModuleConsole.set(console, "warps", "player-warps.enabled", true, "player-warps.max", 1);
            // Alex tries to overwrite the admin warp, then sets and re-sets "mine"; Bob, who was
            // given no permission, tries the same name; Steve, as op, overwrites it.
            String out = console.type("as Alex /setwarp shop", "as Alex /setwarp mine", "join Bob", "as Bob /setwarp mine",
                    "as Alex /setwarp mine", "as Steve /setwarp mine", "as Steve /warps");
            assertTrue(out.contains("[Alex] You don't have permission to do that.")
                    && out.contains("[Bob] You don't have permission to do that."), out);
            // Counts occurrences by splitting with limit -1, so "x A y A" gives 3 parts and 2
            // matches; Alex's second set of his own warp must succeed despite max 1.
            assertEquals(2, out.split("\\[Alex] Warp mine set.", -1).length - 1, out);
            assertTrue(out.contains("[Steve] Warp mine set.") && out.contains("[Steve]   - shop - public"), out);
        }
    }

    @Test
    void switchingPlayerWarpsOffDeletesThem() throws Exception {
        try (ConsoleSession console = startWithShop()) {
            ModuleConsole.set(console, "warps", "player-warps.enabled", true);
            console.type("as Alex /setwarp mine");
            // Turning player warps off must delete existing ones while admin warps stay.
            ModuleConsole.set(console, "warps", "player-warps.enabled", false);
            String list = console.type("as Steve /warps");
            assertTrue(list.contains("  - shop") && !list.contains("mine"), list);
        }
    }

    @Test
    void badNamesUsageUnknownWarpsAndTheCooldown() throws Exception {
        try (ConsoleSession console = startWithShop()) {
            // Bad name, missing argument, unknown warp to delete or use, and finally a valid warp
            // attempt.
            String out = console.type("as Steve /setwarp a.b", "as Steve /setwarp", "as Steve /delwarp nope",
                    "as Alex /warp", "as Alex /warp nope", "as Alex /warp shop");
            assertTrue(out.contains("[Steve] Warp names can't contain dots, colons or spaces.")
                    && out.contains("[Steve] Usage: /setwarp <name>") && out.contains("[Steve] No warp named nope."), out);
            assertTrue(out.contains("[Alex] Usage: /warp <name>, or /warps for the list.")
                    && out.contains("[Alex] No warp named nope.") && out.contains("[Alex] You must wait "), out);
            // The refused warp must not still teleport Alex later.
            assertFalse(console.type("tick 61").contains("is now at"));
        }
    }
}
