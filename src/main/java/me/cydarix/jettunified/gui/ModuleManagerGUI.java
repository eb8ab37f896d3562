/*
 * Builds and serves the top-level module menu. open lists the module manager's sorted modules as
 * items, one per slot starting at slot 0, and fills the bottom row with black panes. The nested
 * listener maps a click on slot N back to the Nth module of a freshly fetched sorted list. It then
 * routes to either the sub-module menu or the per-module page, both created once in the
 * constructor and shared through getters. The holder type marks inventories as this menu, and
 * clicks are handled only after registerListener has run.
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

public class ModuleManagerGUI {

    private final JettUnified plugin;
    private final ModulePageGUI modulePageGUI;
    private final SMPCoreSubModulesGUI smpCoreSubModulesGUI;
    /**
     * Null until registerListener runs. unregisterListener uses it to detach only the instance
     * that was registered.
     */
    private ModulesGuiListener listener;

    public ModuleManagerGUI(JettUnified plugin) {
        this.plugin = plugin;
        this.modulePageGUI = new ModulePageGUI(plugin, this);
        this.smpCoreSubModulesGUI = new SMPCoreSubModulesGUI(plugin, this);
    }

    public void open(Player player) {
        try {
            // Item position equals the index in this list, and the click handler relies on getting
            // the same order when it fetches the list again.
            List<Module> modules = plugin.getModuleManager().getModulesSorted();
            int size = calculateSize(modules.size());

            // The holder is created before the inventory because createInventory needs it. Its
            // inventory is set just after, so the two reference each other.
            ModulesGuiHolder holder = new ModulesGuiHolder();
            Inventory inventory = Bukkit.createInventory(holder, size,
                    deserialize(getMessage("gui-modules-title", "<gold>JettUnified Modules</gold>")));
            holder.setInventory(inventory);

            int staticSlots = 9;
            // The last row is reserved for filler. For example, 10 modules give 27 slots with 18
            // for modules, and at 54 slots at most 45 modules get an item.
            int maxModuleSlots = size - staticSlots;
            for (int i = 0; i < modules.size() && i < maxModuleSlots; i++) {
                Module module = modules.get(i);
                inventory.setItem(i, createModuleItem(module));
            }

            ItemStack filler = createFillerPane();

            // Only empty bottom-row slots get a pane. Empty slots above stay empty, and the
            // listener ignores clicks on them.
            for (int i = size - 9; i < size; i++) {
                if (inventory.getItem(i) == null) {
                    inventory.setItem(i, filler);
                }
            }

            player.openInventory(inventory);
        } catch (Exception e) {
            plugin.getLogger().severe("[ModuleManagerGUI] Error opening module GUI: " + e.getMessage());
            e.printStackTrace();
            player.sendMessage(deserialize("<red>An error occurred while opening the Module Manager."));
        }
    }

    /**
     * Picks the smallest size that fits the modules plus one filler row: up to 9 modules give 18
     * slots, 10 to 18 give 27, 19 to 27 give 36 and 28 to 36 give 45. Anything above that is
     * capped at 54.
     */
    private int calculateSize(int moduleCount) {
        int usableSlots = moduleCount;
        if (usableSlots <= 9) return 18;
        if (usableSlots <= 18) return 27;
        if (usableSlots <= 27) return 36;
        if (usableSlots <= 36) return 45;
        return 54;
    }

    private ItemStack createModuleItem(Module module) {
        boolean enabled = module.isEnabled();
        // Disabled modules show gray stained glass instead of their own icon, and a module with no
        // icon falls back to paper.
        Material icon = enabled ? module.getIcon() : Material.GRAY_STAINED_GLASS;
        if (icon == null) icon = Material.PAPER;
        
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String statusSymbol = enabled 
            ? "<dark_green>● <green>Enabled</green></dark_green>" 
            : "<dark_red>● <red>Disabled</red></dark_red>";
        
        // The configured name template is looked up and then has its <display_name> placeholder
        // replaced. The default already contains the name.
        meta.displayName(deserialize(getMessage("gui-module-name", "<gold>" + module.getDisplayName() + "</gold>")
                .replace("<display_name>", module.getDisplayName())));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(deserialize("<gray>Status: " + statusSymbol));

        // The description, commands and permission sections are each added only when present and
        // non-empty, each after a blank spacer line.
        if (module.getDescription() != null && !module.getDescription().isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<white>" + module.getDescription()));
        }

        List<String> commands = module.getCommands();
        if (commands != null && !commands.isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<dark_gray>Commands:"));
            for (String cmd : commands) {
                lore.add(deserialize("<gray>  " + cmd));
            }
        }

        if (module.getPermission() != null && !module.getPermission().isEmpty()) {
            lore.add(Component.empty());
            lore.add(deserialize("<dark_gray>Permission: <gray>" + module.getPermission()));
        }

        lore.add(Component.empty());
        lore.add(deserialize("<dark_gray>Click to manage."));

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
     * result equal to the full key itself, or any exception all yield the default.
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

    public ModulePageGUI getModulePageGUI() {
        return modulePageGUI;
    }

    public SMPCoreSubModulesGUI getSMPCoreSubModulesGUI() {
        return smpCoreSubModulesGUI;
    }

    public static final class ModulesGuiHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public final class ModulesGuiListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Acts only on clicks by a player in an inventory whose holder is a ModulesGuiHolder.
            if (!(event.getWhoClicked() instanceof Player player)) return;
            if (!(event.getInventory().getHolder() instanceof ModulesGuiHolder)) return;

            // Cancelled before the slot check, so no click made while this menu is open moves
            // items, including clicks in the player's own inventory.
            event.setCancelled(true);

            int slot = event.getRawSlot();
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            ItemStack clicked = event.getInventory().getItem(slot);
            if (clicked == null) return;
            if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return;

            // The list is fetched again here, so slot N maps to the Nth module at click time.
            // Filler panes and slots past the end of the list are skipped.
            List<Module> modules = plugin.getModuleManager().getModulesSorted();
            if (slot >= modules.size()) return;

            Module module = modules.get(slot);
            player.closeInventory();

            // A module named smpcore, in any letter case, opens the sub-module menu instead of the
            // generic page.
            if ("smpcore".equalsIgnoreCase(module.getName())) {
                // The next menu opens on a later server tick, after the close above, rather than
                // inside this click event.
                plugin.getServer().getScheduler().runTask(plugin, () -> smpCoreSubModulesGUI.open(player));
            } else {
                plugin.getServer().getScheduler().runTask(plugin, () -> modulePageGUI.open(player, module));
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof ModulesGuiHolder)) return;
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof ModulesGuiHolder) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Creates a new listener and registers it with the plugin manager. Until this runs, clicks on
     * this menu are neither cancelled nor routed.
     */
    public void registerListener() {
        listener = new ModulesGuiListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
