/*
 * Checks /ecsee, which opens another player's ender chest in a 54-slot view. While the target is
 * online, the viewer's edits reach the target's chest on the next tick, and the target's own
 * changes appear in the view within twenty ticks. While the target is offline, the view edits
 * their saved chest. The view switches between the live chest and the saved chest as the target
 * quits and rejoins, and edits made in between are kept.
 */
package me.cydarix.jettunified.modules.ecsee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcseeModuleTest {
    @TempDir
    File serverFolder;

    /**
     * Both players are op, and each gets items to move: Steve 3 gold ingots and Alex 2 diamonds.
     */
    private ConsoleSession startWithSteveAndAlex() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex", "op Alex", "/give Steve gold_ingot 3", "/give Alex diamond 2");
        return console;
    }

    @Test
    void liveEditsReachTheTargetNextTickAndTheTargetsChangesShowWithinTwentyTicks() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            assertTrue(console.type("as Steve /ecsee Alex").contains("[Steve] opens Ender Chest of Alex (54 slots)"));
            // Click 81 takes Steve's gold from his first hotbar slot and click 40 drops it into
            // slot 40 of Alex's chest, and the tick carries the edit to Alex.
            console.type("click Steve 81", "click Steve 40", "tick");
            assertTrue(console.type("as Alex /echest").contains("  40: GOLD_INGOT x3"));
            // Alex moves his diamonds into slot 5 himself, and after 20 ticks Steve's open view
            // must show them.
            console.type("click Alex 81", "click Alex 5", "tick 20");
            assertEquals(Material.DIAMOND, Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory().getItem(5).getType());
        }
    }

    @Test
    void offlineEditsAreInTheTargetsChestWhenTheyJoinAgain() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("as Alex /echest", "click Alex 81", "click Alex 30", "quit Alex");
            String opened = console.type("as Steve /ecsee Alex");
            assertTrue(opened.contains("[Steve] Opened offline ender chest of Alex."), opened);
            assertTrue(opened.contains("  30: DIAMOND x2"), opened);
            // The tick and the close come before Alex rejoins, so the gold added to the saved
            // chest is already stored when he joins.
            console.type("click Steve 81", "click Steve 3", "tick", "close Steve", "join Alex");
            String chest = console.type("as Alex /echest");
            assertTrue(chest.contains("  3: GOLD_INGOT x3"), chest);
            assertTrue(chest.contains("  30: DIAMOND x2"), chest);
        }
    }

    @Test
    void aTargetLeavingAndComingBackMidSessionKeepsTheEditsMadeMeanwhile() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("as Steve /ecsee Alex");
            assertTrue(console.type("quit Alex").contains("[Steve] Alex left; edits now go to their saved ender chest."));
            // The edit made while Alex is away goes to his saved chest and must come back with him
            // when the view switches to his live chest.
            console.type("click Steve 81", "click Steve 7", "tick");
            String back = console.type("join Alex");
            assertTrue(back.contains("[Steve] Alex is back online; showing their live ender chest."), back);
            assertTrue(back.contains("  7: GOLD_INGOT x3"), back);
            assertTrue(console.type("as Alex /echest").contains("  7: GOLD_INGOT x3"));
        }
    }

    @Test
    void ecseeRefusesUnknownNamesAndOneselfAndShowsItsUsage() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            assertTrue(console.type("as Steve /ecsee Nobody").contains("[Steve] Player Nobody has never joined this server."));
            // Steve is refused even with his name typed in lower case.
            assertTrue(console.type("as Steve /ecsee steve").contains("[Steve] You cannot inspect your own ender chest."));
            assertTrue(console.type("as Steve /ecsee").contains("[Steve] Usage: /ecsee <player>"));
        }
    }
}
