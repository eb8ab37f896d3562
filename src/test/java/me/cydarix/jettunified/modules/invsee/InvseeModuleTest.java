/*
 * Checks /invsee, which shows another player's inventory in a 54-slot view framed by glass panes,
 * with Alex's first hotbar slot at view slot 9 and view slot 30 standing for inventory slot 12.
 * While the target is online, edits reach their inventory within a tick or two. Clicks on the
 * panes are cancelled, and shift-clicks move items into the viewer's own inventory. While the
 * target is offline, the view shows the inventory saved at quit or at shutdown, and an edit made
 * there is applied when the target next joins.
 */
package me.cydarix.jettunified.modules.invsee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvseeModuleTest {
    @TempDir
    File serverFolder;

    /**
     * Steve is op so he can use /invsee, and Alex holds 2 diamonds in his first hotbar slot.
     */
    private ConsoleSession startWithSteveAndAlex() throws Exception {
        ConsoleSession console = new ConsoleSession(serverFolder);
        console.type("join Steve", "op Steve", "join Alex", "/give Alex diamond 2");
        return console;
    }

    @Test
    void liveGuiShowsTheHotbarAtNineAndMovingItToThirtyFillsInventorySlotTwelve() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            String opened = console.type("as Steve /invsee Alex");
            assertTrue(opened.contains("[Steve] opens Inventory of Alex (54 slots)"), opened);
            assertTrue(opened.contains("  9: DIAMOND x2"), opened);
            // The diamonds move from view slot 9 to view slot 30, and after two ticks Alex's
            // hotbar slot 0 is empty and inventory slot 12 holds them.
            console.type("click Steve 9", "click Steve 30", "tick 2");
            PlayerInventory alex = Bukkit.getPlayer("Alex").getInventory();
            assertNull(alex.getItem(0));
            assertEquals(Material.DIAMOND, alex.getItem(12).getType());
            assertNull(Bukkit.getPlayer("Steve").getItemOnCursor());
        }
    }

    @Test
    void decorationPaneClicksAreCancelledAndShiftClicksTakeItemsOut() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            // View slot 0 is a pane, so the click is cancelled and leaves the cursor empty and the
            // pane in place.
            console.type("as Steve /invsee Alex", "click Steve 0");
            Player steve = Bukkit.getPlayer("Steve");
            assertNull(steve.getItemOnCursor());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, steve.getOpenInventory().getTopInventory().getItem(0).getType());
            // A shift-click on view slot 9 moves Alex's diamonds into Steve's first slot.
            console.type("click Steve 9 shift", "tick");
            assertNull(Bukkit.getPlayer("Alex").getInventory().getItem(0));
            assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());
        }
    }

    @Test
    void offlineGuiShowsTheQuitSnapshotAndAnEditIsAppliedAtTheNextJoin() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            console.type("quit Alex");
            String opened = console.type("as Steve /invsee Alex");
            assertTrue(opened.contains("[Steve] Opened offline inventory of Alex."), opened);
            assertTrue(opened.contains("  9: DIAMOND x2"), opened);
            // The edit is made on the snapshot taken when Alex quit, and it is applied when he
            // joins again.
            console.type("click Steve 9", "click Steve 30", "close Steve", "join Alex");
            PlayerInventory alex = Bukkit.getPlayer("Alex").getInventory();
            assertNull(alex.getItem(0));
            assertEquals(Material.DIAMOND, alex.getItem(12).getType());
        }
    }

    @Test
    void anInventoryOnlineAtTheStopIsShownOfflineAfterTheRestartAndKeptWithTheEditAtTheNextJoin() throws Exception {
        // The session closes with Alex still online, so his inventory must be saved at the stop
        // for the next session to show it offline.
        startWithSteveAndAlex().close();
        try (ConsoleSession console = new ConsoleSession(serverFolder)) {
            console.type("join Steve", "/give Steve gold_ingot 3");
            String opened = console.type("as Steve /invsee Alex");
            assertTrue(opened.contains("  9: DIAMOND x2"), opened);
            // Click 81 takes Steve's gold from his first hotbar slot and click 10 places it at
            // Alex's hotbar slot 1, next to the diamonds at slot 0.
            console.type("click Steve 81", "click Steve 10", "close Steve", "join Alex");
            PlayerInventory alex = Bukkit.getPlayer("Alex").getInventory();
            assertEquals(Material.DIAMOND, alex.getItem(0).getType());
            assertEquals(Material.GOLD_INGOT, alex.getItem(1).getType());
        }
    }

    @Test
    void invseeRefusesUnknownNamesAndOneself() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex()) {
            assertTrue(console.type("as Steve /invsee Nobody").contains("[Steve] Player Nobody has never joined this server."));
            // Steve cannot open his own inventory through /invsee.
            assertTrue(console.type("as Steve /invsee Steve").contains("[Steve] You cannot inspect your own inventory."));
        }
    }
}
