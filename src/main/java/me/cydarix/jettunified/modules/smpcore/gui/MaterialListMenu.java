package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base of the SMPCore menus that list one manager's materials: the entries on the 28 inner
 * slots with page arrows, a toggle of the sub-module's {@code enabled} key, a back arrow to the
 * main menu, and an item clicked in the player's own inventory to add its material.
 */
public abstract class MaterialListMenu {

    private static final int SIZE = 54;
    private static final int TOGGLE_SLOT = 4;
    private static final int BACK_SLOT = 49;
    private static final int PREV_SLOT = 45;
    private static final int NEXT_SLOT = 53;
    private static final List<Integer> ENTRY_SLOTS = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );
    private static final int ITEMS_PER_PAGE = ENTRY_SLOTS.size();

    protected final JettUnified plugin;
    protected final SMPCoreModule module;
    private final MainMenuGUI mainMenuGUI;
    private final String subModule;
    private final String title;
    private final Material icon;
    private MenuListener listener;

    /**
     * @param subModule the sub-module's file name (SmpCoreModules/&lt;subModule&gt;.yml)
     * @param title the menu's name, also the toggle's
     * @param icon the toggle's item
     */
    protected MaterialListMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI,
                               String subModule, String title, Material icon) {
        this.plugin = plugin;
        this.module = module;
        this.mainMenuGUI = mainMenuGUI;
        this.subModule = subModule;
        this.title = title;
        this.icon = icon;
    }

    /** A new, empty holder of the menu's own kind. */
    protected abstract MenuHolder newHolder();

    /** Whether the manager counts the sub-module as on. */
    protected abstract boolean isEnabled();

    /** The manager's entries, in display order. */
    protected abstract List<Material> entries();

    /** The lore of an entry, below its name. */
    protected abstract List<String> entryLore(Material material);

    /** What the sub-module does, shown on the toggle. */
    protected abstract List<String> description();

    /** Edits an entry for a click on it; the message to send, or null when nothing changed. */
    protected abstract String editEntry(Material material, ClickType click);

    /** Adds a material clicked in the player's own inventory; the message to send. */
    protected abstract String addEntry(Material material);

    public void open(Player player) {
        open(player, 0);
    }

    private void open(Player player, int page) {
        List<Material> entries = entries();
        int pages = Math.max(1, (entries.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
        int current = Math.max(0, Math.min(page, pages - 1));

        MenuHolder holder = newHolder();
        holder.menu = this;
        holder.page = current;
        holder.entries = entries;
        String fullTitle = "§6" + title + (pages > 1 ? " §7- Page " + (current + 1) + "/" + pages : "");
        Inventory inv = plugin.getServer().createInventory(holder, SIZE, Component.text(fullTitle));
        holder.inventory = inv;

        int start = current * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE && start + i < entries.size(); i++) {
            Material material = entries.get(start + i);
            inv.setItem(ENTRY_SLOTS.get(i), createItem(material,
                    deserialize("<gold><bold>" + prettyName(material) + "</bold></gold>"), entryLore(material)));
        }
        inv.setItem(TOGGLE_SLOT, createToggleItem());
        inv.setItem(BACK_SLOT, createItem(Material.ARROW, Component.text("§cBack"), List.of("§7Return to main menu.")));
        if (current > 0) {
            inv.setItem(PREV_SLOT, createItem(Material.ARROW, Component.text("§ePrevious Page"),
                    List.of("§7Go to page " + current)));
        }
        if (current < pages - 1) {
            inv.setItem(NEXT_SLOT, createItem(Material.ARROW, Component.text("§eNext Page"),
                    List.of("§7Go to page " + (current + 2))));
        }
        fillBorders(inv);

        unregisterListener();
        listener = new MenuListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        player.openInventory(inv);
    }

    private ItemStack createToggleItem() {
        boolean enabled = isEnabled();
        List<String> lore = new ArrayList<>();
        lore.add(enabled ? "§a● §aEnabled" : "§4● §cDisabled");
        lore.add("");
        for (String line : description()) {
            lore.add("§7" + line);
        }
        lore.add("");
        lore.add("§7Click an item in your inventory to add it.");
        lore.add(enabled ? "§7Click to §cdisable§7." : "§7Click to §aenable§7.");
        return createItem(icon, deserialize("<gold><bold>" + title + "</bold></gold>"), lore);
    }

    /** Switches the sub-module's enabled key in its own file; the managers read it on each check. */
    private String toggle() {
        YamlConfiguration config = module.getFeatureManager().getModuleConfig(subModule);
        boolean enabled = !config.getBoolean("enabled", false);
        module.getFeatureManager().setFlatFeature(subModule, subModule + ".enabled", enabled);
        return enabled ? "§a✔ §7" + title + " §aenabled§7." : "§c✖ §7" + title + " §cdisabled§7.";
    }

    /** A black pane on every empty border slot. */
    private void fillBorders(Inventory inv) {
        ItemStack filler = createItem(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        for (int i = 0; i < SIZE; i++) {
            boolean border = i < 9 || i >= SIZE - 9 || i % 9 == 0 || i % 9 == 8;
            if (border && inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }
    }

    private ItemStack createItem(Material material, Component name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(name);
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.empty());
            lore.forEach(line -> lines.add(Component.text(line)));
            meta.lore(lines);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private Component deserialize(String input) {
        try {
            return MiniMessage.miniMessage().deserialize(input);
        } catch (Exception ignored) {
            return Component.text(input);
        }
    }

    /** DIAMOND_SWORD as "Diamond Sword". */
    protected static String prettyName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /** The amount a click moves a value by: left up, right down, shift ten at a time; 0 for other clicks. */
    protected static int clickDelta(ClickType click) {
        int step = click.isShiftClick() ? 10 : 1;
        return click.isRightClick() ? -step : click.isLeftClick() ? step : 0;
    }

    /** Unregisters the click/drag listener for this menu. */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    /** The holder of a menu's inventory: which menu, which page and the entries it shows. */
    public abstract static class MenuHolder implements InventoryHolder {
        private MaterialListMenu menu;
        private Inventory inventory;
        private int page;
        private List<Material> entries = List.of();

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public final class MenuListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof MenuHolder holder) || holder.menu != MaterialListMenu.this) {
                return;
            }
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) return;

            int slot = event.getRawSlot();
            boolean edit = slot >= SIZE || slot == TOGGLE_SLOT || ENTRY_SLOTS.contains(slot);
            if (edit && module.getFeatureManager().getModuleConfig(subModule) == null) {
                // The sub-module is off in the module manager: its file is not loaded, so nothing would be saved.
                reopen(player, holder.page, "§c✖ §7" + title + " is turned off in the module manager.");
                return;
            }
            if (slot >= SIZE) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && !clicked.getType().isAir()) {
                    reopen(player, holder.page, addEntry(clicked.getType()));
                }
                return;
            }
            if (slot == BACK_SLOT) {
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> mainMenuGUI.open(player));
            } else if (slot == TOGGLE_SLOT) {
                reopen(player, holder.page, toggle());
            } else if (slot == PREV_SLOT && holder.page > 0) {
                reopen(player, holder.page - 1, null);
            } else if (slot == NEXT_SLOT && (holder.page + 1) * ITEMS_PER_PAGE < holder.entries.size()) {
                reopen(player, holder.page + 1, null);
            } else {
                int index = ENTRY_SLOTS.indexOf(slot) + holder.page * ITEMS_PER_PAGE;
                if (ENTRY_SLOTS.contains(slot) && index < holder.entries.size()) {
                    String message = editEntry(holder.entries.get(index), event.getClick());
                    if (message != null) reopen(player, holder.page, message);
                }
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof MenuHolder holder && holder.menu == MaterialListMenu.this) {
                event.setCancelled(true);
            }
        }

        /** Sends the message, if any, and opens the page again a tick later. */
        private void reopen(Player player, int page, String message) {
            if (message != null) player.sendMessage(Component.text(message));
            player.closeInventory();
            plugin.getServer().getScheduler().runTask(plugin, () -> open(player, page));
        }
    }
}
