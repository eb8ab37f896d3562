/*
 * Builds a 54-slot chest menu of quality-of-life feature toggles from a fixed, ordered map of
 * feature keys, using helpers inherited from the parent category GUI. It then redraws the death
 * chest entry so its lore shows the current expiration in minutes and the click hints. Each open
 * removes this instance's previous listener before registering a new one. The listener cancels
 * every click and drag in an inventory whose holder is tagged "qol". It sends right-clicks on the
 * death chest slot to the expiration adjuster and every other click to the parent's toggle
 * handling.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Quality of Life GUI.
 * Right-click on the Death Chest item adjusts its expiration time.
 */
public class QolMenu extends CategoryGUI {

    /**
     * Holds the listener registered by the latest open; it is null before the first open and after
     * unregisterListener.
     */
    private QolGuiListener listener;

    /**
     * Keys are the feature paths that persistToggle and the feature manager use. LinkedHashMap
     * keeps the order of the put calls below for any code that walks the map.
     */
    private static final Map<String, ToggleOption> OPTIONS = new LinkedHashMap<>();
    static {
        OPTIONS.put("qol.auto-smelt",
                new ToggleOption(Material.FURNACE, "Auto Smelt", "Automatically smelt mined ores."));
        OPTIONS.put("qol.tree-capitator",
                new ToggleOption(Material.OAK_LOG, "Timber", "Break entire trees with one chop."));
        OPTIONS.put("qol.vein-miner",
                new ToggleOption(Material.DIAMOND_ORE, "Vein Miner", "Mine connected ores at once."));
        OPTIONS.put("qol.double-doors",
                new ToggleOption(Material.OAK_DOOR, "Double Doors", "Open paired doors simultaneously."));
        OPTIONS.put("qol.silk-spawners",
                new ToggleOption(Material.SPAWNER, "Silk Spawners", "Allow mining spawners with silk touch."));
        OPTIONS.put("qol.auto-pickup",
                new ToggleOption(Material.HOPPER_MINECART, "Auto Pickup", "Auto collect broken blocks."));
        OPTIONS.put("qol.death-chest",
                new ToggleOption(Material.CHEST, "Death Chest", "Spawn a chest on death with items."));
        OPTIONS.put("qol.crop-replant",
                new ToggleOption(Material.WHEAT, "Crop Replant", "Auto replant crops after harvest."));
    }

    public QolMenu(JettUnified plugin, SMPCoreModule module, MainMenuGUI mainMenuGUI) {
        super(plugin, module, mainMenuGUI);
    }

    @Override
    public void open(Player player) {
        createInventory(54, "\u00a76Quality Of Life");
        populateOptions();
        // Runs after populateOptions, so the custom death chest item is the last thing written to
        // that slot before fillBorders.
        refreshDeathChestItem();
        fillBorders();

        // Without this, each reopen would stack another listener on the same events. Every stacked
        // listener passes the "qol" tag check, so one right-click would change the expiration once
        // per listener.
        unregisterListener();
        listener = new QolGuiListener();
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        player.openInventory(inventory);
    }

    /**
     * A negative result means the key was not found, and refreshDeathChestItem treats that as
     * nothing to draw.
     */
    private int deathChestSlot() {
        return findOptionSlot("qol.death-chest", OPTIONS);
    }

    private void refreshDeathChestItem() {
        int slot = deathChestSlot();
        // Also guards against a missing inventory and against a slot index outside it.
        if (slot < 0 || inventory == null || slot >= inventory.getSize()) return;

        boolean enabled = module.getFeatureManager().isEnabled("qol.death-chest");
        int expiration = module.getDeathChestManager().getExpirationMinutes();

        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        meta.displayName(deserialize("<gold><bold>Death Chest</bold></gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        if (enabled) {
            lore.add(Component.text("\u00a7a\u25cf \u00a7aEnabled"));
        } else {
            lore.add(Component.text("\u00a74\u25cf \u00a7cDisabled"));
        }
        lore.add(Component.empty());
        lore.add(Component.text("\u00a77Spawn a chest on death with items."));
        lore.add(Component.text("\u00a77Expires after: \u00a7e" + expiration + " minute(s)"));
        lore.add(Component.empty());
        if (enabled) {
            lore.add(Component.text("\u00a77Left-click to \u00a7cdisable\u00a77."));
        } else {
            lore.add(Component.text("\u00a77Left-click to \u00a7aenable\u00a77."));
        }
        lore.add(Component.text("\u00a77Right-click: \u00a7a+1 minute"));
        lore.add(Component.text("\u00a77Shift + Right-click: \u00a7c-1 minute"));

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
    }

    private void adjustDeathChestExpiration(Player player, int delta) {
        int current = module.getDeathChestManager().getExpirationMinutes();
        // The expiration never goes below one minute. At 1 minute, Shift + Right-click gives
        // max(1, 0) = 1, so the value stays at 1.
        int updated = Math.max(1, current + delta);
        module.getDeathChestManager().setExpirationMinutes(updated);
        player.sendMessage(deserialize("<green>\u2714 <white>Death Chest expiration set to <gold>" +
                updated + " minute(s)</gold><white>.</white></white></green>"));
        // The menu is closed and then reopened on the next scheduler tick, so the death chest lore
        // is rebuilt with the new value.
        player.closeInventory();
        plugin.getServer().getScheduler().runTask(plugin, () -> open(player));
    }

    @Override protected String getCategoryName()        { return "Quality Of Life"; }
    @Override protected String getCategoryDescription() { return "Vein miner, timber, auto smelt, and more."; }
    @Override protected Material getCategoryIcon()      { return Material.NETHER_STAR; }
    @Override protected String getCategoryConfigPath()  { return "qol"; }
    @Override protected Map<String, ToggleOption> getOptions() { return OPTIONS; }

    @Override
    protected void persistToggle(String key, boolean enabled) {
        // Stores the toggle under the "qol" section, keyed by the same path used in OPTIONS.
        module.getFeatureManager().setFlatFeature("qol", key, enabled);
    }

    /**
     * Safe to call repeatedly. After the first call the field is null and later calls do nothing.
     */
    public void unregisterListener() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    // -------------------------------------------------------------------------
    // Listener
    // -------------------------------------------------------------------------

    public final class QolGuiListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Inventories from other menus, or from category menus with another tag, are left
            // untouched.
            if (!(event.getInventory().getHolder() instanceof CategoryHolder holder)) return;
            if (!"qol".equals(holder.getGuiTag())) return;
            // The click is cancelled before the player and slot checks, so items cannot be moved
            // even when those checks return early.
            event.setCancelled(true);

            if (!(event.getWhoClicked() instanceof Player player)) return;
            int slot = event.getRawSlot();
            // A raw slot at or beyond the top inventory's size is in the player's own inventory.
            // It stays cancelled but is otherwise ignored.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // Death Chest custom handling
            if (event.getClick().isRightClick() && slot == deathChestSlot()) {
                // Shift + Right-click subtracts one minute and a plain right-click adds one. A
                // left-click on this slot falls through to the normal enable/disable toggle.
                adjustDeathChestExpiration(player, event.getClick().isShiftClick() ? -1 : 1);
                return;
            }

            handleClick(slot, player, OPTIONS);
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof CategoryHolder holder &&
                    "qol".equals(holder.getGuiTag())) {
                // Dragging would bypass the click handler, so it is cancelled for the same tagged
                // menus.
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // Nothing is released on close. The listener stays registered until the next open or
            // an explicit unregisterListener.
            if (!(event.getInventory().getHolder() instanceof CategoryHolder)) return;
        }
    }
}
