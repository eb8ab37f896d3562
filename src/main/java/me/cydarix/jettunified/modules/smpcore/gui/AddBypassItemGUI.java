/*
 * Shows a 27-slot chest screen where a player puts an item in the middle slot and confirms, which
 * appends a one-count serialized copy of that item to the bypass-items list of the enchantlimiter
 * module config. open builds the screen with an AddBypassHolder and registers one
 * AddBypassListener per instance on first use. That listener recognizes the screen by its holder,
 * cancels clicks on the fixed slots, moves items in and out of the center slot itself, and
 * refreshes the confirm button a tick later. Back and confirm both reopen BypassItemsGUI at page 0
 * on the next tick, and closing with a real item still in the center hands it back.
 */
package me.cydarix.jettunified.modules.smpcore.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.FeatureManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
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

public class AddBypassItemGUI {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    private final BypassItemsGUI bypassItemsGUI;
    /**
     * Created lazily by open and then reused by every screen this instance opens, so its flag is
     * shared among them; it is null again after unregisterListener.
     */
    private AddBypassListener listener;

    /**
     * Raw slot indices in three rows of nine: 13 is the middle of row two, 22 the middle of the
     * bottom row and 18 the bottom-left corner.
     */
    private static final int CENTER_SLOT = 13;
    private static final int CONFIRM_SLOT = 22;

    private static final int BACK_SLOT = 18;

    public AddBypassItemGUI(JettUnified plugin, SMPCoreModule module, BypassItemsGUI bypassItemsGUI) {
        this.plugin = plugin;
        this.module = module;
        this.bypassItemsGUI = bypassItemsGUI;
    }

    public void open(Player player) {
        AddBypassHolder holder = new AddBypassHolder();
        // The holder is passed at creation and only gets its inventory afterwards; the listener
        // methods use the holder type, not the title, to recognize this screen.
        Inventory inventory = Bukkit.createInventory(holder, 27,
            Component.text("§6Add Bypass Item"));
        holder.setInventory(inventory);

        inventory.setItem(CENTER_SLOT, createPlaceholderItem());
        inventory.setItem(CONFIRM_SLOT, createConfirmItem(false));
        inventory.setItem(BACK_SLOT, createBackItem());

        // Must run after the center, confirm and back items are placed, because the row-two loop
        // only fills empty slots and so leaves slot 13 alone.
        fillBorders(inventory);

        // Registering only when null keeps repeated opens from stacking duplicate handlers that
        // would each process the same click.
        if (listener == null) {
            listener = new AddBypassListener();
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        }
        // Cleared on each open so an earlier pickup or confirm cannot make the close handler skip
        // returning an item on this screen.
        listener.centerItemPickedUp = false;
        player.openInventory(inventory);
    }

    private ItemStack createPlaceholderItem() {
        ItemStack item = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text("§aDrop Item Here"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("§7Drag an item into this slot"));
        lore.add(Component.text("§7to make it bypass enchantment"));
        lore.add(Component.text("§7blocks and level limits."));
        meta.lore(lore);

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * hasItem chooses between the green ready lore and the red hint that asks for an item first;
     * the listener recomputes it from the center slot.
     */
    private ItemStack createConfirmItem(boolean hasItem) {
        ItemStack item = new ItemStack(Material.END_CRYSTAL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(Component.text("§b§lConfirm"));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        if (hasItem) {
            lore.add(Component.text("§a● §aClick to add item to bypass list"));
            lore.add(Component.empty());
            lore.add(Component.text("§7This item type will be able to use"));
            lore.add(Component.text("§7any blocked or limited enchantment."));
        } else {
            lore.add(Component.text("§c● §7Place an item in the slot first"));
            lore.add(Component.empty());
            lore.add(Component.text("§7Drag an item to the green pane above,"));
            lore.add(Component.text("§7then click this to confirm."));
        }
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
        lore.add(Component.text("§7Return to Bypass Items."));
        meta.lore(lore);

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills the top row, then the empty slots of row two, then the bottom row except confirm and
     * back, all with one shared black pane.
     */
    private void fillBorders(Inventory inventory) {
        ItemStack filler = createFillerPane();

        for (int i = 0; i < 9; i++) {
            if (i != CENTER_SLOT) {
                inventory.setItem(i, filler);
            }
        }
        for (int i = 9; i < 18; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
        for (int i = 18; i < 27; i++) {
            if (i != CONFIRM_SLOT && i != BACK_SLOT) {
                inventory.setItem(i, filler);
            }
        }
    }

    private ItemStack createFillerPane() {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // An empty display name gives the pane a blank tooltip title.
            meta.displayName(Component.empty());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            filler.setItemMeta(meta);
        }
        return filler;
    }

    /**
     * Any lime stained glass pane counts as the placeholder, as do null and air, so an empty
     * center and the green pane are treated alike.
     */
    private boolean isPlaceholder(ItemStack item) {
        return item == null
                || item.getType() == Material.AIR
                || item.getType() == Material.LIME_STAINED_GLASS_PANE;
    }

    /** Puts the item in the player's inventory and drops at their feet what does not fit. */
    private void giveOrDrop(HumanEntity player, ItemStack item) {
        // addItem returns a map of the portions that did not fit; an empty map means nothing is
        // dropped.
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    public void unregisterListener() {
        if (listener != null) {
            // Nulling the field lets the next open register a fresh listener.
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    public static final class AddBypassHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public final class AddBypassListener implements Listener {

        /**
         * Set once the center item has left the slot by pickup or confirm; the close handler then
         * skips its return when the slot holds no real item.
         */
        private boolean centerItemPickedUp = false;

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof AddBypassHolder)) return;

            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            // Raw slots 0 to 26 are this screen, higher values are the player's own inventory, and
            // clicks outside the window are negative.
            int slot = event.getRawSlot();

            if (slot == BACK_SLOT) {
                event.setCancelled(true);
                ItemStack centerItem = event.getInventory().getItem(CENTER_SLOT);
                // The real item goes back to the player and the placeholder is restored before
                // closing, so the close handler finds nothing to return a second time.
                if (centerItem != null && !isPlaceholder(centerItem)) {
                    giveOrDrop(player, centerItem);
                    event.getInventory().setItem(CENTER_SLOT, createPlaceholderItem());
                }
                player.closeInventory();
                // Opening the next screen is deferred one tick instead of being done inside the
                // click handler of the current one.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    bypassItemsGUI.open(player, 0));
                return;
            }

            if (slot == CONFIRM_SLOT) {
                event.setCancelled(true);
                ItemStack centerItem = event.getInventory().getItem(CENTER_SLOT);

                if (isPlaceholder(centerItem)) {
                    player.sendMessage(Component.text("§c✖ §7Place an item in the slot first."));
                    return;
                }

                FeatureManager fm = module.getFeatureManager();
                YamlConfiguration config = fm.getModuleConfig("enchantlimiter");
                // Without the config the click stays cancelled and nothing is saved or returned.
                if (config == null) return;

                List<Map<?, ?>> bypassList = config.getMapList("bypass-items");
                ItemStack itemToAdd = centerItem.clone();
                ItemStack returnedItem = centerItem.clone();
                // Only the saved copy is cut to one; for a stack of 5 swords the config gets an
                // entry with amount 1 and returnedItem still holds all 5 for the player.
                itemToAdd.setAmount(1);

                Map<String, Object> serialized = itemToAdd.serialize();
                bypassList.add(serialized);
                config.set("bypass-items", bypassList);
                fm.saveModuleConfig("enchantlimiter");

                // The center goes back to the placeholder before closing, so the close handler
                // gives nothing beyond the returnedItem handed over below.
                event.getInventory().setItem(CENTER_SLOT, createPlaceholderItem());
                event.getInventory().setItem(CONFIRM_SLOT, createConfirmItem(false));

                centerItemPickedUp = true;
                giveOrDrop(player, returnedItem);
                player.sendMessage(Component.text("§a✔ §7Item added to bypass list."));
                player.closeInventory();
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    bypassItemsGUI.open(player, 0));
                return;
            }

            if (slot == CENTER_SLOT) {
                // Vanilla movement is cancelled for every click type, and the branches below make
                // the moves themselves; click types not listed leave the slots unchanged.
                event.setCancelled(true);

                ClickType click = event.getClick();
                ItemStack cursor = event.getCursor();
                ItemStack centerItem = event.getInventory().getItem(CENTER_SLOT);

                boolean centerHasReal = centerItem != null && !isPlaceholder(centerItem);
                boolean cursorHasItem = cursor != null && cursor.getType() != Material.AIR;

                // A shift-click with an item on the cursor places exactly one of it, returning any
                // real center item to the player first.
                if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
                    if (cursorHasItem) {
                        if (centerHasReal) {
                            giveOrDrop(player, centerItem);
                        }
                        ItemStack toPlace = cursor.clone();
                        toPlace.setAmount(1);
                        event.getInventory().setItem(CENTER_SLOT, toPlace);
                        
                        // For example, a cursor of 16 diamonds leaves one in the center and 15 on
                        // the cursor; a single item empties the cursor.
                        if (cursor.getAmount() > 1) {
                            cursor.setAmount(cursor.getAmount() - 1);
                        } else {
                            event.getWhoClicked().setItemOnCursor(null);
                        }
                    }
                } else if (click == ClickType.NUMBER_KEY) {
                    // The hotbar button gives an index from 0 to 8, which is also that item's slot
                    // in the player inventory.
                    int hotbarSlot = event.getHotbarButton();
                    ItemStack hotbarItem = player.getInventory().getItem(hotbarSlot);
                    boolean hotbarHas = hotbarItem != null && hotbarItem.getType() != Material.AIR;

                    // Here whole stacks swap between the hotbar slot and the center, with no cut
                    // to one item.
                    if (centerHasReal && hotbarHas) {
                        player.getInventory().setItem(hotbarSlot, centerItem.clone());
                        event.getInventory().setItem(CENTER_SLOT, hotbarItem.clone());
                    } else if (centerHasReal) {
                        player.getInventory().setItem(hotbarSlot, centerItem.clone());
                        // The slot is left null rather than holding the placeholder; isPlaceholder
                        // treats both as empty, so the confirm button turns red on refresh.
                        event.getInventory().setItem(CENTER_SLOT, null);
                        centerItemPickedUp = true;
                    } else if (hotbarHas) {
                        event.getInventory().setItem(CENTER_SLOT, hotbarItem.clone());
                        player.getInventory().setItem(hotbarSlot, null);
                    }
                } else if (click == ClickType.LEFT || click == ClickType.RIGHT) {
                    // A plain click with both filled swaps the full cursor stack into the center
                    // and the old center item onto the cursor.
                    if (centerHasReal && cursorHasItem) {
                        ItemStack centerClone = centerItem.clone();
                        event.getInventory().setItem(CENTER_SLOT, cursor.clone());
                        event.getWhoClicked().setItemOnCursor(centerClone);
                    } else if (centerHasReal) {
                        event.getWhoClicked().setItemOnCursor(centerItem.clone());
                        event.getInventory().setItem(CENTER_SLOT, null);
                        centerItemPickedUp = true;
                    } else if (cursorHasItem) {
                        ItemStack toPlace = cursor.clone();
                        toPlace.setAmount(1);
                        event.getInventory().setItem(CENTER_SLOT, toPlace);
                        
                        if (cursor.getAmount() > 1) {
                            cursor.setAmount(cursor.getAmount() - 1);
                        } else {
                            event.getWhoClicked().setItemOnCursor(null);
                        }
                    }
                }

                // Runs a tick later and rereads the center slot, so the confirm lore matches
                // whatever the branches above left there.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    ItemStack current = event.getInventory().getItem(CENTER_SLOT);
                    event.getInventory().setItem(CONFIRM_SLOT,
                        createConfirmItem(!isPlaceholder(current)));
                });
                return;
            }

            // Only this screen's slots are cancelled, so clicks in the player's own inventory
            // still work normally.
            if (slot >= 0 && slot < event.getInventory().getSize()) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (!(event.getInventory().getHolder() instanceof AddBypassHolder)) return;

            // Each top slot reached before the center cancels the drag; once the center slot is
            // reached the method stops without cancelling, so the drag may place items there, and
            // the confirm refresh is scheduled.
            for (int slot : event.getRawSlots()) {
                if (slot == CENTER_SLOT) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        ItemStack current = event.getInventory().getItem(CENTER_SLOT);
                        event.getInventory().setItem(CONFIRM_SLOT,
                            createConfirmItem(!isPlaceholder(current)));
                    });
                    return;
                }
                if (slot >= 0 && slot < event.getInventory().getSize()) {
                    event.setCancelled(true);
                }
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof AddBypassHolder)) return;
            // After a pickup or confirm with an empty center, there is nothing left here to give
            // back.
            if (centerItemPickedUp && isPlaceholder(event.getInventory().getItem(CENTER_SLOT))) return;

            ItemStack centerItem = event.getInventory().getItem(CENTER_SLOT);
            // A real item still in the center when the screen closes goes to the player's
            // inventory, or to the ground if it does not fit.
            if (centerItem != null && !isPlaceholder(centerItem)) {
                giveOrDrop(event.getPlayer(), centerItem);
            }
        }
    }
}
