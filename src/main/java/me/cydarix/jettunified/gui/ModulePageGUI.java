/*
 * Builds and handles the 27-slot page for a single module. open places status, toggle, reload,
 * info and back items at fixed slots, fills every other slot with black panes, and stores the
 * module in the holder. The nested listener reads that module back from the holder on each click,
 * so it needs no lookup by slot. Toggling and reloading call into the module manager and then
 * close the page and reopen it on a later tick. This is needed because items are built only once
 * in open and would otherwise keep showing the old status. Back returns to the owning
 * ModuleManagerGUI, and clicks are only handled after registerListener.
 */
package me.cydarix.jettunified.gui;

import java.util.ArrayList;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.managers.MessageManager;
import me.cydarix.jettunified.modules.Module;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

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

public class ModulePageGUI {

    private final JettUnified plugin;
    private final ModuleManagerGUI moduleManagerGUI;
    private ModulePageListener listener;

    /**
     * Slots 10, 12, 14 and 16 are spread across the middle row, and 22 is the center of the bottom
     * row. Only the toggle, reload and back slots react to clicks, while status and info are
     * display only.
     */
    private static final int STATUS_SLOT = 10;
    private static final int ENABLE_DISABLE_SLOT = 12;
    private static final int RELOAD_SLOT = 14;
    private static final int INFO_SLOT = 16;
    private static final int BACK_SLOT = 22;

    public ModulePageGUI(JettUnified plugin, ModuleManagerGUI moduleManagerGUI) {
        this.plugin = plugin;
        this.moduleManagerGUI = moduleManagerGUI;
    }

    public void open(Player player, Module module) {
        try {
            // The holder carries the module so the click handler knows which module this page
            // belongs to.
            ModulePageHolder holder = new ModulePageHolder(module);
            Inventory inventory = Bukkit.createInventory(holder, 27,
                    deserialize(getMessage("gui-module-page-title", "<gold>" + module.getDisplayName() + "</gold>")
                            .replace("<module_name>", module.getDisplayName())));
            holder.setInventory(inventory);

            inventory.setItem(STATUS_SLOT, createStatusItem(module));
            inventory.setItem(ENABLE_DISABLE_SLOT, createEnableDisableItem(module));
            inventory.setItem(RELOAD_SLOT, createReloadItem());
            inventory.setItem(INFO_SLOT, createInfoItem(module));
            inventory.setItem(BACK_SLOT, createBackItem());

            // Filler runs after the buttons, so it covers only slots that are still empty and
            // never overwrites a button.
            ItemStack filler = createFillerPane();
            for (int i = 0; i < 27; i++) {
                if (inventory.getItem(i) == null) {
                    inventory.setItem(i, filler);
                }
            }

            player.openInventory(inventory);
        } catch (Exception e) {
            plugin.getLogger().severe("[ModulePageGUI] Error opening module page: " + e.getMessage());
            e.printStackTrace();
            player.sendMessage(deserialize("<red>An error occurred while opening the module page."));
        }
    }

    private ItemStack createStatusItem(Module module) {
        boolean enabled = module.isEnabled();
        // Lime pane when enabled, red pane when disabled, reflecting the state at the moment open
        // ran.
        ItemStack item = new ItemStack(enabled ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gray>Status"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        if (enabled) {
            lore.add(deserialize("<dark_green>● <green>Enabled</green></dark_green>"));
        } else {
            lore.add(deserialize("<dark_red>● <red>Disabled</red></dark_red>"));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createEnableDisableItem(Module module) {
        boolean enabled = module.isEnabled();
        // The button shows the action a click performs, not the current state. An enabled module
        // gets red dye labelled Disable, and a disabled one gets lime dye labelled Enable.
        Material mat = enabled ? Material.RED_DYE : Material.LIME_DYE;
        String action = enabled ? "Disable" : "Enable";

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize(enabled
                ? "<red><bold>" + action + "</bold></red>"
                : "<green><bold>" + action + "</bold></green>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        if (enabled) {
            lore.add(deserialize("<gray>Click to disable this module."));
        } else {
            lore.add(deserialize("<gray>Click to enable this module."));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A static button. The module it reloads comes from the holder at click time.
     */
    private ItemStack createReloadItem() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<gold><bold>Reload Module</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(deserialize("<gray>Reload this module's configuration."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createInfoItem(Module module) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<aqua><bold>Information</bold></aqua>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        // Sections follow a fixed order between two divider lines. Name and status always appear,
        // while commands, permission and description appear only when present and non-empty.
        lore.add(deserialize("<dark_gray>━━━━━━━━━━━━━━━━━━"));
        lore.add(deserialize("<white>Module: <gold>" + module.getDisplayName()));
        lore.add(deserialize("<white>Status: " + (module.isEnabled() ? "<green>Enabled</green>" : "<red>Disabled</red>")));

        List<String> commands = module.getCommands();
        if (commands != null && !commands.isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<white>Commands:"));
            for (String cmd : commands) {
                lore.add(deserialize("<gray>  " + cmd));
            }
        }

        if (module.getPermission() != null && !module.getPermission().isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<white>Permission: <gray>" + module.getPermission()));
        }

        if (module.getDescription() != null && !module.getDescription().isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<white>Description: <gray>" + module.getDescription()));
        }

        lore.add(Component.empty());
        lore.add(deserialize("<dark_gray>━━━━━━━━━━━━━━━━━━"));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(deserialize("<dark_gray>Back"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(deserialize("<gray>Return to module list."));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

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

    private Component deserialize(String text) {
        // Null or empty text gives an empty component. Only text containing both angle brackets is
        // parsed as MiniMessage, and a parse failure falls back to plain text.
        if (text == null || text.isEmpty()) return Component.empty();
        try {
            if (text.contains("<") && text.contains(">")) {
                return MiniMessage.miniMessage().deserialize(text);
            }
        } catch (Exception ignored) {}
        return Component.text(text.replace("§", "§"));
    }

    /**
     * Looks the key up under the module-manager. prefix. A missing manager, a null result, a
     * result equal to the full key, or any exception all return the default.
     */
    private String getMessage(String key, String defaultValue) {
        try {
            MessageManager mm = plugin.getMessageManager();
            if (mm == null) return defaultValue;
            String fullKey = "module-manager." + key;
            String msg = mm.getMessage(fullKey);
            if (msg == null || msg.equals(fullKey)) return defaultValue;
            return msg;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Ties an inventory to the module it shows. The module is fixed at construction, while the
     * inventory is set after createInventory, which needs the holder first.
     */
    public static final class ModulePageHolder implements InventoryHolder {
        private final Module module;
        private Inventory inventory;

        public ModulePageHolder(Module module) {
            this.module = module;
        }

        public Module getModule() {
            return module;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public final class ModulePageListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player player)) return;
            // Handles only player clicks in inventories whose holder is a ModulePageHolder,
            // binding the holder so its module can be read.
            if (!(event.getInventory().getHolder() instanceof ModulePageHolder holder)) return;

            // Cancelling before any slot check means no click made while the page is open moves
            // items, in either inventory.
            event.setCancelled(true);

            int slot = event.getRawSlot();
            // Raw slots at or past the page's size belong to the player's inventory and trigger
            // nothing.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            Module module = holder.getModule();

            if (slot == ENABLE_DISABLE_SLOT) {
                handleEnableDisable(player, module);
            } else if (slot == RELOAD_SLOT) {
                handleReload(player, module);
            } else if (slot == BACK_SLOT) {
                // The module list opens on a later tick, after this page has closed, instead of
                // inside the click event.
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> moduleManagerGUI.open(player));
            }
        }

        /**
         * Persists the new state with writeModuleState before enabling or disabling by name. It
         * then reopens the page with the same Module object so the items are rebuilt from its
         * current isEnabled. For example, an enabled module writes false, is disabled, and reopens
         * with a red status pane and a lime Enable button.
         */
        private void handleEnableDisable(Player player, Module module) {
            try {
                boolean wasEnabled = module.isEnabled();

                if (wasEnabled) {
                    plugin.getModuleManager().writeModuleState(module, false);
                    plugin.getModuleManager().disableModule(module.getName());
                    player.sendMessage(deserialize("<red>Module <gold>" + module.getDisplayName() + " <red>disabled."));
                } else {
                    plugin.getModuleManager().writeModuleState(module, true);
                    plugin.getModuleManager().enableModule(module.getName());
                    player.sendMessage(deserialize("<green>Module <gold>" + module.getDisplayName() + " <green>enabled."));
                }

                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> open(player, module));
            } catch (Exception e) {
                plugin.getLogger().severe("[ModulePageGUI] Error toggling module: " + e.getMessage());
                e.printStackTrace();
                player.sendMessage(deserialize("<red>An error occurred while toggling the module."));
            }
        }

        private void handleReload(Player player, Module module) {
            try {
                // Reloads are refused while the plugin reports that it is shutting down, and the
                // page stays open.
                if (plugin.isShuttingDown()) {
                    player.sendMessage(deserialize("<red>Cannot reload while plugin is shutting down."));
                    return;
                }

                // The reload is done by module name. On success the page is closed and reopened a
                // tick later for the same module.
                plugin.getModuleManager().reloadModule(module.getName());
                player.sendMessage(deserialize("<green>Module <gold>" + module.getDisplayName() + " <green>reloaded."));
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> open(player, module));
            } catch (Exception e) {
                plugin.getLogger().severe("[ModulePageGUI] Error reloading module: " + e.getMessage());
                e.printStackTrace();
                player.sendMessage(deserialize("<red>An error occurred while reloading the module."));
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof ModulePageHolder)) return;
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof ModulePageHolder) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Creates a new listener and registers it with the plugin manager. Until this runs, clicks on
     * module pages are neither cancelled nor acted on.
     */
    public void registerListener() {
        listener = new ModulePageListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * Detaches only the listener this object registered. Does nothing if registerListener never
     * ran.
     */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
