/*
 * Keeps an admin-facing inventory GUI in step with a target player's inventory, writing changes to
 * the online player or to offline storage through the module. Each click or drag in the top GUI is
 * cancelled (decoration slots), redone by hand and synced at once (plain left and right clicks),
 * or left to the server and resynced one tick later with a scheduled task. The session's
 * processing-click flag is raised before these edits and cleared once the sync for that click is
 * done or the click is skipped. Join, quit and close events hand off to the module to end sessions
 * and to save or restore a player's full inventory.
 */
package me.cydarix.jettunified.modules.invsee;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InvseeListener implements Listener {

    /**
     * Owner passed to the scheduler for the next-tick sync tasks.
     */
    private final JettUnified plugin;
    /**
     * Source of sessions, offline storage and save/load of inventories.
     */
    private final InvseeModule module;

    public InvseeListener(JettUnified plugin, InvseeModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; any other entity's click passes through unchanged.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // The view's top inventory is used instead of the clicked inventory, so the session check
        // below holds whether the click lands in the top or bottom half.
        Inventory clickedInv = event.getView().getTopInventory();
        if (clickedInv == null) return;

        UUID viewerUuid = player.getUniqueId();
        InvseeSession session = module.getSession(viewerUuid);
        if (session == null) return;
        // Acts only when the viewer's open top inventory is their session GUI; clicks in any other
        // open inventory are left alone.
        if (!session.getGui().equals(clickedInv)) return;

        int rawSlot = event.getRawSlot();

        // Click outside any slot or in the bottom inventory (admin's own inventory) is allowed
        if (rawSlot < 0) return;
        // Raw slots from GUI_SIZE upward belong to the viewer's own inventory below the GUI.
        if (rawSlot >= InvseeModule.GUI_SIZE) {
            // Shift-click or hotbar-swap from player inventory -> top inventory
            ClickType click = event.getClick();
            InventoryAction action = event.getAction();
            // These actions can move items into the GUI, and the server applies them only after
            // the event, so a full resync is scheduled for the next tick, when the GUI holds the
            // new contents; the destination slot is not known here, hence every slot is resynced.
            if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                    || click == ClickType.NUMBER_KEY || click == ClickType.DOUBLE_CLICK
                    || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || action == InventoryAction.HOTBAR_SWAP
                    || action == InventoryAction.COLLECT_TO_CURSOR
                    || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
                session.setProcessingClick(true);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    syncAllTopToTarget(session);
                    session.setProcessingClick(false);
                });
            }
            // Any other click in the bottom half stays inside the viewer's own inventory and needs
            // no sync.
            return;
        }

        // Click on decoration slot in top inventory
        if (SlotMapping.isDecoration(rawSlot)) {
            // Cancelling keeps decoration items fixed in place.
            event.setCancelled(true);
            return;
        }

        // Check slot type for decoration
        SlotType type = SlotMapping.getType(rawSlot);
        if (type == SlotType.DECORATION) {
            event.setCancelled(true);
            return;
        }

        ClickType click = event.getClick();
        InventoryAction action = event.getAction();

        // Shift-click from top inventory to bottom (removing from target)
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            session.setProcessingClick(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                syncAllTopToTarget(session);
                session.setProcessingClick(false);
            });
            return;
        }

        // Number key hotbar swap in top inventory
        if (click == ClickType.NUMBER_KEY || action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
            session.setProcessingClick(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                syncSlot(session, rawSlot);
                session.setProcessingClick(false);
            });
            return;
        }

        // Double-click
        if (click == ClickType.DOUBLE_CLICK || action == InventoryAction.COLLECT_TO_CURSOR) {
            session.setProcessingClick(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                syncAllTopToTarget(session);
                session.setProcessingClick(false);
            });
            return;
        }

        // Normal slot-to-slot and cursor operations
        // Cancel the event and handle the item transfer manually
        event.setCancelled(true);

        session.setProcessingClick(true);

        ItemStack cursorItem = event.getCursor();
        ItemStack clickedItem = event.getCurrentItem();
        // Air is turned into null so the branches below only need null checks.
        if (cursorItem != null && cursorItem.getType() == Material.AIR) cursorItem = null;
        if (clickedItem != null && clickedItem.getType() == Material.AIR) clickedItem = null;

        // Only plain left and right clicks are redone; other click types such as middle stay
        // cancelled and change nothing.
        if (click == ClickType.LEFT || click == ClickType.RIGHT) {
            try {
                if (cursorItem == null && clickedItem == null) {
                    // Nothing to do — just return
                    return;
                } else if (cursorItem == null && clickedItem != null) {
                    // Pick up item
                    if (click == ClickType.RIGHT) {
                        // Split stack
                        int half = clickedItem.getAmount() / 2;
                        if (half == 0) half = 1;
                        ItemStack picked = clickedItem.clone();
                        picked.setAmount(half);
                        int remaining = clickedItem.getAmount() - half;
                        if (remaining <= 0) {
                            event.setCurrentItem(null);
                        } else {
                            clickedItem.setAmount(remaining);
                            event.setCurrentItem(clickedItem);
                        }
                        event.setCursor(picked);
                    } else {
                        // Pick up whole stack
                        event.setCursor(clickedItem);
                        event.setCurrentItem(null);
                    }
                    syncSlot(session, rawSlot);
                    return;
                } else if (cursorItem != null && clickedItem == null) {
                    // Place item
                    if (click == ClickType.RIGHT) {
                        // Right-click places a single item: a cursor of 5 leaves 1 in the slot and
                        // 4 on the cursor, while a cursor of 1 moves whole and clears the cursor.
                        if (cursorItem.getAmount() <= 1) {
                            event.setCurrentItem(cursorItem);
                            event.setCursor(null);
                        } else {
                            ItemStack placed = cursorItem.clone();
                            placed.setAmount(1);
                            cursorItem.setAmount(cursorItem.getAmount() - 1);
                            event.setCursor(cursorItem);
                            event.setCurrentItem(placed);
                        }
                    } else {
                        event.setCurrentItem(cursorItem);
                        event.setCursor(null);
                    }
                    syncSlot(session, rawSlot);
                    return;
                } else if (cursorItem != null && clickedItem != null) {
                    // isSimilar compares type and item data while ignoring amount, so only
                    // matching items are merged.
                    if (cursorItem.isSimilar(clickedItem)) {
                        // Same item, stack
                        int maxStack = clickedItem.getMaxStackSize();
                        int space = maxStack - clickedItem.getAmount();
                        if (space <= 0) {
                            // Already full, swap for left-click
                            if (click == ClickType.RIGHT) {
                                // Move cursor item into slot
                                if (clickedItem.getAmount() < maxStack) {
                                    clickedItem.setAmount(clickedItem.getAmount() + 1);
                                    cursorItem.setAmount(cursorItem.getAmount() - 1);
                                    if (cursorItem.getAmount() <= 0) cursorItem = null;
                                    event.setCurrentItem(clickedItem);
                                    event.setCursor(cursorItem);
                                    syncSlot(session, rawSlot);
                                }
                            } else {
                                // Swap items
                                event.setCursor(clickedItem);
                                event.setCurrentItem(cursorItem);
                                syncSlot(session, rawSlot);
                            }
                            return;
                        }
                        int toAdd;
                        if (click == ClickType.RIGHT) {
                            toAdd = 1;
                        } else {
                            // Left-click moves as much as fits: slot 60 of max 64 with cursor 10
                            // gives space 4, so the slot becomes 64 and the cursor 6; right-click
                            // moves one.
                            toAdd = Math.min(space, cursorItem.getAmount());
                        }
                        if (toAdd <= 0) return;
                        if (clickedItem.getAmount() + toAdd > maxStack) return;

                        clickedItem.setAmount(clickedItem.getAmount() + toAdd);
                        cursorItem.setAmount(cursorItem.getAmount() - toAdd);
                        // An emptied cursor is cleared instead of holding a zero-amount stack.
                        if (cursorItem.getAmount() <= 0) cursorItem = null;
                        event.setCurrentItem(clickedItem);
                        event.setCursor(cursorItem);
                        syncSlot(session, rawSlot);
                        return;
                    } else {
                        // Different items, swap
                        event.setCursor(clickedItem);
                        event.setCurrentItem(cursorItem);
                        syncSlot(session, rawSlot);
                        return;
                    }
                }
            } finally {
                // Runs on every return path inside the try, including the empty-click return, so
                // the flag is never left raised.
                session.setProcessingClick(false);
            }
        } else {
            // Other click types (MIDDLE, etc.)
            session.setProcessingClick(false);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        UUID viewerUuid = player.getUniqueId();
        InvseeSession session = module.getSession(viewerUuid);
        if (session == null) return;

        Inventory topInv = event.getView().getTopInventory();
        if (!session.getGui().equals(topInv)) return;

        // Each raw slot is classed as a GUI decoration slot, a GUI item slot, or the bottom
        // inventory; negative slots fall in none.
        boolean affectsTop = false;
        boolean affectsBottom = false;
        boolean affectsDeco = false;

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= 0 && rawSlot < InvseeModule.GUI_SIZE) {
                if (SlotMapping.isDecoration(rawSlot)) {
                    affectsDeco = true;
                } else {
                    affectsTop = true;
                }
            } else if (rawSlot >= InvseeModule.GUI_SIZE) {
                affectsBottom = true;
            }
        }

        // A drag touching even one decoration slot is cancelled whole.
        if (affectsDeco) {
            event.setCancelled(true);
            return;
        }

        if (affectsTop && affectsBottom) {
            // Drag spread over top and bottom — sync the affected top slots afterwards
            session.setProcessingClick(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (int rawSlot : event.getRawSlots()) {
                    if (rawSlot >= 0 && rawSlot < InvseeModule.GUI_SIZE && !SlotMapping.isDecoration(rawSlot)) {
                        syncSlot(session, rawSlot);
                    }
                }
                session.setProcessingClick(false);
            });
        } else if (affectsTop) {
            // Same next-tick sync as a mixed drag, for drags inside the GUI only.
            session.setProcessingClick(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (int rawSlot : event.getRawSlots()) {
                    if (rawSlot >= 0 && rawSlot < InvseeModule.GUI_SIZE && !SlotMapping.isDecoration(rawSlot)) {
                        syncSlot(session, rawSlot);
                    }
                }
                session.setProcessingClick(false);
            });
        } else if (!affectsBottom) {
            // Dragging in a dead zone — cancel
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID viewerUuid = player.getUniqueId();
        InvseeSession session = module.getSession(viewerUuid);
        if (session == null) return;
        // Only closing the session's GUI ends the session; closing some other inventory leaves it
        // open.
        if (!session.getGui().equals(event.getInventory())) return;

        module.closeSession(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The quitting player may be a viewer, a target or both; the viewer hand-off runs only
        // when they hold a session, while the target hand-off and the full inventory save that
        // follows run for every quit.
        InvseeSession viewerSession = module.getSession(uuid);
        if (viewerSession != null) {
            module.onViewerQuit(uuid);
        }
        module.onTargetQuit(uuid);

        // Save the quitting player's full inventory to storage
        module.saveFullInventory(player);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // If this player has saved inventory data from their quit session, restore it
        if (module.getStorage() != null && module.getStorage().contains("inventories." + uuid.toString())) {
            // Restores only when storage holds an entry under inventories plus the player's UUID,
            // and does so before the module is told the target has joined.
            module.loadFullInventory(player);
        }

        module.onTargetJoin(uuid);
    }

    /**
     * Sync a single GUI slot to the target player's inventory or offline storage.
     */
    private void syncSlot(InvseeSession session, int guiSlot) {
        // A negative target slot means the GUI slot has no place in the player's inventory, so
        // nothing is written.
        int targetSlot = SlotMapping.getTargetSlot(guiSlot);
        if (targetSlot < 0) return;

        Inventory gui = session.getGui();
        if (gui == null) return;

        ItemStack item = gui.getItem(guiSlot);
        // Air becomes null so an emptied GUI slot clears the target slot instead of storing an air
        // stack.
        if (item != null && item.getType() == Material.AIR) item = null;

        Player target = Bukkit.getPlayer(session.getTargetUuid());
        // An online target is edited directly; otherwise the single slot is written to offline
        // storage under the target's UUID.
        if (target != null && target.isOnline()) {
            target.getInventory().setItem(targetSlot, item);
        } else {
            module.saveOfflineSlot(session.getTargetUuid(), targetSlot, item);
        }
    }

    /**
     * Sync ALL top inventory slots to the target player (used after shift-clicks, double-clicks, etc.).
     */
    private void syncAllTopToTarget(InvseeSession session) {
        Inventory gui = session.getGui();
        if (gui == null) return;

        Player target = Bukkit.getPlayer(session.getTargetUuid());
        if (target != null && target.isOnline()) {
            PlayerInventory inv = target.getInventory();
            // Every mapped, non-decoration slot is written, empty ones as null, so items removed
            // from the GUI also vanish from the target.
            for (int guiSlot = 0; guiSlot < InvseeModule.GUI_SIZE; guiSlot++) {
                if (SlotMapping.isDecoration(guiSlot)) continue;
                int targetSlot = SlotMapping.getTargetSlot(guiSlot);
                if (targetSlot < 0) continue;
                ItemStack item = gui.getItem(guiSlot);
                if (item != null && item.getType() == Material.AIR) item = null;
                inv.setItem(targetSlot, item);
            }
        } else {
            // Offline changes are gathered into one map and saved in a single call; insertion
            // order follows GUI slot order, and a later GUI slot mapping to the same target slot
            // replaces the earlier value.
            Map<Integer, ItemStack> offlineSlots = new LinkedHashMap<>();
            for (int guiSlot = 0; guiSlot < InvseeModule.GUI_SIZE; guiSlot++) {
                if (SlotMapping.isDecoration(guiSlot)) continue;
                int targetSlot = SlotMapping.getTargetSlot(guiSlot);
                if (targetSlot < 0) continue;
                ItemStack item = gui.getItem(guiSlot);
                if (item != null && item.getType() == Material.AIR) item = null;
                offlineSlots.put(targetSlot, item);
            }
            module.saveOfflineSlots(session.getTargetUuid(), offlineSlots);
        }
    }
}
