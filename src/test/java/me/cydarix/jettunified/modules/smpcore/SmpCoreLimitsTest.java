/*
 * Exercises SMPCore's limiting sub-modules in a running test server. Each test writes its
 * sub-module's settings through start, reloads, then drives players with console lines (give,
 * consume, drop, pickup, place, use, attack, click, tick) or fires Bukkit events directly. Some of
 * those events are built around Proxy-made fakes. Results are checked both in the chat text and in
 * what remains in inventories, on the ground or in the event. ENCHANT_RULES is shared by the
 * enchantment tests, and the enchanted helper builds the over-levelled swords they feed in.
 */
package me.cydarix.jettunified.modules.smpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import me.cydarix.jettunified.ConsoleSession;
import me.cydarix.jettunified.modules.smpcore.listeners.EnchantLimiterListener;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.SplashPotion;
import org.bukkit.event.block.Action;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SMPCore's limits with their sub-modules on: potions, item limits, blocked items, cooldowns and enchantments. */
class SmpCoreLimitsTest {
    /**
     * Used both to enchant test items and as the key in expected maps, which are compared by
     * equality with enchantments read back from items.
     */
    private static final Enchantment SHARPNESS = new Enchantment(NamespacedKey.minecraft("sharpness"), 5);
    /**
     * Dotted keys become nested YAML sections when passed to YamlConfiguration.set: SILK_TOUCH is
     * blocked, SHARPNESS is capped at 3, and a single NETHERITE_SWORD is listed as a bypass item.
     * Map.of is immutable, so a test that adds a rule copies it first.
     */
    private static final Map<String, Object> ENCHANT_RULES = Map.of("SILK_TOUCH.blocked", true, "SHARPNESS.max-level", 3,
            "bypass-items", List.of(Map.of("type", "NETHERITE_SWORD", "amount", 1)));

    /**
     * A fresh server root per test.
     */
    @TempDir
    File serverFolder;

    /** Writes the settings into the sub-module's file, reloads SMPCore as the console, and Steve (an op) and Alex join. */
    private ConsoleSession start(String subModule, Map<String, Object> settings) throws Exception {
        // The server starts before the file is written, so the settings take effect only through
        // the reload below.
        ConsoleSession console = new ConsoleSession(serverFolder);
        File file = new File(serverFolder, "plugins/JettUnified/modules/smpcore/SmpCoreModules/" + subModule + ".yml");
        // Loading first keeps whatever the file already holds; only the given keys are
        // overwritten.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        settings.forEach(yaml::set);
        yaml.save(file);
        // The reload runs before anyone joins, so both players meet the new settings. Steve is
        // opped, which matters for the admin bypass test.
        console.type("/smpcore reload", "join Steve", "op Steve", "join Alex");
        return console;
    }

    private static PlayerInventory inventory(String player) {
        return Bukkit.getPlayer(player).getInventory();
    }

    /** An object of the interface whose methods answer by name, as the server's entities would for an event. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> kind, BiFunction<String, Object[], Object> answer) {
        // Every call on the proxy, including equals, hashCode and toString, goes to answer with
        // the method name and its arguments, which are null for a method without parameters. A
        // null answer for a method with a primitive return type makes the proxy throw
        // NullPointerException, so the answer function must cover any such method the code under
        // test calls.
        return (T) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind},
                (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    /** A sword with sharpness at the level and silk touch I. */
    private static ItemStack enchanted(Material sword, int sharpness) {
        ItemStack item = new ItemStack(sword);
        ItemMeta meta = item.getItemMeta();
        meta.addEnchant(SHARPNESS, sharpness, true);
        meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fires the interaction synchronously with Steve's main hand and returns the event, so the
     * caller can see whether a listener cancelled it.
     */
    private static PlayerInteractEvent rightClick(Action action) {
        PlayerInteractEvent click = new PlayerInteractEvent(Bukkit.getPlayer("Steve"), action, null, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(click);
        return click;
    }

    @Test
    void disabledPotionIsNeitherDrunkNorSplashedWhileOthersAreDrunk() throws Exception {
        try (ConsoleSession console = start("potionlimiter", Map.of("disabled-potions.STRENGTH", true))) {
            // An undisabled potion is drunk normally.
            assertTrue(console.type("/minecraft:give Steve potion 1 swiftness", "consume Steve").contains("[Steve] consumes POTION"));
            String refused = console.type("/minecraft:give Steve potion 1 strength", "consume Steve");
            assertTrue(refused.contains("[Steve] ✖ Strength I is blocked from use!"), refused);
            assertFalse(refused.contains("consumes"), refused);
            // The refused potion stays in Steve's hand with its strength type intact.
            PotionMeta kept = (PotionMeta) inventory("Steve").getItemInMainHand().getItemMeta();
            assertEquals(PotionType.STRENGTH, kept.getBasePotionType());

            List<String> told = new ArrayList<>();
            // Collects every message sent to the thrower as plain text; all other calls answer
            // null.
            Player thrower = fake(Player.class, (name, args) -> {
                if (name.equals("sendMessage")) {
                    told.add(Server.plain((Component) args[0]));
                }
                return null;
            });
            ItemStack splash = new ItemStack(Material.SPLASH_POTION);
            // The splash item reuses the kept strength meta.
            splash.setItemMeta(kept);
            // The fake entity answers only getItem and getShooter; everything else it is asked
            // returns null.
            PotionSplashEvent event = new PotionSplashEvent(fake(SplashPotion.class,
                    (name, args) -> name.equals("getItem") ? splash : name.equals("getShooter") ? thrower : null));
            Bukkit.getPluginManager().callEvent(event);
            assertTrue(event.isCancelled());
            // Exactly one message, the same one the drinker got.
            assertEquals(List.of("✖ Strength I is blocked from use!"), told);
        }
    }

    @Test
    void itemLimitRefusesBadAmountsAndTrimsTheHeldStack() throws Exception {
        try (ConsoleSession console = start("itemlimits", Map.of())) {
            // Four refusals in a row: no amount, an amount below 1, a non-number, and the console.
            String refused = console.type("/give Steve diamond 5", "as Steve /itemlimit", "as Steve /itemlimit 0",
                    "as Steve /itemlimit x", "/itemlimit 3");
            assertTrue(refused.contains("[Steve] Usage: /itemlimit <amount> (while holding the item)"), refused);
            assertTrue(refused.contains("[Steve] Amount must be between 1 and 9999."), refused);
            assertTrue(refused.contains("[Steve] Amount must be a positive whole number."), refused);
            assertTrue(refused.contains("[console] Console cannot use this command."), refused);
            // None of the refusals touched the held stack of 5.
            assertEquals(5, inventory("Steve").getItemInMainHand().getAmount());
            assertTrue(console.type("as Steve /itemlimit 3").contains("[Steve] ✔ Diamond limited to 3. Excess removed."));
            // The limit of 3 cuts the stack down from 5 to 3.
            assertEquals(3, inventory("Steve").getItemInMainHand().getAmount());
        }
    }

    @Test
    void pickupsStopAtTheItemLimitLeavingTheRestAndUnlimitedItemsAreTaken() throws Exception {
        try (ConsoleSession console = start("itemlimits", Map.of("limits.DIAMOND", 3))) {
            // The pickup that would take Steve past 3 diamonds shows the limit message and reports
            // no pickup.
            String partly = console.type("/give Steve diamond 3", "drop Steve", "/give Steve diamond 1", "pickup Steve");
            assertTrue(partly.contains("[Steve] ✖ Item limit reached: Diamond (3)."), partly);
            assertFalse(partly.contains("picks up"), partly);
            String other = console.type("pickup Steve", "/give Alex emerald 7", "drop Alex", "pickup Steve");
            // No line reports a diamond pickup, while emeralds, which have no limit, are all taken
            // (7 of 7).
            assertFalse(other.contains("picks up DIAMOND"), other);
            assertTrue(other.contains("[Steve] picks up EMERALD x7"), other);
            // Steve's hand ends exactly at the limit of 3.
            assertEquals(3, inventory("Steve").getItemInMainHand().getAmount());
            // A single diamond item is left on the ground, so the excess stays in the world as a
            // split stack instead of the whole pickup being refused, and no emerald entity
            // remains.
            assertEquals("[DIAMOND x1]", Bukkit.getPlayer("Steve").getWorld().getEntitiesByClass(Item.class).stream()
                    .map(Item::getItemStack).toList().toString());
        }
    }

    @Test
    void blockHandItemRefusesPickupAndPlacingUntilRemoved() throws Exception {
        try (ConsoleSession console = start("blockitem", Map.of())) {
            // Steve blocks diamonds, repeats the block, and sends a bad argument. Then Alex drops
            // his two diamonds, Steve tries to pick them up, and he tries to place his own.
            String blocked = console.type("/give Steve diamond 1", "/give Alex diamond 2", "as Steve /blockhanditem",
                    "as Steve /blockhanditem", "as Steve /blockhanditem x", "drop Alex", "pickup Steve", "place Steve 3 64 3");
            assertTrue(blocked.contains("[Steve] ✖ Diamond is now blocked."), blocked);
            assertTrue(blocked.contains("[Steve] Diamond is already blocked."), blocked);
            assertTrue(blocked.contains("[Steve] Usage: /blockhanditem [remove]"), blocked);
            assertTrue(blocked.contains("[Steve] ✖ This item is blocked on this server."), blocked);
            assertFalse(blocked.contains("picks up") || blocked.contains("places"), blocked);
            // Removing twice gives the allowed message and then the not-blocked message; Alex's
            // two diamonds are still on the ground and are now picked up.
            String allowed = console.type("as Steve /blockhanditem remove", "as Steve /blockhanditem remove", "pickup Steve");
            assertTrue(allowed.contains("[Steve] ✔ Diamond is now allowed."), allowed);
            assertTrue(allowed.contains("[Steve] Diamond is not blocked."), allowed);
            assertTrue(allowed.contains("[Steve] picks up DIAMOND x2"), allowed);
        }
    }

    @Test
    void certifiedItemOfABlockedTypeIsPickedUpAndOutlastsTheSweep() throws Exception {
        try (ConsoleSession console = start("blockitem", Map.of())) {
            // Steve certifies a diamond and drops it, gets a plain diamond into the freed first
            // slot, and blocks the type while holding that plain one.
            console.type("/give Steve diamond 1", "as Steve /certified addhelditem", "drop Steve", "/give Steve diamond 1",
                    "as Steve /blockhanditem");
            // The certified diamond is picked up despite the block, landing in slot 1 because slot
            // 0 is taken.
            assertTrue(console.type("pickup Steve").contains("[Steve] picks up DIAMOND x1"));
            // Within 40 ticks the periodic sweep removes the blocked diamond and tells Steve.
            assertTrue(console.type("tick 40").contains("[Steve] ✖ This item is blocked on this server."));
            assertNull(inventory("Steve").getItem(0));
            // Only the uncertified diamond in slot 0 was removed; the certified one in slot 1
            // remains.
            assertEquals(Material.DIAMOND, inventory("Steve").getItem(1).getType());
        }
    }

    @Test
    void foodRightClickAndMeleeWaitOutTheirCooldownInTicks() throws Exception {
        try (ConsoleSession console = start("cooldowncontrol", Map.of("cooldowns.COOKED_BEEF", 1, "cooldowns.IRON_SWORD", 1))) {
            // A cooldown of 1 blocks the second bite and is still running after 19 ticks.
            String eaten = console.type("/give Steve cooked_beef 2", "consume Steve", "consume Steve", "tick 19",
                    "consume Steve");
            // The -1 limit keeps trailing empty strings, so pieces minus one counts every
            // occurrence, including one at the very end.
            assertEquals(1, eaten.split("consumes COOKED_BEEF", -1).length - 1, eaten);
            assertTrue(rightClick(Action.RIGHT_CLICK_AIR).isCancelled());
            // During the beef cooldown a right click in the air is cancelled, but a click on a
            // block is not.
            assertFalse(rightClick(Action.RIGHT_CLICK_BLOCK).isCancelled());
            console.type("tick");
            // One more tick makes 20, and now the click and the bite both go through, so a
            // cooldown of 1 lasts 20 ticks.
            assertFalse(rightClick(Action.RIGHT_CLICK_AIR).isCancelled());
            assertTrue(console.type("consume Steve").contains("[Steve] consumes COOKED_BEEF"));

            String hits = console.type("/give Steve iron_sword", "attack Steve Alex", "attack Steve Alex", "tick 20",
                    "attack Steve Alex");
            // The second attack falls inside the sword cooldown, so after 20 ticks only the first
            // and third hits land.
            assertEquals(2, hits.split("is hit by Steve", -1).length - 1, hits);
        }
    }

    @Test
    void usedItemLosesBlockedEnchantmentsAndIsClampedToTheMaxLevel() throws Exception {
        try (ConsoleSession console = start("enchantlimiter", ENCHANT_RULES)) {
            inventory("Steve").setItemInMainHand(enchanted(Material.DIAMOND_SWORD, 5));
            // Using the sword is enough to adjust it: silk touch is stripped and sharpness drops
            // from 5 to 3.
            assertTrue(console.type("use Steve 0 63 0").contains("[Steve] ⚠ Enchantments on held item were adjusted."));
            assertEquals(Map.of(SHARPNESS, 3), inventory("Steve").getItemInMainHand().getEnchantments());

            ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
            EnchantmentStorageMeta stored = (EnchantmentStorageMeta) book.getItemMeta();
            stored.addStoredEnchant(Enchantment.SILK_TOUCH, 1, true);
            book.setItemMeta(stored);
            Bukkit.getPlayer("Steve").setItemOnCursor(book);
            // Steve opens a chest and clicks slot 54 while holding a silk-touch book on his
            // cursor.
            String applied = console.type("/setblock 1 64 1 chest", "use Steve 1 64 1", "click Steve 54");
            assertTrue(applied.contains("[Steve] ✖ Silk Touch is blocked and cannot be applied."), applied);
            // The book stays on the cursor, unchanged.
            assertEquals(book, Bukkit.getPlayer("Steve").getItemOnCursor());
        }
    }

    @Test
    void certifiedBypassAndExemptedEnchantmentsAreKept() throws Exception {
        try (ConsoleSession console = start("enchantlimiter", ENCHANT_RULES)) {
            inventory("Steve").setItemInMainHand(enchanted(Material.DIAMOND_SWORD, 5));
            // A certified item is left alone, keeping both enchantments at full level.
            assertFalse(console.type("as Steve /certified addhelditem", "use Steve 0 63 0").contains("adjusted"));
            assertEquals(2, inventory("Steve").getItemInMainHand().getEnchantments().size());
            inventory("Steve").setItemInMainHand(enchanted(Material.NETHERITE_SWORD, 5));
            // A netherite sword matches the bypass rule for one item of that type and is also left
            // alone.
            assertFalse(console.type("use Steve 0 63 0").contains("adjusted"));
            assertEquals(2, inventory("Steve").getItemInMainHand().getEnchantments().size());

            ItemStack granted = enchanted(Material.IRON_SWORD, 5);
            // Records that this item may carry sharpness 5.
            EnchantLimiterListener.recordExemption(granted, SHARPNESS, 5);
            inventory("Steve").setItemInMainHand(granted);
            console.type("use Steve 0 63 0");
            // The exempt sharpness 5 stays, while silk touch, which has no exemption, is still
            // stripped.
            assertEquals(Map.of(SHARPNESS, 5), inventory("Steve").getItemInMainHand().getEnchantments());
        }
    }

    @Test
    void enchantingTableDropsBlockedAndClampsOverLevelUnlessThePlayerBypasses() throws Exception {
        // A mutable copy, since ENCHANT_RULES is immutable.
        Map<String, Object> rules = new HashMap<>(ENCHANT_RULES);
        rules.put("admin-bypass.enabled", true);
        try (ConsoleSession console = start("enchantlimiter", rules)) {
            for (String player : List.of("Alex", "Steve")) {
                // A mutable map, because the listener edits the offered enchantments in place.
                Map<Enchantment, Integer> offered = new HashMap<>(Map.of(SHARPNESS, 5, Enchantment.SILK_TOUCH, 1));
                Bukkit.getPluginManager().callEvent(new EnchantItemEvent(Bukkit.getPlayer(player),
                        new ItemStack(Material.IRON_SWORD), offered));
                // Alex loses silk touch and gets sharpness 3; Steve, opped in start, keeps both
                // enchantments as offered under the admin bypass.
                assertEquals(player.equals("Alex") ? Map.of(SHARPNESS, 3)
                        : Map.of(SHARPNESS, 5, Enchantment.SILK_TOUCH, 1), offered);
            }
        }
    }
}
