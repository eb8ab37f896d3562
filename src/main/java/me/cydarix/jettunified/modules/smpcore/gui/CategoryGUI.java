/*
 * Gives toggle menus their shared machinery. createInventory makes the inventory with a
 * CategoryHolder tagged by the category path. populateOptions draws the info item, one toggle per
 * option in the map's iteration order, and the back arrow. fillBorders then puts filler panes into
 * the empty edge slots. createInventory must run first, because the other steps write into the
 * inventory field. A click is mapped back to its option by position in OPTION_SLOTS, so the
 * options map must iterate in the same order when drawing and when clicking. A toggle flips the
 * feature, saves it via persistToggle, and reopens the menu so it is redrawn.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base of a category menu: one toggle item per feature, an info item, a border and a back arrow.
 */
public abstract class CategoryGUI {

    /**
     * Top row, middle column.
     */
    protected static final int INFO_SLOT = 4;
    /**
     * Bottom row, middle column of a six-row inventory.
     */
    protected static final int BACK_SLOT = 49;

    /**
     * The inner seven columns of rows two to five: 28 slots that never touch the border
     * fillBorders paints. Options past the 28th are not shown.
     */
    private static final List<Integer> OPTION_SLOTS = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    protected final JettUnified plugin;
    protected final SMPCoreModule module;
    protected final MainMenuGUI mainMenuGUI;
    /**
     * Set by createInventory; null before it runs.
     */
    protected Inventory inventory;

    protected CategoryGUI(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        this.plugin = plugin;
        this.module = module;
        this.mainMenuGUI = mainMenuGUI;
    }

    public abstract void open(Player player);

    protected abstract String getCategoryName();

    protected abstract String getCategoryDescription();

    protected abstract Material getCategoryIcon();

    /** The features' path prefix, also the tag of the menu's holder. */
    protected abstract String getCategoryConfigPath();

    /** The toggles by feature path, in display order. */
    protected abstract Map<String, ToggleOption> getOptions();

    /** Saves a toggle; by default as the feature of that path. */
    protected void persistToggle(String key, boolean enabled) {
        // Subclasses override this to store a toggle elsewhere; the shown default goes through the
        // feature manager.
        module.getFeatureManager().setFeature(key, enabled);
    }

    protected void createInventory(int size, String title) {
        // The holder has to exist before the inventory is created, and it is given that inventory
        // afterwards so getInventory returns it.
        CategoryHolder holder = new CategoryHolder(getCategoryConfigPath());
        inventory = plugin.getServer().createInventory(holder, size, Component.text(title));
        holder.inventory = inventory;
    }

    protected void populateOptions() {
        inventory.setItem(INFO_SLOT, createItem(getCategoryIcon(), getCategoryName(),
                List.of(Component.empty(), Component.text("\u00a77" + getCategoryDescription()))));
        int index = 0;
        for (Map.Entry<String, ToggleOption> entry : getOptions().entrySet()) {
            // Stops at the last option slot, so extra options are left out.
            if (index >= OPTION_SLOTS.size()) break;
            ToggleOption option = entry.getValue();
            // The status is read from the feature manager on every draw.
            boolean enabled = module.getFeatureManager().isEnabled(entry.getKey());
            inventory.setItem(OPTION_SLOTS.get(index++), createItem(option.icon(), option.name(), List.of(
                    Component.empty(),
                    Component.text(enabled ? "\u00a7a\u25cf \u00a7aEnabled" : "\u00a74\u25cf \u00a7cDisabled"),
                    Component.empty(),
                    Component.text("\u00a77" + option.description()),
                    Component.empty(),
                    Component.text(enabled ? "\u00a77Click to \u00a7cdisable\u00a77." : "\u00a77Click to \u00a7aenable\u00a77."))));
        }
        inventory.setItem(BACK_SLOT, createItem(Material.ARROW, "\u00a7cBack",
                List.of(Component.empty(), Component.text("\u00a77Return to main menu."))));
    }

    /**
     * Gives -1 when the key is missing or beyond the 28th slot; e.g. the third key has index 2,
     * which maps to slot 12.
     */
    protected int findOptionSlot(String key, Map<String, ToggleOption> options) {
        int index = new ArrayList<>(options.keySet()).indexOf(key);
        return index >= 0 && index < OPTION_SLOTS.size() ? OPTION_SLOTS.get(index) : -1;
    }

    /** The back arrow returns to the main menu; a toggle switches its feature and reopens the menu. */
    protected void handleClick(int slot, Player player, Map<String, ToggleOption> options) {
        if (slot == BACK_SLOT) {
            player.closeInventory();
            // The main menu opens on the next tick, after this inventory is closed.
            plugin.getServer().getScheduler().runTask(plugin, () -> mainMenuGUI.open(player));
            return;
        }
        List<String> keys = new ArrayList<>(options.keySet());
        // Slot 19 has index 7 and selects the eighth key; border slots and empty option slots give
        // an index out of range and are ignored.
        int index = OPTION_SLOTS.indexOf(slot);
        if (index < 0 || index >= keys.size()) return;

        String key = keys.get(index);
        // The new state is the opposite of the one currently stored.
        boolean enabled = !module.getFeatureManager().isEnabled(key);
        persistToggle(key, enabled);
        String name = options.get(key).name();
        player.sendMessage(Component.text(enabled
                ? "\u00a7a\u2714 \u00a77" + name + " \u00a77has been \u00a7aenabled\u00a77."
                : "\u00a7c\u2716 \u00a77" + name + " \u00a77has been \u00a7cdisabled\u00a77."));
        player.closeInventory();
        // Reopening calls the subclass's open, which draws the menu again with the new status.
        plugin.getServer().getScheduler().runTask(plugin, () -> open(player));
    }

    protected void fillBorders() {
        ItemStack filler = createItem(Material.BLACK_STAINED_GLASS_PANE, "", List.of());
        int size = inventory.getSize();
        for (int i = 0; i < size; i++) {
            // With size 54, the border is slots 0–8, 45–53, and columns 0 and 8. Only empty slots
            // are filled, so the info item and back arrow stay.
            boolean border = i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8;
            if (border && inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    protected Component deserialize(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        try {
            // MiniMessage is tried only when the text contains both angle brackets; if parsing
            // throws, the text is shown as plain text.
            if (text.contains("<") && text.contains(">")) {
                return MiniMessage.miniMessage().deserialize(text);
            }
        } catch (Exception ignored) {}
        return Component.text(text);
    }

    private ItemStack createItem(Material material, String name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Some materials (e.g. air) have no meta, so the item is returned bare.
        if (meta == null) return item;
        // Names starting with a section sign (legacy colour code) and empty names are used as they
        // are; any other name is wrapped in gold bold MiniMessage tags.
        meta.displayName(name.startsWith("\u00a7") || name.isEmpty() ? Component.text(name)
                : deserialize("<gold><bold>" + name + "</bold></gold>"));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /** The holder of a category menu, tagged with its category. */
    public static final class CategoryHolder implements InventoryHolder {
        private final String guiTag;
        private Inventory inventory;

        public CategoryHolder(String guiTag) {
            this.guiTag = guiTag;
        }

        public String getGuiTag() {
            return guiTag;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** One toggle of the menu: its icon, name and one line of description. */
    public record ToggleOption(Material icon, String name, String description) {
    }
}
