/*
 * Builds a 27-slot chest menu that shows whether SMPCore is on, with one item per sub-module, and
 * handles clicks in that menu. open looks up the SMPCore module, reads each sub-module's state
 * from its FeatureManager, places the items, fills empty border slots with glass panes, registers
 * the listener if none is set and shows the inventory. The listener recognises these menus by
 * their SubModuleHolder, cancels clicks and drags in them and, after a toggle, closes the menu and
 * reopens it a tick later so the items show the new state. The back slot hands control to
 * ModuleManagerGUI.
 */
package me.cydarix.jettunified.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
 * The sub-modules view for SMPCore.
 * <p>
 * Displays all SMPCore sub-modules plus a SMPCore enable/disable toggle at the top.
 */
public class SMPCoreSubModulesGUI {

    private final JettUnified plugin;
    /**
     * One listener per instance; null means none is registered by this object, which open and
     * unregisterListener both rely on.
     */
    private SubModuleListener listener;
    private final ModuleManagerGUI moduleManagerGUI;

    // ─── Slot constants ──────────────────────────────────────────────────────
    private static final int STATUS_SLOT = 4;
    /**
     * Middle slot of the bottom row (18 + 4); fillBorders skips it so the arrow is never covered.
     */
    private static final int BACK_SLOT   = 22;

    // ─── Sub-module definitions ──────────────────────────────────────────────
    // Maps internal name → display info
    private static final Map<String, SubModuleEntry> MODULES = new LinkedHashMap<>();
    static {
        // Insertion order is kept, and the same map drives both layout and click lookup, so slot
        // numbers must stay unique. Slots 10 to 17 fill the middle row after its first cell. Keys
        // are the names handed to FeatureManager, and every entry here uses the four-argument
        // constructor, so none is a placeholder.
        MODULES.put("potionlimiter",    new SubModuleEntry(Material.BREWING_STAND,    "Potion Limiter",
                "Block specific potions from being used.", 10));
        MODULES.put("enchantlimiter",   new SubModuleEntry(Material.ENCHANTED_BOOK,   "Enchant Limiter",
                "Control and restrict enchantments.", 11));
        MODULES.put("combat",           new SubModuleEntry(Material.DIAMOND_SWORD,    "Combat Settings",
                "Combat logging, timer, and restrictions.", 12));
        MODULES.put("worldrules",       new SubModuleEntry(Material.COMMAND_BLOCK,    "World Rules",
                "Control world mechanics and events.", 13));
        MODULES.put("blockitem",        new SubModuleEntry(Material.BARRIER,          "Block Item",
                "Globally block item types.", 14));
        MODULES.put("qol",              new SubModuleEntry(Material.CHEST,            "Quality Of Life",
                "Vein miner, timber, auto smelt, and more.", 15));
        MODULES.put("cooldowncontrol",  new SubModuleEntry(Material.CLOCK,            "Cooldown Control",
                "Extra usage cooldowns for item types.", 16));
        MODULES.put("itemlimits",       new SubModuleEntry(Material.HOPPER,           "Item Limits",
                "Limit how many of an item can be carried.", 17));
    }

    // ──────────────────────────────────────────────────────────────────────────

    public SMPCoreSubModulesGUI(JettUnified plugin, ModuleManagerGUI moduleManagerGUI) {
        this.plugin = plugin;
        this.moduleManagerGUI = moduleManagerGUI;
    }

    // ─── Open ────────────────────────────────────────────────────────────────

    public void open(Player player) {
        // The holder exists before the inventory because createInventory needs it, then receives
        // the back-reference; the listener identifies this menu by holder type, not by title.
        SubModuleHolder holder = new SubModuleHolder();
        Inventory inventory = Bukkit.createInventory(holder, 27,
                Component.text("§6SMPCore"));
        holder.setInventory(inventory);

        SMPCoreModule smpCore = (SMPCoreModule) plugin.getModuleManager()
                .getModule("smpcore");
        // If SMPCore is missing, fm and smpCoreEnabled fall back to null and false, so every item
        // renders as disabled instead of failing.
        FeatureManager fm = smpCore != null ? smpCore.getFeatureManager() : null;
        boolean smpCoreEnabled = smpCore != null && smpCore.isEnabled();

        // ── Slot 4: SMPCore module status toggle ──────────────────────────
        inventory.setItem(STATUS_SLOT, createSMPCoreStatusItem(smpCoreEnabled));

        // ── Sub-module items ──────────────────────────────────────────────
        for (Map.Entry<String, SubModuleEntry> entry : MODULES.entrySet()) {
            String moduleName = entry.getKey();
            SubModuleEntry sub = entry.getValue();

            // Placeholders show "Coming soon" and skip the state lookup; the listener also ignores
            // clicks on them.
            if (sub.placeholder) {
                inventory.setItem(sub.slot, createPlaceholderItem(sub));
                continue;
            }

            // Read enabled state from FeatureManager
            boolean enabled = fm != null && fm.isModuleEnabledDirect(moduleName);
            // Both flags are passed so the lore can tell the player to enable SMPCore first even
            // when the sub-module itself is on.
            inventory.setItem(sub.slot, createSubModuleItem(sub, enabled, smpCoreEnabled));
        }

        // ── Filler + Back ─────────────────────────────────────────────────
        inventory.setItem(BACK_SLOT, createBackItem());
        // Runs after all real items are set, because it only fills slots that are still empty; for
        // example slot 4 already holds the status star and is left alone.
        fillBorders(inventory);

        // A single registration handles every SubModuleHolder inventory for all players;
        // registering on each open would make each click be handled more than once.
        if (listener == null) {
            listener = new SubModuleListener();
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        }

        player.openInventory(inventory);
    }

    // ─── Item builders ───────────────────────────────────────────────────────

    private ItemStack createSMPCoreStatusItem(boolean enabled) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        // Without meta the bare nether star is returned, with no name or lore.
        if (meta == null) return item;

        meta.displayName(Component.text("§6§lSMPCore Module"));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "§a● §aEnabled" : "§4● §cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("§7The main SMPCore module."));
        lore.add(Component.text("§7Disabling this disables ALL sub-modules."));
        lore.add(Component.empty());
        if (enabled) {
            lore.add(Component.text("§7Click to §cdisable§7 entire SMPCore."));
        } else {
            lore.add(Component.text("§7Click to §aenable§7 entire SMPCore."));
        }
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createSubModuleItem(SubModuleEntry sub, boolean enabled, boolean smpCoreEnabled) {
        // Disabled sub-modules swap their icon for gray glass, so their state is visible without
        // reading lore.
        Material icon = enabled ? sub.icon : Material.GRAY_STAINED_GLASS;
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text("§6§l" + sub.name));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text(enabled ? "§a● §aEnabled" : "§4● §cDisabled"));
        lore.add(Component.empty());
        lore.add(Component.text("§7" + sub.description));
        lore.add(Component.empty());
        // An SMPCore that is off takes precedence over the sub-module's own state, matching the
        // listener, which refuses sub-module toggles then.
        if (!smpCoreEnabled) {
            lore.add(Component.text("§cEnable SMPCore first."));
        } else if (enabled) {
            lore.add(Component.text("§7Click to §cdisable§7."));
        } else {
            lore.add(Component.text("§7Click to §aenable§7."));
        }
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Unlike a normal entry, no status line or click hint is added.
     */
    private ItemStack createPlaceholderItem(SubModuleEntry sub) {
        ItemStack item = new ItemStack(sub.icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(Component.text("§6§l" + sub.name));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§7" + sub.description));
        lore.add(Component.empty());
        lore.add(Component.text("§8Coming soon."));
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
        lore.add(Component.text("§7Return to module list."));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills the top row (0 to 8), slot 9, and the bottom row (18 to 26). Slots 10 to 17 are taken
     * by the eight entries, so the middle row needs only slot 9.
     */
    private void fillBorders(Inventory inventory) {
        ItemStack filler = createFillerPane();
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
        if (inventory.getItem(9) == null) inventory.setItem(9, filler);
        for (int i = 18; i <= 26; i++) {
            // BACK_SLOT is skipped explicitly as well as by the null check, so the arrow is
            // protected even if this ran first.
            if (i != BACK_SLOT && inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * The empty display name keeps a hover over the pane from showing the material name.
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

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    public void registerListener() {
        // Stores the new listener so unregisterListener can remove it; while the field is set,
        // open does not register another.
        listener = new SubModuleListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    public void unregisterListener() {
        if (listener != null) {
            // Removes every handler of this listener; clearing the field lets the next open
            // register a fresh one.
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Data holder
    // ═══════════════════════════════════════════════════════════════════════════

    public static final class SubModuleHolder implements InventoryHolder {
        /**
         * Set once by open right after the inventory is created.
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

    // ─── Internal entry class ─────────────────────────────────────────────────

    private static class SubModuleEntry {
        final Material icon;
        final String name;
        final String description;
        final int slot;
        final boolean placeholder;

        /**
         * Defaults placeholder to false, which every current MODULES entry uses.
         */
        SubModuleEntry(Material icon, String name, String description, int slot) {
            this(icon, name, description, slot, false);
        }

        SubModuleEntry(Material icon, String name, String description, int slot, boolean placeholder) {
            this.icon = icon;
            this.name = name;
            this.description = description;
            this.slot = slot;
            this.placeholder = placeholder;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Inner listener
    // ═══════════════════════════════════════════════════════════════════════════

    public final class SubModuleListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof SubModuleHolder)) return;

            // Cancels before any other check, so nothing in the menu can be moved, even by a
            // non-player clicker.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) return;

            int slot = event.getRawSlot();
            // Raw slots 0 to 26 are the menu; clicks in the player's own inventory (27 and up) or
            // outside the window are cancelled but otherwise ignored.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // Back button
            if (slot == BACK_SLOT) {
                player.closeInventory();
                // The next menu is opened one tick later, because opening a new inventory from
                // inside a click event is unreliable in Bukkit.
                plugin.getServer().getScheduler().runTask(plugin, () -> moduleManagerGUI.open(player));
                return;
            }

            // Looked up again on every click so the toggle uses the current module state, not the
            // one from when the menu was built.
            SMPCoreModule smpCore = (SMPCoreModule) plugin.getModuleManager()
                    .getModule("smpcore");

            // Slot 4: SMPCore status toggle
            if (slot == STATUS_SLOT) {
                if (smpCore == null) {
                    player.sendMessage("§cSMPCore module not found.");
                    return;
                }
                boolean currentlyEnabled = smpCore.isEnabled();
                if (currentlyEnabled) {
                    // The new state is written first and then applied by module name; after either
                    // branch the menu reopens so the star and every sub-module's lore are rebuilt.
                    plugin.getModuleManager().writeModuleState(smpCore, false);
                    plugin.getModuleManager().disableModule(smpCore.getName());
                    player.sendMessage("§c✖ SMPCore §cdisabled.");
                } else {
                    plugin.getModuleManager().writeModuleState(smpCore, true);
                    plugin.getModuleManager().enableModule(smpCore.getName());
                    player.sendMessage("§a✔ SMPCore §aenabled.");
                }
                // Refresh GUI
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> open(player));
                return;
            }

            // SMPCore must be enabled to toggle sub-modules
            if (smpCore == null || !smpCore.isEnabled()) {
                player.sendMessage("§cSMPCore is disabled. Enable it first.");
                return;
            }

            FeatureManager fm = smpCore.getFeatureManager();

            // Find which sub-module was clicked
            for (Map.Entry<String, SubModuleEntry> entry : MODULES.entrySet()) {
                // Linear scan over the eight entries; a filler slot matches none and the click
                // ends silently.
                if (slot == entry.getValue().slot) {
                    if (entry.getValue().placeholder) return;
                    String moduleName = entry.getKey();
                    // Example: if "combat" reports true, newState is false and
                    // setModuleEnabled("combat", false) runs before the reload.
                    boolean currentEnabled = fm.isModuleEnabledDirect(moduleName);
                    boolean newState = !currentEnabled;

                    fm.setModuleEnabled(moduleName, newState);
                    // Called after the state is set so the reload runs with the new value.
                    smpCore.reload();

                    if (newState) {
                        player.sendMessage("§a✔ " + entry.getValue().name + " §aenabled.");
                    } else {
                        player.sendMessage("§c✖ " + entry.getValue().name + " §cdisabled.");
                    }

                    // Refresh GUI
                    player.closeInventory();
                    plugin.getServer().getScheduler().runTask(plugin, () -> open(player));
                    return;
                }
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            // Drags can place items across several slots without firing a click event, so they are
            // cancelled separately.
            if (event.getInventory().getHolder() instanceof SubModuleHolder) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // Only checks the holder type; closing needs no cleanup because the listener stays
            // registered for later menus.
            if (!(event.getInventory().getHolder() instanceof SubModuleHolder)) return;
            // no cleanup
        }
    }
}
