/*
 * Exercises the combat tag, the world rules and the enchant limiter through a console session.
 * Each session comes from start in SmpCoreConsoleTest, given a sub-module name and option key,
 * value pairs. Most tests act as Steve, Alex or Bob and read the printed text, checking that the
 * expected message appears and that the normal outcome does not. Others fire Bukkit events by hand
 * and read their cancelled state, or read items and stored YAML directly. set changes a rule in
 * the middle of a test, and file gives a sub-module's stored file.
 */
package me.cydarix.jettunified.modules.smpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.cydarix.jettunified.ConsoleSession;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Combat, world rules and the enchant limiter switched on. */
class SmpCoreRulesTest extends SmpCoreConsoleTest {
    /**
     * Key of the nether rule, used by three tests that switch it on, and in one test off again
     * through set.
     */
    private static final String NETHER = "world-rules.disable-nether-portal";

    @Test
    void anAttackTagsBothAndBlocksTheirTeleports() throws Exception {
        try (ConsoleSession console = start("combat", "block-commands", true)) {
            String hit = console.type("attack Steve Alex", "tick");
            // With no combat-timer passed, both the attacker and the one hit show 20 seconds left
            // on their action bars.
            assertTrue(hit.contains("[Steve action bar] ✖ ✖ Combat expires in: 20s ✖")
                    && hit.contains("[Alex action bar] ✖ ✖ Combat expires in: 20s ✖"), hit);
            String out = console.type("as Alex /spawn", "as Steve /ec");
            // The absence of "opens" proves /ec did not open an inventory despite the message.
            assertTrue(out.contains("[Alex] ✖ You cannot use /spawn while in combat!")
                    && out.contains("[Steve] ✖ You cannot use /ec while in combat!") && !out.contains("opens"), out);
        }
    }

    @Test
    void aHitThatTheNoPvpRuleCancelsTagsNoOne() throws Exception {
        try (ConsoleSession console = start("combat", "block-commands", true)) {
            set(console, "worldrules", "world-rules.disable-pvp", true);
            String out = console.type("attack Steve Alex", "tick", "as Alex /spawn");
            assertTrue(out.contains("[Steve] PvP is currently disabled.") && !out.contains("Combat expires")
                    && !out.contains("in combat"), out);
        }
    }

    @Test
    void namespacedAndTwoWordCommandsAreBlockedWhenTagged() throws Exception {
        try (ConsoleSession console = start("combat", "block-commands", true)) {
            // Bob joins untagged, and his /home must not be refused, so the block covers only
            // tagged players.
            String out = console.type("join Bob", "attack Steve Alex", "as Steve /essentials:home a", "as Steve /team tp",
                    "as Steve /team list", "as Bob /home");
            assertTrue(out.contains("[Steve] ✖ You cannot use /essentials:home while in combat!"), out);
            // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
            // the refusals: exactly one of the two /team commands is blocked.
            assertEquals(1, out.split("use /team while", -1).length - 1, out);
            assertFalse(out.contains("[Bob] ✖"), out);
        }
    }

    /** Regression: the riptide snap-back was a plugin teleport, which block-teleport cancelled. */
    @Test
    void aTaggedRiptideIsPulledBackWhileTeleportsAreBlocked() throws Exception {
        try (ConsoleSession console = start("combat", "disable-riptide", true, "block-teleport", true)) {
            console.type("attack Steve Alex");
            // The riptide event is fired by hand after the attack. The tick lets the pull-back
            // run, which must move Steve without the teleport block's refusal.
            Bukkit.getPluginManager().callEvent(new PlayerRiptideEvent(Bukkit.getPlayer("Steve")));
            String out = console.type("tick");
            assertTrue(out.contains("[Steve] is now at") && !out.contains("You cannot teleport"), out);
        }
    }

    /** The tag runs on the wall clock, not on ticks. */
    @Test
    void theTagEndsAfterCombatTimerSeconds() throws Exception {
        try (ConsoleSession console = start("combat", "block-commands", true, "combat-timer", 1)) {
            assertTrue(console.type("attack Steve Alex", "tick").contains("Combat expires in: 1s"));
            // 1100 ms passes the one-second timer with 100 ms to spare. The 20 ticks after it let
            // the expiry show before /spawn is tried.
            Thread.sleep(1100);
            String after = console.type("tick 20", "as Steve /spawn");
            assertFalse(after.contains("action bar") || after.contains("in combat"), after);
        }
    }

    @Test
    void leavingWhileTaggedDropsTheItemsAndKills() throws Exception {
        try (ConsoleSession console = start("combat", "combat-logging", true)) {
            // Alex carries three diamonds so the drop on quitting can be checked.
            String quit = console.type("/give Alex diamond 3", "attack Steve Alex", "quit Alex");
            assertTrue(quit.contains("[Steve] ✖ Alex combat logged and was slain by Steve!")
                    && quit.contains("[Steve] ✔ You eliminated Alex for combat logging!"), quit);
            // The first Item entity in the world must be Alex's stack of three diamonds.
            assertEquals("DIAMOND x3", Bukkit.getWorld("world").getEntitiesByClass(Item.class).iterator().next()
                    .getItemStack().toString());
            String rejoin = console.type("join Alex", "tick 5");
            assertTrue(rejoin.contains("[Alex] ✖ You died for combat logging! Killed by: Steve"), rejoin);
            Player alex = Bukkit.getPlayer("Alex");
            // On rejoining, Alex has full health of 20 and an empty first slot, so both the kill
            // and the drop took effect.
            assertEquals(List.of(20.0, true), List.of(alex.getHealth(), alex.getInventory().getItem(0) == null));
        }
    }

    /** Regression: the listener compared getSlot(), 38 for the chestplate, with the raw slot 6. */
    @Test
    void anElytraClickedOnWhileTaggedIsRefused() throws Exception {
        try (ConsoleSession console = start("combat", "disable-elytra", true)) {
            console.type("join Bob", "attack Steve Alex");
            // Both players hold an elytra on the cursor and click raw slot 6, the chestplate slot.
            // Only tagged Steve is refused, while untagged Bob equips it.
            List.of("Steve", "Bob").forEach(name -> Bukkit.getPlayer(name).setItemOnCursor(new ItemStack(Material.ELYTRA)));
            String out = console.type("click Steve 6", "click Bob 6");
            assertTrue(out.contains("[Steve] ✖ You cannot equip elytra while in combat!"), out);
            assertNull(Bukkit.getPlayer("Steve").getInventory().getChestplate());
            assertEquals(Material.ELYTRA, Bukkit.getPlayer("Bob").getInventory().getChestplate().getType());
        }
    }

    private static Location nether() {
        // The center of block 0, 0 at height 64 in the nether world, used as a teleport target.
        return new Location(Bukkit.getWorld("world_nether"), 0.5, 64, 0.5);
    }

    @Test
    void theNetherRuleCancelsNetherTripsAndLitPortals() throws Exception {
        try (ConsoleSession console = start("worldrules", NETHER, true)) {
            PlayerPortalEvent nether = new PlayerPortalEvent(Bukkit.getPlayer("Steve"), TeleportCause.NETHER_PORTAL);
            PlayerPortalEvent end = new PlayerPortalEvent(Bukkit.getPlayer("Steve"), TeleportCause.END_PORTAL);
            PortalCreateEvent lit = new PortalCreateEvent(PortalCreateEvent.CreateReason.FIRE);
            List.of(nether, end, lit).forEach(Bukkit.getPluginManager()::callEvent);
            // The end portal trip is the control: only the nether trip and the fire-lit portal are
            // cancelled.
            assertEquals(List.of(true, false, true), List.of(nether.isCancelled(), end.isCancelled(), lit.isCancelled()));
        }
    }

    @Test
    void theEnderChestRuleKeepsItShutQuietlyWithoutFeedback() throws Exception {
        try (ConsoleSession console = start("worldrules", "world-rules.disable-ender-chest", true)) {
            // /setblock places the ender chest that "use" then interacts with at the same
            // coordinates.
            String used = console.type("/setblock 5 64 5 ender_chest", "use Steve 5 64 5", "tick");
            assertTrue(used.contains("[Steve] Ender Chest usage is currently disabled.") && !used.contains("opens"), used);
            set(console, "worldrules", "show-feedback", false);
            // With show-feedback off, the chest stays shut and no line at all is addressed to
            // Steve.
            assertFalse(console.type("use Steve 5 64 5").contains("[Steve]"));
        }
    }

    @Test
    void theGuardRefusesTheNetherWhileTheRuleIsOn() throws Exception {
        try (ConsoleSession console = start("worldrules", NETHER, true)) {
            Player steve = Bukkit.getPlayer("Steve");
            // checkTeleport refuses a nether target and messages Steve, while his current location
            // is still allowed.
            assertFalse(WorldRulesGuard.checkTeleport(console.plugin(), steve, nether()));
            assertTrue(console.shown().contains("[Steve] Nether is currently disabled. You cannot teleport there."));
            assertTrue(WorldRulesGuard.isTeleportAllowed(console.plugin(), steve.getLocation()));
            set(console, "worldrules", NETHER, false);
            // Once the rule is off, the same nether target passes.
            assertTrue(WorldRulesGuard.checkTeleport(console.plugin(), steve, nether()));
        }
    }

    private static ItemStack helmet(int protection) {
        // The true flag lets addEnchant ignore the enchantment's level restriction, so any
        // requested level is set.
        ItemStack helmet = new ItemStack(Material.DIAMOND_HELMET);
        ItemMeta meta = helmet.getItemMeta();
        meta.addEnchant(Enchantment.PROTECTION, protection, true);
        helmet.setItemMeta(meta);
        return helmet;
    }

    /** Regression: armour (raw 5-8) and the off hand (45) were read from the crafting grid. */
    @Test
    void overLimitArmourAndOffHandAreClampedNextTick() throws Exception {
        try (ConsoleSession console = start("enchantlimiter", "PROTECTION.max-level", 2)) {
            Player steve = Bukkit.getPlayer("Steve");
            steve.setItemOnCursor(helmet(4));
            // Raw slot 5 is the helmet slot and 45 the off hand; both items carry Protection above
            // the limit of 2, at levels 4 and 3.
            console.type("click Steve 5");
            steve.setItemOnCursor(helmet(3));
            String out = console.type("click Steve 45", "tick");
            assertTrue(out.contains("[Steve] ⚠ Enchantments on armor were adjusted.")
                    && out.contains("[Steve] ⚠ Enchantments on offhand item were adjusted."), out);
            // Both items are clamped down to the limit of 2.
            assertEquals(2, steve.getInventory().getHelmet().getEnchantmentLevel(Enchantment.PROTECTION));
            assertEquals(2, steve.getInventory().getItemInOffHand().getEnchantmentLevel(Enchantment.PROTECTION));
        }
    }

    /** Regression: the certified item's display name was stored as a component dump. */
    @Test
    void certifyingStoresThePlainName() throws Exception {
        try (ConsoleSession console = start("enchantlimiter")) {
            console.type("op Steve", "/give Steve diamond_sword");
            ItemStack sword = Bukkit.getPlayer("Steve").getInventory().getItem(0);
            ItemMeta meta = sword.getItemMeta();
            // The name is gold "Excal" followed by "ibur", and the stored display name must be the
            // joined plain text, "Excalibur".
            meta.displayName(Component.text("Excal", NamedTextColor.GOLD).append(Component.text("ibur")));
            sword.setItemMeta(meta);
            String out = console.type("as Steve /certified addhelditem");
            assertTrue(out.contains("[Steve] Certified item added successfully."), out);
            // Reads the saved file and takes the first key under certified-items. With one
            // certified item, that key is the sword.
            ConfigurationSection certified = YamlConfiguration.loadConfiguration(file(console, "enchantlimiter"))
                    .getConfigurationSection("certified-items");
            assertEquals("Excalibur", certified.getString(certified.getKeys(false).iterator().next() + ".display-name"));
        }
    }
}
