/*
 * Drives the SMPCore manager menu and its sub-menus through console commands as an opped Steve,
 * with Alex as a second player. Each test checks both what a click prints and what it changes in
 * play: blocked potions, blocked items, item limits, cooldowns, quality-of-life toggles and the
 * configuration page. The slot constants name the main-menu buttons that open sub-menus. clickIn
 * opens /smpcore, picks a sub-menu, clicks one slot and closes it, returning the printed text.
 * Most tests then attempt the guarded action (drink, pick up or consume) and look for the refusal
 * line together with the absence of the normal action line.
 */
package me.cydarix.jettunified.modules.smpcore;

import static me.cydarix.jettunified.modules.smpcore.SmpCoreCommandsTest.writeSubModule;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.cydarix.jettunified.ConsoleSession;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmpCoreMenusTest {
    /**
     * These are main-menu slots that open sub-menus; the same numbers lead the entries of
     * slotBackAndTitle.
     */
    private static final int POTIONS = 20;
    private static final int BLOCK_ITEM = 24;
    private static final int COOLDOWNS = 30;
    private static final int QOL = 31;
    private static final int ITEM_LIMITS = 32;
    private static final int CONFIGURATION = 49;
    /** Steve's hotbar slot 0 below a 54-slot menu. */
    private static final String FIRST_HELD = "81";

    @TempDir
    File serverFolder;

    private ConsoleSession startWithSteveAndAlex(File folder) throws Exception {
        // Steve is made operator and Alex stays a plain player. The caller owns the returned
        // session and closes it.
        ConsoleSession console = new ConsoleSession(folder);
        console.type("join Steve", "op Steve", "join Alex");
        return console;
    }

    /** Steve opens a sub-menu from /smpcore and clicks a slot of it; what that printed. */
    private static String clickIn(ConsoleSession console, int subMenu, String slot) {
        // A tick follows each click before the next command. The menu is closed at the end so the
        // next call starts again from /smpcore.
        return console.type("as Steve /smpcore", "click Steve " + subMenu, "tick", "click Steve " + slot, "tick", "close Steve");
    }

    /** The plain text of the lore of a slot of Steve's open menu. */
    private static String lore(int slot) {
        // Every call is chained without null checks, so an empty slot or an item with no lore
        // throws. The list's toString gives one bracketed, comma-separated string for contains
        // checks.
        return Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList().toString();
    }

    @Test
    void theMainMenuOpensEachSubMenuAndItsBackArrowReturns() throws Exception {
        // Each entry holds the sub-menu's slot in the main menu, the slot of its back arrow and
        // the title it opens with. Splitting with limit 3 keeps the spaces in the title, for
        // example "22 22 Combat Settings - Page 1" gives 22, 22 and the full title.
        String[] slotBackAndTitle = {"20 49 Potion Limiter - Page 1/2", "21 22 Enchant Limits", "22 22 Combat Settings - Page 1",
            "23 49 World Rules - Page 1/2", "24 49 Block Item", "30 49 Cooldown Control", "31 49 Quality Of Life", "32 49 Item Limits",
            "49 49 Configuration"};
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            assertTrue(console.type("as Steve /smpcore").contains("[Steve] opens SMPCore Manager (54 slots)"));
            for (String subMenu : slotBackAndTitle) {
                String[] part = subMenu.split(" ", 3);
                String opened = console.type("click Steve " + part[0], "tick 2");
                // The " (" after the title pins it to the slot count that follows, so only the
                // exact title matches.
                assertTrue(opened.contains("[Steve] opens " + part[2] + " ("), opened);
                String back = console.type("click Steve " + part[1], "tick 2");
                // The back arrow must reopen the main menu, because the next loop pass clicks a
                // main-menu slot again.
                assertTrue(back.contains("[Steve] opens SMPCore Manager"), part[2] + ": " + back);
            }
        }
    }

    @Test
    void aPotionBlockedInItsMenuCannotBeDrunk() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            // Slot 10 of the potion menu is expected to be Speed I, and the click blocks it.
            assertTrue(clickIn(console, POTIONS, "10").contains("[Steve] ✖ Speed I is now blocked."));
            console.type("/minecraft:give Steve potion 1 swiftness");
            String drunk = console.type("consume Steve");
            // Both parts are needed. The refusal alone would pass even if the potion were still
            // drunk, which the "consumes" line would show.
            assertTrue(drunk.contains("[Steve] ✖ Speed I is blocked from use!") && !drunk.contains("consumes"), drunk);
        }
    }

    @Test
    void aQualityOfLifeToggleFlipsTheFeatureAndItsLore() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            // The feature manager is read directly, so the toggle's state is checked apart from
            // its lore text.
            var features = ((SMPCoreModule) console.plugin().getModuleManager().getModule("smpcore")).getFeatureManager();
            console.type("as Steve /smpcore", "click Steve " + QOL, "tick");
            assertTrue(lore(10).contains("Disabled"), lore(10));
            assertTrue(console.type("click Steve 10", "tick").contains("[Steve] ✔ Auto Smelt has been enabled."));
            assertTrue(features.isEnabled("qol.auto-smelt") && lore(10).contains("Enabled"), lore(10));
            assertTrue(console.type("click Steve 10", "tick").contains("[Steve] ✖ Auto Smelt has been disabled."));
            assertTrue(!features.isEnabled("qol.auto-smelt") && lore(10).contains("Disabled"), lore(10));
            // A third click turns auto smelt on again, so the Reset All shift-click on
            // configuration slot 11 has something to turn off.
            console.type("click Steve 10", "tick", "as Steve /smpcore", "click Steve " + CONFIGURATION, "tick");
            assertTrue(console.type("click Steve 11 shift", "tick").contains("turned off"));
            assertFalse(features.isEnabled("qol.auto-smelt"), "Reset All turns a QoL toggle off at once");
        }
    }

    @Test
    void anItemClickedInYourInventoryIsBlockedAndCannotBePickedUp() throws Exception {
        // Blocking a held item in the Block Item menu must stop Steve from picking up the same
        // material.
        assertAddedFromTheInventoryStopsAPickup(BLOCK_ITEM, "diamond", "✖ Diamond is now blocked.", "✖ This item is blocked on this server.");
    }

    @Test
    void anItemLimitAddedInTheMenuStopsAPickupPastIt() throws Exception {
        // A limit set from the held emerald is 1, and since Steve still holds that one, a second
        // pickup goes past it.
        assertAddedFromTheInventoryStopsAPickup(ITEM_LIMITS, "emerald", "✔ Limit of Emerald set to 1.", "✖ Item limit reached: Emerald (1).");
    }

    /** Steve clicks the material held in his inventory in the sub-menu; then he cannot pick up one Alex drops. */
    private void assertAddedFromTheInventoryStopsAPickup(int subMenu, String material, String added, String refused) throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            console.type("/give Steve " + material + " 1");
            // FIRST_HELD is raw slot 81: 54 menu slots plus 27 main-inventory slots put hotbar
            // slot 0 there, where /give placed the single item.
            assertTrue(clickIn(console, subMenu, FIRST_HELD).contains("[Steve] " + added));
            String pickup = console.type("/give Alex " + material + " 1", "drop Alex", "pickup Steve");
            // The refusal must appear and "picks up" must not, so the item stays on the ground.
            assertTrue(pickup.contains("[Steve] " + refused) && !pickup.contains("picks up"), pickup);
        }
    }

    @Test
    void anItemShiftClickedFromYourInventoryIntoTheMainMenuStaysWithYou() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            // Shift-clicking the held stack while the main menu is open must not move it into the
            // menu; the five diamonds are still in slot 0 after closing.
            console.type("/give Steve diamond 5", "as Steve /smpcore", "click Steve " + FIRST_HELD + " shift", "close Steve");
            assertTrue(console.type("show Steve").contains("0: DIAMOND x5"));
        }
    }

    @Test
    void whatIsPutInTheAddBypassMenuComesBackWholeOnClosingOrConfirming() throws Exception {
        // Opens the add-bypass menu: the enchant sub-menu at 21, then 13 and 51 inside it. Each
        // run ends on the menu whose center is slot 13.
        String[] addBypass = {"as Steve /smpcore", "click Steve 21", "tick", "click Steve 13", "tick", "click Steve 51", "tick"};
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            console.type("/give Steve diamond 64");
            console.type(addBypass);
            // One diamond put in the center, taken back, put in again; then the menu is closed
            console.type("click Steve 54", "click Steve 13", "click Steve 54", "click Steve 13", "click Steve 13", "close Steve");
            // All 64 diamonds back in slot 0 show that closing the menu returned the one left in
            // the center.
            assertTrue(console.type("show Steve").contains("0: DIAMOND x64"));
            console.type(addBypass);
            // The rest of the stack swapped into the center, then confirmed
            String added = console.type("click Steve 54", "click Steve 13", "click Steve 13", "click Steve 22", "tick");
            assertTrue(added.contains("[Steve] ✔ Item added to bypass list."), added);
            // Still 64 after confirming, so the stack placed to add the bypass entry came back to
            // Steve.
            assertTrue(console.type("show Steve").contains("0: DIAMOND x64"));
            console.type(addBypass);
            // A diamond in the center, then a gold ingot shift-clicked over it
            console.type("/give Steve gold_ingot 5", "click Steve 54", "click Steve 13", "click Steve 54", "click Steve 55",
                    "click Steve 13 shift", "close Steve");
            // The diamond displaced by the gold ingot comes back as well, so nothing is lost in
            // the shift-click over the center.
            assertTrue(console.type("show Steve").contains("0: DIAMOND x64"));
        }
    }

    @Test
    void theEnabledToggleTurnsBlockItemItemLimitsAndCooldownsOffAndOn() throws Exception {
        // Each rule is set up by commands and then the attempt is made; the done line appears only
        // when the attempt goes through.
        assertToggleSwitches(BLOCK_ITEM, "[Steve] picks up DIAMOND", new String[] {"/give Steve diamond 1", "as Steve /blockhanditem"},
                "/give Alex diamond 1", "drop Alex", "pickup Steve");
        assertToggleSwitches(ITEM_LIMITS, "[Steve] picks up EMERALD", new String[] {"/give Steve emerald 1", "as Steve /itemlimit 1"},
                "/give Alex emerald 1", "drop Alex", "pickup Steve");
        // The set-up ends with one consume after the beef is added to the cooldowns, so each later
        // attempt falls inside the cooldown while the rule is on.
        assertToggleSwitches(COOLDOWNS, "[Steve] consumes COOKED_BEEF", new String[] {"/give Steve cooked_beef 9", "as Steve /smpcore",
            "click Steve " + COOLDOWNS, "tick", "click Steve " + FIRST_HELD, "tick", "close Steve", "consume Steve"}, "consume Steve");
    }

    /** With the rule set up, the attempt is stopped; the toggle turns the rule off (it goes through), then on again. */
    private void assertToggleSwitches(int subMenu, String done, String[] setUp, String... attempt) throws Exception {
        // Three sessions run in one test, each in its own subfolder named after the sub-menu, so
        // no state carries from one rule to the next.
        try (ConsoleSession console = startWithSteveAndAlex(new File(serverFolder, "menu" + subMenu))) {
            console.type(setUp);
            assertFalse(console.type(attempt).contains(done), subMenu + " is on");
            // Slot 4 is the enabled toggle in each of these sub-menus, and its message ends in "
            // disabled." or " enabled.".
            assertTrue(clickIn(console, subMenu, "4").contains(" disabled."));
            assertTrue(console.type(attempt).contains(done), subMenu + " is off");
            assertTrue(clickIn(console, subMenu, "4").contains(" enabled."));
            assertFalse(console.type(attempt).contains(done), subMenu + " is on again");
        }
    }

    @Test
    void configurationReloadTakesInAFileEditedByHand() throws Exception {
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            // The file is written while the server runs, so only the reload button at
            // configuration slot 10 can bring the swiftness block in.
            writeSubModule(serverFolder, "potionlimiter", "disabled-potions:\n  SWIFTNESS: true\n");
            assertTrue(clickIn(console, CONFIGURATION, "10").contains("[Steve] ✔ SMPCore settings reloaded from the files."));
            console.type("/minecraft:give Steve potion 1 swiftness");
            assertTrue(console.type("consume Steve").contains("[Steve] ✖ Speed I is blocked from use!"));
        }
    }

    @Test
    void aResetTakesASecondClickOrAShiftClick() throws Exception {
        // Here the file is written before the session starts, so swiftness is blocked from the
        // start.
        writeSubModule(serverFolder, "potionlimiter", "disabled-potions:\n  SWIFTNESS: true\n");
        try (ConsoleSession console = startWithSteveAndAlex(serverFolder)) {
            console.type("/minecraft:give Steve potion 1 swiftness", "as Steve /smpcore", "click Steve " + CONFIGURATION, "tick");
            // The first click only arms the reset, changing the lore to ask for a second click,
            // and the potion stays blocked.
            assertFalse(console.type("click Steve 13", "tick").contains("turned off"));
            assertTrue(lore(13).contains("Click again to confirm."), lore(13));
            assertFalse(console.type("consume Steve").contains("consumes"), "not reset yet");
            assertTrue(console.type("click Steve 13", "tick").contains("[Steve] ✔ Potion Limiter settings were turned off."));
            assertTrue(console.type("consume Steve").contains("[Steve] consumes POTION"));
            // A shift-click resets World Rules at once, with no confirming click.
            assertTrue(console.type("click Steve 12 shift").contains("[Steve] ✔ World Rules settings were turned off."));
        }
    }
}
