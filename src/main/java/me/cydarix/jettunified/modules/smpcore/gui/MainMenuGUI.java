/*
 * Builds a 54-slot chest menu that acts as the hub of the SMPCore settings and handles clicks in
 * it. `open` reads counts and on/off states from feature configs and managers, places one tile per
 * category at fixed slots, fills the border with glass panes and shows the menu. A listener that
 * `registerListener` must register finds this menu by its `MainMenuHolder` and cancels clicks and
 * drags in it. A click on a category tile closes the menu and schedules the matching sub-menu to
 * open. The potion, combat, world rules, QoL and config sub-menus are built once on first use and
 * cached here, while the other four are fetched from the module each time.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Main menu GUI for the SMPCore module.
 *
 * Layout:
 *
 * Potion Limiter   (slot 20)
 * Enchant Limits   (slot 21)
 * Combat Settings  (slot 22)
 * World Rules      (slot 23)
 * Block Item       (slot 24)
 * Cooldown Control (slot 30)
 * Quality Of Life  (slot 31)
 * Item Limits      (slot 32)
 * Configuration    (slot 49, center bottom)
 */
public class MainMenuGUI {

    /**
     * Both references are passed to every sub-menu this class builds, along with this instance as
     * the sub-menu's parent.
     */
    private final JettUnified plugin;
    private final SMPCoreModule module;

    /**
     * Null until `registerListener` runs; `unregisterListener` does nothing while it is still
     * null.
     */
    private MainMenuListener listener;

    // Sub-menus (lazy-initialized)
    private PotionMenu potionMenu;

    /**
     * Each cached sub-menu stays null until its accessor is first called, then the same object is
     * reused for every later opening.
     */
    private CombatMenu combatMenu;
    private WorldRulesMenu worldRulesMenu;
    private QolMenu qolMenu;
    private ConfigMenu configMenu;

    // Slot positions
    private static final int POTION_SLOT = 20;
    /**
     * Raw slot indexes in the 54-slot top inventory, counted row by row with nine slots per row.
     * For example 20 = 2*9+2 is row three, column three, and 49 = 5*9+4 is the middle of the
     * bottom row. These values also serve as switch labels in the click handler, so they must stay
     * distinct constants.
     */
    private static final int ENCHANT_SLOT = 21;

    private static final int COMBAT_SLOT = 22;
    private static final int WORLD_RULES_SLOT = 23;

    private static final int BLOCK_ITEM_SLOT = 24;
    private static final int COOLDOWN_SLOT = 30;
    private static final int ITEMLIMITS_SLOT = 32;
    private static final int QOL_SLOT = 31;
    private static final int CONFIG_SLOT = 49;

    /**
     * Only stores the references; no sub-menu or listener is created until it is needed.
     */
    public MainMenuGUI(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * Lazy accessor: the first call builds the menu, and every later call returns that same
     * instance.
     */
    private PotionMenu potionMenu() {
        if (potionMenu == null) {
            potionMenu = new PotionMenu(plugin, module, this);
        }
        return potionMenu;
    }

    /**
     * Not cached here; the module is asked for its enchant menu on every call.
     */
    private EnchantMenu enchantMenu() {
        return module.getEnchantMenu();
    }

    private CombatMenu combatMenu() {
        if (combatMenu == null) {
            combatMenu = new CombatMenu(plugin, module, this);
        }
        return combatMenu;
    }

    private WorldRulesMenu worldRulesMenu() {
        if (worldRulesMenu == null) {
            worldRulesMenu = new WorldRulesMenu(plugin, module, this);
        }
        return worldRulesMenu;
    }

    private QolMenu qolMenu() {
        if (qolMenu == null) {
            qolMenu = new QolMenu(plugin, module, this);
        }
        return qolMenu;
    }

    private ConfigMenu configMenu() {
        if (configMenu == null) {
            configMenu = new ConfigMenu(plugin, module, this);
        }
        return configMenu;
    }

    /**
     * Open the main menu for a player.
     */
    public void open(Player player) {
        // The holder has to exist before the inventory so it can be passed to `createInventory`.
        // `setInventory` then links it back, so the holder's `getInventory` returns this
        // inventory. The listener tells this menu apart from others by the holder's type alone.
        MainMenuHolder holder = new MainMenuHolder();
        // 54 slots gives six rows of nine, which the slot constants and `fillBorders` assume.
        Inventory inventory = Bukkit.createInventory(holder, 54,
                Component.text("\u00a76SMPCore Manager"));
        holder.setInventory(inventory);

        // Potion Limiter
        int blockedCount = 0;
        // Counts the entries under `disabled-potions` whose value is true. For example `{speed:
        // true, strength: false, jump: true}` gives 2. A missing config or a missing section
        // leaves the count at 0.
        YamlConfiguration potionConfig = module.getFeatureManager().getModuleConfig("potionlimiter");
        if (potionConfig != null && potionConfig.isConfigurationSection("disabled-potions")) {
            for (String key : potionConfig.getConfigurationSection("disabled-potions").getKeys(false)) {
                if (potionConfig.getBoolean("disabled-potions." + key, false)) {
                    blockedCount++;
                }
            }
        }
        inventory.setItem(POTION_SLOT, createPotionLimiterItem(blockedCount));

        // Enchant Limits
        int blockedEnchantCount = 0;
        YamlConfiguration enchantConfig = module.getFeatureManager().getModuleConfig("enchantlimiter");
        if (enchantConfig != null) {
            // Walks only the top-level keys and skips the `enabled` flag. A key counts only if it
            // is a section with `blocked: true`. For example `enabled: true`, `sharpness:
            // {blocked: true}`, `protection: {max-level: 3}` gives 1.
            for (String key : enchantConfig.getKeys(false)) {
                if (key.equals("enabled")) continue;
                if (enchantConfig.isConfigurationSection(key)
                        && enchantConfig.getBoolean(key + ".blocked", false)) {
                    blockedEnchantCount++;
                }
            }
        }
        inventory.setItem(ENCHANT_SLOT, createEnchantLimitsItem(blockedEnchantCount));

        // Combat Settings
        inventory.setItem(COMBAT_SLOT, createCombatSettingsItem());

        // World Rules
        inventory.setItem(WORLD_RULES_SLOT, createCategoryItem(
                Material.COMMAND_BLOCK, "World Rules",
                "Control world mechanics and events.",
                module.getFeatureManager().isModuleEnabledDirect("worldrules")));

        // Block Item
        inventory.setItem(BLOCK_ITEM_SLOT, createBlockItemItem());

        // Cooldown Control
        inventory.setItem(COOLDOWN_SLOT, createCooldownControlItem());

        // Quality Of Life
        inventory.setItem(QOL_SLOT, createCategoryItem(
                Material.NETHER_STAR, "Quality Of Life",
                "Vein miner, timber, auto smelt, and more.",
                module.getFeatureManager().isModuleEnabledDirect("qol")));

        // Item Limits
        inventory.setItem(ITEMLIMITS_SLOT, createItemLimitsItem());

        // Configuration (center bottom)
        inventory.setItem(CONFIG_SLOT, createConfigItem());

        // Fill borders
        fillBorders(inventory);

        // `fillBorders` runs after all tiles are placed and fills only empty slots, so the
        // Configuration tile at slot 49, which sits in the bottom border row, is kept.
        player.openInventory(inventory);
    }

    /**
     * Shared builder for the World Rules and Quality Of Life tiles. The lore runs: blank, status
     * dot, blank, description, blank, click hint.
     */
    private ItemStack createCategoryItem(Material material, String name, String description, boolean enabled) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, the bare item is returned without a name, lore or flags.
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>" + name + "</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "\u00a7a\u25cf \u00a7aEnabled" : "\u00a74\u25cf \u00a7cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77" + description));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        // Hides the item's attribute lines from the tooltip so only the custom lore shows.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBlockItemItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Block Item</bold></gold>"));

        // These defaults stay in place if the manager is null or any call on it throws. In that
        // case the tile shows Disabled with 0 items rather than failing the whole menu.
        int blockedCount = 0;
        boolean enabled = false;
        try {
            if (module.getBlockItemManager() != null) {
                // The count shown is the size of the list from `getBlockedSorted`.
                blockedCount = module.getBlockItemManager().getBlockedSorted().size();
                enabled = module.getBlockItemManager().isEnabled();
            }
        } catch (Exception ignored) {}

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Globally block specific item types."));
        lore.add(Component.text("\u00a77Certified items stay allowed."));
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "\u00a7a\u25cf \u00a7aEnabled" : "\u00a74\u25cf \u00a7cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Currently blocking: \u00a7c" + blockedCount + " \u00a78item type(s)"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCooldownControlItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Cooldown Control</bold></gold>"));

        // Same fallback as the Block Item tile: a null manager or an exception leaves 0 configured
        // and Disabled.
        int configuredCount = 0;
        boolean enabled = false;
        try {
            if (module.getCooldownControlManager() != null) {
                configuredCount = module.getCooldownControlManager().getConfiguredCount();
                enabled = module.getCooldownControlManager().isEnabled();
            }
        } catch (Exception ignored) {}

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Add extra usage cooldowns to"));
        lore.add(Component.text("\u00a77specific item types with native"));
        lore.add(Component.text("\u00a77cooldown animation."));
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "\u00a7a\u25cf \u00a7aEnabled" : "\u00a74\u25cf \u00a7cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Configured: \u00a7e" + configuredCount + " \u00a78item type(s)"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createItemLimitsItem() {
        ItemStack item = new ItemStack(Material.HOPPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Item Limits</bold></gold>"));

        // Same fallback pattern: a missing or throwing manager leaves the tile at 0 and Disabled.
        int configuredCount = 0;
        boolean enabled = false;
        try {
            if (module.getItemLimitsManager() != null) {
                configuredCount = module.getItemLimitsManager().getConfiguredCount();
                enabled = module.getItemLimitsManager().isEnabled();
            }
        } catch (Exception ignored) {}

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Limit how many of an item type"));
        lore.add(Component.text("\u00a77a player may carry in total."));
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "\u00a7a\u25cf \u00a7aEnabled" : "\u00a74\u25cf \u00a7cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Configured: \u00a7e" + configuredCount + " \u00a78item type(s)"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Static tile with no status or count; its lore says "Click to manage" instead of "configure".
     */
    private ItemStack createConfigItem() {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Configuration</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Module settings and management."));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to manage."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * `blockedCount` is computed by `open` from the potion limiter config before this is called.
     */
    private ItemStack createPotionLimiterItem(int blockedCount) {
        ItemStack item = new ItemStack(Material.BREWING_STAND);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Potion Limiter</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Configure which potions are"));
        lore.add(Component.text("\u00a77blocked from being used on the server."));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Supports all potion types and durations."));
        lore.add(Component.text("\u00a77Block drinkable, splash, lingering,"));
        lore.add(Component.text("\u00a77and tipped arrow forms."));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Currently blocking: \u00a7c" + blockedCount + " \u00a78potion(s)"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCombatSettingsItem() {
        ItemStack item = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Combat Settings</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Configure combat mechanics and"));
        lore.add(Component.text("\u00a77restrictions on the server."));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Combat logging, command blocking,"));
        lore.add(Component.text("\u00a77teleport restrictions, pearl and"));
        lore.add(Component.text("\u00a77elytra control."));
        lore.add(Component.empty());

        // Unlike the other tiles, combat state is shown as a "Status:" line without the dot
        // marker, and it is read from the feature manager on every open.
        boolean enabled = module.getFeatureManager().isModuleEnabledDirect("combat");
        lore.add(Component.text("\u00a77Status: " + (enabled ? "\u00a7aEnabled" : "\u00a7cDisabled")));

        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * `blockedCount` comes from the section walk over the enchant limiter config in `open`.
     */
    private ItemStack createEnchantLimitsItem(int blockedCount) {
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Enchant Limits</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Block enchantments or set max levels."));
        lore.add(Component.text("\u00a77Controls anvil and enchant table."));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Currently blocking: \u00a7c" + blockedCount + " \u00a78enchantment(s)"));
        lore.add(Component.empty());
        lore.add(Component.text("\u00a78Click to configure."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Border slots are the top row 0–8, the bottom row 45–53, and the left and right edges of the
     * four middle rows (9/17, 18/26, 27/35, 36/44). Each is filled only if it is empty. The same
     * filler stack object is handed to every `setItem` call.
     */
    private void fillBorders(Inventory inventory) {
        ItemStack filler = createFillerPane();
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
        for (int i = 45; i < 54; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
        if (inventory.getItem(18) == null) inventory.setItem(18, filler);
        if (inventory.getItem(26) == null) inventory.setItem(26, filler);
        if (inventory.getItem(27) == null) inventory.setItem(27, filler);
        if (inventory.getItem(35) == null) inventory.setItem(35, filler);
        if (inventory.getItem(9) == null) inventory.setItem(9, filler);
        if (inventory.getItem(17) == null) inventory.setItem(17, filler);
        if (inventory.getItem(36) == null) inventory.setItem(36, filler);
        if (inventory.getItem(44) == null) inventory.setItem(44, filler);
    }

    /**
     * The empty display name keeps the pane from showing an item name on hover.
     */
    private ItemStack createFillerPane() {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            filler.setItemMeta(meta);
        }
        return filler;
    }

    /**
     * Null or empty input yields an empty component. Text containing both '<' and '>' is parsed as
     * MiniMessage, so "<gold>x</gold>" becomes gold text. A parse error falls through to a plain
     * text component, as does text without both brackets, such as "a > b".
     */
    private Component deserialize(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        try {
            if (text.contains("<") && text.contains(">")) {
                return MiniMessage.miniMessage().deserialize(text);
            }
        } catch (Exception ignored) {}
        return Component.text(text.replace("\u00a7", "\u00a7"));
    }

    /**
     * Looks up `key` in the module's messages. It returns `defaultValue` when the key is absent or
     * when the lookup throws.
     */
    private String getMessage(String key, String defaultValue) {
        try {
            String msg = module.getMessages().getString(key);
            return msg != null ? msg : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Each call builds and registers a new listener, and the field keeps only the newest one.
     */
    public void registerListener() {
        listener = new MainMenuListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * Removes every handler of the listener currently held in the field.
     */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }

    // ========== Holder ==========

    public static final class MainMenuHolder implements InventoryHolder {
        /**
         * Set by `open` right after the inventory is created, so it is null only during that short
         * gap.
         */
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    // ========== Listener ==========

    public final class MainMenuListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Ignores every inventory not created by `open`, identified by its holder type.
            if (!(event.getInventory().getHolder() instanceof MainMenuHolder)) return;
            // Non-player clickers are ignored; for players the pattern binds `player` for the tile
            // handlers below.
            if (!(event.getWhoClicked() instanceof Player player)) return;

            // Raw slots 0–53 are this menu. Higher values are the player's own inventory, and
            // negative values are clicks outside the window. Outside the menu only shift-clicks
            // are cancelled, because they would move stacks into the menu. Ordinary clicks in the
            // player's own inventory still go through.
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= event.getInventory().getSize()) {
                if (event.isShiftClick()) event.setCancelled(true);
                return;
            }

            // Every click inside the menu is cancelled, including on filler panes and empty slots,
            // so nothing can be taken from or placed into it.
            event.setCancelled(true);

            // Slots with no case here just stay cancelled and do nothing else.
            switch (slot) {
                case POTION_SLOT -> {
                    // The menu is closed now, and the sub-menu is opened by a scheduler task on a
                    // later server tick. This keeps the new inventory from being opened inside
                    // this click event's handling.
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> potionMenu().open(player));
                }
                case ENCHANT_SLOT -> {
                    player.closeInventory();
                    // The enchant menu is fetched from the module only when the task runs.
                    plugin.getServer().getScheduler().runTask(plugin, () -> enchantMenu().open(player));
                }
                case COMBAT_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> combatMenu().open(player));
                }
                case WORLD_RULES_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> worldRulesMenu().open(player));
                }
                case BLOCK_ITEM_SLOT -> {
                    player.closeInventory();
                    // The module getters for these menus are called inside the task, so the menu
                    // used is whatever the module returns at that moment.
                    plugin.getServer().getScheduler().runTask(plugin, () -> module.getBlockItemMenu().open(player));
                }
                case COOLDOWN_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> module.getCooldownControlMenu().open(player));
                }
                case QOL_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> qolMenu().open(player));
                }
                case ITEMLIMITS_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> module.getItemLimitsMenu().open(player));
                }
                case CONFIG_SLOT -> {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> configMenu().open(player));
                }
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            // `getInventory` is the top inventory, so any drag while this menu is open is
            // cancelled, even one that covers only the player's own slots.
            if (event.getInventory().getHolder() instanceof MainMenuHolder) {
                event.setCancelled(true);
            }
        }

        /**
         * No cleanup is needed on close: `open` builds a fresh holder and inventory each time, and
         * this class keeps no per-player state.
         */
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof MainMenuHolder)) return;
        }
    }
}
