package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
 * A 54-slot menu listing entries in the 28 inner slots, with the black-pane border,
 * a back arrow at slot 49 and page arrows at 45/53 when the entries take more than one page.
 * Each open inventory carries a {@link Holder} that names its menu and page.
 * The SMPCore list menus all build on it, the material lists through {@link MaterialListMenu}.
 *
 * @param <K> what one entry stands for (a config key, a list entry, an id)
 */
abstract class PagedListMenu<K> {

    static final int BACK_SLOT = 49;
    static final int PREV_SLOT = 45;
    static final int NEXT_SLOT = 53;
    /** The 28 inner slots, rows 1-4 and columns 1-7: 10-16, 19-25, 28-34, 37-43. */
    private static final int[] ENTRY_SLOTS = IntStream.range(0, 28).map(i -> 10 + i / 7 * 9 + i % 7).toArray();

    protected final JettUnified plugin;
    protected final SMPCoreModule module;
    private final String title;
    private final String backHint;
    private MenuListener listener;

    PagedListMenu(JettUnified plugin, SMPCoreModule module, String title, String backHint) {
        this.plugin = plugin;
        this.module = module;
        this.title = title;
        this.backHint = backHint;
    }

    /** The entries to list, in order; read afresh on each open. */
    protected abstract List<K> entries();

    /** The item that shows one entry to this viewer. */
    protected abstract ItemStack icon(Player viewer, K entry);

    /** Acts on a click on an entry; true when the menu should reopen to show a change. */
    protected abstract boolean click(Player player, K entry, ClickType click);

    /** Opens the menu the back arrow leads to. */
    protected abstract void back(Player player);

    /** Extra items for free border slots, by slot. */
    protected Map<Integer, ItemStack> controls() {
        return Map.of();
    }

    /** Acts on a click on one of {@link #controls()}; true when the menu should reopen to show a change. */
    protected boolean control(Player player, int slot) {
        return false;
    }

    /** Acts on a click on an item in the player's own inventory; true when the menu should reopen to show a change. */
    protected boolean clickOwnItem(Player player, ItemStack item) {
        return false;
    }

    /**
     * The message that refuses every change (a click on an entry slot, a control or the player's
     * own inventory) and reopens the page, or null while changes can be made.
     */
    protected String locked() {
        return null;
    }

    /** A new, empty holder for one page; a menu that others must tell apart returns its own kind. */
    protected Holder newHolder() {
        return new Holder();
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        List<K> entries = entries();
        int pages = Math.max(1, (entries.size() + ENTRY_SLOTS.length - 1) / ENTRY_SLOTS.length);
        int shown = Math.max(0, Math.min(page, pages - 1));
        Map<Integer, ItemStack> controls = controls();
        Holder holder = newHolder();
        holder.menu = this;
        holder.page = shown;
        holder.entries = entries;
        holder.controls = controls.keySet();
        Inventory inventory = Bukkit.createInventory(holder, 54,
                Component.text(pages > 1 ? title + " §7- Page " + (shown + 1) + "/" + pages : title));
        holder.inventory = inventory;

        int start = shown * ENTRY_SLOTS.length;
        for (int i = 0; i < ENTRY_SLOTS.length && start + i < entries.size(); i++) {
            inventory.setItem(ENTRY_SLOTS[i], icon(player, entries.get(start + i)));
        }
        inventory.setItem(BACK_SLOT, item(Material.ARROW, "§cBack", "", "§7" + backHint));
        if (shown > 0) {
            inventory.setItem(PREV_SLOT, item(Material.ARROW, "§ePrevious Page", "", "§7Go to page " + shown));
        }
        if (shown < pages - 1) {
            inventory.setItem(NEXT_SLOT, item(Material.ARROW, "§eNext Page", "", "§7Go to page " + (shown + 2)));
        }
        controls.forEach(inventory::setItem);
        fillBorders(inventory);

        unregisterListener();
        listener = new MenuListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        player.openInventory(inventory);
    }

    /** Closes the menu and opens the given page a tick later. */
    protected void reopen(Player player, int page) {
        player.closeInventory();
        plugin.getServer().getScheduler().runTask(plugin, () -> open(player, page));
    }

    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    /** An item with a name and lore lines; an empty line stays empty. */
    static ItemStack item(Material material, String name, String... lore) {
        return describe(new ItemStack(material), name, List.of(lore));
    }

    /** Gives an item a name and lore lines; an empty line stays empty. */
    static ItemStack describe(ItemStack item, String name, List<String> lore) {
        return describe(item, name.isEmpty() ? Component.empty() : Component.text(name), lore);
    }

    /** Gives an item a styled name and lore lines; an empty line stays empty. */
    static ItemStack describe(ItemStack item, Component name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(name);
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(line.isEmpty() ? Component.empty() : Component.text(line));
            }
            meta.lore(lines);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /** "FIRE_ASPECT" or "fire_aspect" as "Fire Aspect". */
    static String pretty(String key) {
        StringBuilder out = new StringBuilder();
        for (String word : key.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private static void fillBorders(Inventory inventory) {
        ItemStack filler = item(Material.BLACK_STAINED_GLASS_PANE, "");
        for (int slot = 0; slot < 54; slot++) {
            boolean border = slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8;
            if (border && inventory.getItem(slot) == null) {
                inventory.setItem(slot, filler);
            }
        }
    }

    /** Marks an inventory as a page of one menu, with the entries and the control slots it shows. */
    public static class Holder implements InventoryHolder {
        private PagedListMenu<?> menu;
        private int page;
        private List<?> entries;
        private Set<Integer> controls;
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final class MenuListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof Holder holder) || holder.menu != PagedListMenu.this) {
                return;
            }
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) return;
            int slot = event.getRawSlot();
            if (slot < 0) return;
            boolean own = slot >= event.getInventory().getSize();
            boolean change = own || holder.controls.contains(slot) || indexOf(slot) >= 0;
            String locked = change ? locked() : null;
            if (locked != null) {
                player.sendMessage(Component.text(locked));
                reopen(player, holder.page);
                return;
            }

            if (own) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && !clicked.getType().isAir() && clickOwnItem(player, clicked)) {
                    reopen(player, holder.page);
                }
            } else if (slot == BACK_SLOT) {
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () -> back(player));
            } else if (slot == PREV_SLOT || slot == NEXT_SLOT) {
                ItemStack arrow = event.getInventory().getItem(slot);
                if (arrow != null && arrow.getType() == Material.ARROW) {
                    reopen(player, holder.page + (slot == PREV_SLOT ? -1 : 1));
                }
            } else if (holder.controls.contains(slot)) {
                if (control(player, slot)) {
                    reopen(player, holder.page);
                }
            } else {
                int index = indexOf(slot);
                if (index < 0) return;
                int entry = holder.page * ENTRY_SLOTS.length + index;
                if (entry >= holder.entries.size()) return;
                @SuppressWarnings("unchecked")
                K key = (K) holder.entries.get(entry);
                if (click(player, key, event.getClick())) {
                    reopen(player, holder.page);
                }
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof Holder holder && holder.menu == PagedListMenu.this) {
                event.setCancelled(true);
            }
        }

        private int indexOf(int slot) {
            for (int i = 0; i < ENTRY_SLOTS.length; i++) {
                if (ENTRY_SLOTS[i] == slot) return i;
            }
            return -1;
        }
    }
}
