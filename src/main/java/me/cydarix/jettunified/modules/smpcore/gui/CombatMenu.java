/*
 * Builds a paged 27-slot chest menu that shows the combat settings from the "combat" module config
 * and lets a player change them by clicking. open creates the inventory under a CombatMenuHolder
 * and lays out up to seven feature items in the middle row, plus a back item and page arrows. It
 * fills the remaining border slots with glass panes and swaps in a fresh CombatMenuListener before
 * showing the menu. The listener cancels every click and drag on inventories with that holder,
 * works out the page from the open view's title, and maps a clicked slot to a config key. Toggles
 * flip a boolean and the timer is stepped within 5 to 300 seconds; the config is then saved and
 * the menu reopened on the same page on the next tick.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every player who opens it, and its single listener field is replaced on each
 * open, whoever the player is.
 */
public class CombatMenu {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    private final MainMenuGUI mainMenuGUI;
    /**
     * Holds the listener this instance registered, or null after unregisterListener; open
     * unregisters the previous one before registering a new one, so handlers do not stack.
     */
    private CombatMenuListener listener;

    /**
     * Slot numbers are raw indexes in the 3x9 chest: 18 and 26 are the bottom corners and 22 is
     * the bottom middle.
     */
    private static final int BACK_SLOT = 22;
    private static final int PREV_SLOT = 18;
    private static final int NEXT_SLOT = 26;
    private static final int ITEMS_PER_PAGE = 7;
    /**
     * The middle row without its two edge slots; its length must equal ITEMS_PER_PAGE, because the
     * layout loop indexes it from 0 to ITEMS_PER_PAGE - 1 and the listener maps a clicked slot
     * back to its position here.
     */
    private static final int[] PAGE_SLOTS = {10, 11, 12, 13, 14, 15, 16};

    public CombatMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        this.plugin = plugin;
        this.module = module;
        this.mainMenuGUI = mainMenuGUI;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * page is zero-based and clamped below; the title shows it one-based, and getCurrentPage later
     * parses it back from that text.
     */
    public void open(Player player, int page) {
        CombatMenuHolder holder = new CombatMenuHolder();
        // The holder is made first and handed the inventory afterwards, because createInventory
        // needs the holder before the inventory exists.
        Inventory inventory = Bukkit.createInventory(holder, 27,
                Component.text("§6Combat Settings §7- Page " + (page + 1)));
        holder.setInventory(inventory);

        // May be null, in which case each toggle shows as off and the timer shows 20 seconds.
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("combat");

        // The order here defines feature indexes: handleFeatureClick rebuilds the same key order
        // in its own array and the listener assumes nine entries, so adding, removing or
        // reordering entries means changing those too. The sixth argument's type picks the
        // constructor: a boolean makes a toggle, an int makes a value entry.
        FeatureEntry[] allFeatures = {
                new FeatureEntry(Material.SHIELD,
                        "§a§lCombat Logging",
                        "Tracks players in combat and",
                        "prevents disconnecting during fights.",
                        "Kill the player on logout during combat.",
                        config != null && config.getBoolean("combat-logging", false),
                        "combat-logging"),

                new FeatureEntry(Material.CLOCK,
                        "§a§lCombat Timer",
                        "How long players stay tagged after",
                        "dealing or receiving damage.",
                        "Players see countdown on action bar.",
                        config != null ? config.getInt("combat-timer", 20) : 20,
                        "combat-timer"),

                new FeatureEntry(Material.BARRIER,
                        "§a§lBlock Commands",
                        "Prevent combat-tagged players",
                        "from using chat commands.",
                        "Blocks /tp, /home, /warp and more.",
                        config != null && config.getBoolean("block-commands", false),
                        "block-commands"),

                new FeatureEntry(Material.ENDER_EYE,
                        "§a§lBlock Teleport",
                        "Prevent combat-tagged players",
                        "from teleporting to escape fights.",
                        "Blocks command and plugin teleports.",
                        config != null && config.getBoolean("block-teleport", false),
                        "block-teleport"),

                new FeatureEntry(Material.ENDER_PEARL,
                        "§a§lDisable Ender Pearls",
                        "Block ender pearl usage during",
                        "combat to prevent pearl clutching.",
                        "Pearls are blocked while combat tagged.",
                        config != null && config.getBoolean("disable-pearls", false),
                        "disable-pearls"),

                new FeatureEntry(Material.ELYTRA,
                        "§a§lDisable Elytra",
                        "Prevent elytra usage during",
                        "combat to stop aerial escapes.",
                        "Elytra cannot be activated while tagged.",
                        config != null && config.getBoolean("disable-elytra", false),
                        "disable-elytra"),

                new FeatureEntry(Material.TRIDENT,
                        "§a§lDisable Riptide",
                        "Block riptide trident usage during",
                        "combat to prevent fast escapes.",
                        "Riptide will not launch the player.",
                        config != null && config.getBoolean("disable-riptide", false),
                        "disable-riptide"),

                new FeatureEntry(Material.TOTEM_OF_UNDYING,
                        "§a§lTotem in Combat",
                        "Totem of undying will not activate",
                        "if you die while combat-tagged.",
                        "You die normally, totem is wasted.",
                        config != null && config.getBoolean("totem-in-combat", false),
                        "totem-in-combat"),

                new FeatureEntry(Material.SPECTRAL_ARROW,
                        "§a§lBlock /back",
                        "Prevents players killed by another",
                        "player from using /back to return",
                        "to their death location.",
                        config != null && config.getBoolean("block-back", false),
                        "block-back")
        };

        // With 9 entries and 7 per page this is ceil(1.29) = 2 pages. An out-of-range page is
        // clamped, so -1 becomes 0 and 5 becomes 1.
        int totalPages = (int) Math.ceil((double) allFeatures.length / ITEMS_PER_PAGE);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        int start = page * ITEMS_PER_PAGE;
        // Page index 1 starts at feature 7, so only features 7 and 8 land in slots 10 and 11;
        // slots 12 to 16 stay empty because fillBorders fills only slots 9 and 17 of the middle
        // row.
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int featureIdx = start + i;
            if (featureIdx < allFeatures.length) {
                FeatureEntry entry = allFeatures[featureIdx];
                // The timer entry is picked by its key rather than by isToggle, and gets its own
                // item with the click instructions.
                if (entry.configKey.equals("combat-timer")) {
                    inventory.setItem(PAGE_SLOTS[i], createTimerItem(entry));
                } else {
                    inventory.setItem(PAGE_SLOTS[i], createFeatureItem(entry));
                }
            }
        }

        inventory.setItem(BACK_SLOT, createBackItem());

        if (page > 0) {
            // page is zero-based, so on index 1 the label reads "Go to page 1", the one-based
            // number of the previous page; the next arrow adds 2 for the same reason.
            inventory.setItem(PREV_SLOT, createArrowItem(Material.ARROW, "§ePrevious Page", "Go to page " + page));
        } else {
            inventory.setItem(PREV_SLOT, createFillerPane());
        }
        if (page < totalPages - 1) {
            inventory.setItem(NEXT_SLOT, createArrowItem(Material.ARROW, "§eNext Page", "Go to page " + (page + 2)));
        } else {
            inventory.setItem(NEXT_SLOT, createFillerPane());
        }

        // Runs after the arrows and back item are placed; it fills only empty slots, so those
        // items are kept.
        fillBorders(inventory);

        // Registered before openInventory, so the listener is in place before the player can click
        // the new view.
        unregisterListener();
        listener = new CombatMenuListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        player.openInventory(inventory);
    }

    /**
     * The lore shows the current seconds and the four click steps that handleTimerClick applies;
     * it is rebuilt on every open, so the reopened menu shows the saved value after a change.
     */
    private ItemStack createTimerItem(FeatureEntry entry) {
        ItemStack item = new ItemStack(entry.material);
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain item is returned with no name or lore; the other item builders do
        // the same.
        if (meta == null) return item;

        meta.displayName(Component.text(entry.name));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§e● §eCurrent: §a" + entry.timerValue + "s"));
        lore.add(Component.empty());
        lore.add(Component.text("§7" + entry.line1));
        lore.add(Component.text("§7" + entry.line2));
        lore.add(Component.text("§7" + entry.line3));
        lore.add(Component.empty());
        lore.add(Component.text("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        lore.add(Component.text("§7Left Click: §a+1s"));
        lore.add(Component.text("§7Right Click: §c-1s"));
        lore.add(Component.text("§7Shift + Left: §a+10s"));
        lore.add(Component.text("§7Shift + Right: §c-10s"));
        lore.add(Component.text("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        lore.add(Component.empty());
        lore.add(Component.text("§7§lTimer shown on action bar."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Toggle entries show Active or Inactive from the value read when the menu was opened, plus a
     * click hint; non-toggle entries show their number instead.
     */
    private ItemStack createFeatureItem(FeatureEntry entry) {
        ItemStack item = new ItemStack(entry.material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text(entry.name));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        if (entry.isToggle) {
            if (entry.enabled) {
                lore.add(Component.text("§a● §aActive"));
            } else {
                lore.add(Component.text("§4● §cInactive"));
            }
        } else {
            lore.add(Component.text("§e● §eValue: " + entry.timerValue + "s"));
        }
        lore.add(Component.empty());
        lore.add(Component.text("§7" + entry.line1));
        lore.add(Component.text("§7" + entry.line2));
        lore.add(Component.text("§7" + entry.line3));
        lore.add(Component.empty());
        if (entry.isToggle) {
            lore.add(Component.text("§8Click to §ltoggle§7."));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createArrowItem(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text(name));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§7" + description));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text("§8Back"));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§7Return to main menu."));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills row 0 (slots 0-8), the middle row's edge slots 9 and 17, and row 2 (slots 18-26),
     * skipping any slot already set.
     */
    private void fillBorders(Inventory inventory) {
        ItemStack filler = createFillerPane();
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
        if (inventory.getItem(9) == null) inventory.setItem(9, filler);
        if (inventory.getItem(17) == null) inventory.setItem(17, filler);
        for (int i = 18; i < 27; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
    }

    /**
     * The display name is set to an empty component, so hovering the pane shows no item name.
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
     * Does nothing when no listener is registered, so it can be called more than once.
     */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    /**
     * Carries the display text and current value for one menu item; enabled matters only for
     * toggles and timerValue only for value entries, the other being left at false or 0.
     */
    private static class FeatureEntry {
        final Material material;
        final String name;
        final String line1;
        final String line2;
        final String line3;
        final boolean isToggle;
        final boolean enabled;
        final int timerValue;
        final String configKey;

        FeatureEntry(Material material, String name, String line1, String line2, String line3,
                     boolean enabled, String configKey) {
            this.material = material;
            this.name = name;
            this.line1 = line1;
            this.line2 = line2;
            this.line3 = line3;
            this.isToggle = true;
            this.enabled = enabled;
            this.timerValue = 0;
            this.configKey = configKey;
        }

        FeatureEntry(Material material, String name, String line1, String line2, String line3,
                     int timerValue, String configKey) {
            this.material = material;
            this.name = name;
            this.line1 = line1;
            this.line2 = line2;
            this.line3 = line3;
            this.isToggle = false;
            this.enabled = false;
            this.timerValue = timerValue;
            this.configKey = configKey;
        }
    }

    /**
     * The listener recognises the menu only by this holder type, so any inventory created with it,
     * from any CombatMenu instance, is handled as the combat menu.
     */
    public static final class CombatMenuHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * A non-static inner class, so its handlers reach plugin, module, mainMenuGUI and the
     * enclosing open method.
     */
    public final class CombatMenuListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // event.getInventory() is the top inventory, so while the menu is open, clicks in the
            // player's own inventory below it are cancelled as well.
            if (!(event.getInventory().getHolder() instanceof CombatMenuHolder)) return;
            event.setCancelled(true);

            if (!(event.getWhoClicked() instanceof Player player)) return;

            int slot = event.getRawSlot();
            // Raw slots 27 and above belong to the player's inventory area, and negative values
            // come from clicks outside the window; those clicks stay cancelled but do nothing
            // more.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            if (slot == BACK_SLOT) {
                // The menu is closed now and the next one opened through the scheduler on the next
                // tick, instead of opening a new inventory inside the click event being handled;
                // every page change and reopen follows the same pattern.
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> mainMenuGUI.open(player));
                return;
            }

            int currentPage = getCurrentPage(event.getInventory());

            // On the first page the previous slot holds a filler pane, so a click there falls
            // through to the slot loop and matches nothing.
            if (slot == PREV_SLOT && currentPage > 0) {
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> open(player, currentPage - 1));
                return;
            }

            if (slot == NEXT_SLOT) {
                // Fixed at the length of the feature array built in open, which gives 2 pages; the
                // two must be kept equal.
                int totalFeatures = 9;
                int totalPages = (int) Math.ceil((double) totalFeatures / ITEMS_PER_PAGE);
                if (currentPage < totalPages - 1) {
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> open(player, currentPage + 1));
                }
                return;
            }

            // The position i in PAGE_SLOTS is the index within the page; for example, slot 12 on
            // page 0 is i = 2, feature block-commands.
            for (int i = 0; i < PAGE_SLOTS.length; i++) {
                if (slot == PAGE_SLOTS[i]) {
                    handleFeatureClick(currentPage, i, player, event.getClick());
                    return;
                }
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof CombatMenuHolder) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof CombatMenuHolder)) return;
        }

        // The page index is read back from the open inventory's title
        private int getCurrentPage(Inventory inventory) {
            String title = inventory.getViewers().isEmpty()
                    ? ""
                    : inventory.getViewers().get(0).getOpenInventory().getTitle();
            // With two pages the titles read "Page 1" or "Page 2"; "Page 2" gives index 1, and
            // anything else gives 0, including the empty title used when the inventory has no
            // viewers.
            if (title.contains("Page 2")) return 1;
            if (title.contains("Page 3")) return 2;
            return 0;
        }

        private void handleFeatureClick(int page, int indexOnPage, Player player, ClickType clickType) {
            // Example: page 1, slot 11 (i = 1) gives 1 * 7 + 1 = 8, block-back. Clicking the empty
            // slot 12 on page 1 gives 9, which is past the array and ignored.
            int featureIndex = page * ITEMS_PER_PAGE + indexOnPage;
            // Keys must stay in the same order as the entries built in open.
            String[] keys = {
                    "combat-logging", "combat-timer", "block-commands",
                    "block-teleport", "disable-pearls", "disable-elytra",
                    "disable-riptide", "totem-in-combat", "block-back"
            };

            if (featureIndex < 0 || featureIndex >= keys.length) return;

            String key = keys[featureIndex];
            YamlConfiguration config = module.getFeatureManager().getModuleConfig("combat");
            // Without a config nothing is changed, saved or reopened, and the menu stays open.
            if (config == null) return;

            if (key.equals("combat-timer")) {
                int newVal = handleTimerClick(config, clickType);
                player.sendMessage(Component.text("§a✔ §7Combat timer set to §e" + newVal + "s§7."));
            } else {
                // A missing key counts as false, so the first click writes true.
                boolean current = config.getBoolean(key, false);
                config.set(key, !current);
                boolean newVal = config.getBoolean(key, false);
                String featureName = getFeatureName(key);
                if (newVal) {
                    player.sendMessage(Component.text("§a✔ §7" + featureName + " §aenabled§7."));
                } else {
                    player.sendMessage(Component.text("§c✖ §7" + featureName + " §cdisabled§7."));
                }
            }

            // Saved after either branch; the menu is then rebuilt on the same page from the
            // updated config, so the item lore shows the new state.
            module.getFeatureManager().saveModuleConfig("combat");
            player.closeInventory();
            plugin.getServer().getScheduler().runTask(plugin, () -> CombatMenu.this.open(player, page));
        }

        /**
         * Keys without a case, which includes combat-timer, fall back to the raw key.
         */
        private String getFeatureName(String key) {
            return switch (key) {
                case "combat-logging" -> "Combat Logging";
                case "block-commands" -> "Block Commands";
                case "block-teleport" -> "Block Teleport";
                case "disable-pearls" -> "Disable Ender Pearls";
                case "disable-elytra" -> "Disable Elytra";
                case "disable-riptide" -> "Disable Riptide";
                case "totem-in-combat" -> "Totem in Combat";
                case "block-back" -> "Block /back";
                default -> key;
            };
        }

        /**
         * Steps the stored value, default 20, and clamps the result to 5..300 seconds. Example: 8
         * with Shift+Right gives max(5, -2) = 5, and 295 with Shift+Left gives 300. Any other
         * click type, such as a middle or number-key click, counts as +1. The value is only set in
         * memory here; handleFeatureClick saves it.
         */
        private int handleTimerClick(YamlConfiguration config, ClickType clickType) {
            int current = config.getInt("combat-timer", 20);
            int newVal = current;

            switch (clickType) {
                case LEFT -> newVal = Math.min(300, current + 1);
                case RIGHT -> newVal = Math.max(5, current - 1);
                case SHIFT_LEFT -> newVal = Math.min(300, current + 10);
                case SHIFT_RIGHT -> newVal = Math.max(5, current - 10);
                default -> newVal = Math.min(300, current + 1);
            }

            config.set("combat-timer", newVal);
            return newVal;
        }
    }
}
