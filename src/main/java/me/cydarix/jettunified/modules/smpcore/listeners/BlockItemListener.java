/*
 * Stops players from picking up, moving, crafting, filling buckets with, placing or consuming
 * items that the block-item manager rejects. Every handler first calls enabled(), which fetches
 * the manager from the module on each event and gives up if it is absent or switched off. Each
 * player action that fails isAllowed is cancelled and the player is warned through the manager.
 * Crafting is handled differently: a rejected result is cleared and no warning is sent.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.BlockItemManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

public class BlockItemListener implements Listener {

    private final JettUnified plugin;
    private final SMPCoreModule module;

    public BlockItemListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * The manager is looked up on every call rather than stored, so it may be null here; enabled()
     * guards that before any handler uses it.
     */
    private BlockItemManager manager() {
        return module.getBlockItemManager();
    }

    private boolean enabled() {
        BlockItemManager m = manager();
        return m != null && m.isEnabled();
    }

    /**
     * ignoreCancelled means pickups already cancelled by another listener are skipped, and
     * non-player entities are let through below.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!enabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!manager().isAllowed(event.getItem().getItemStack())) {
            event.setCancelled(true);
            manager().warn(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!enabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Ignore our own menu
        if (event.getView().getTopInventory().getHolder() instanceof me.cydarix.jettunified.modules.smpcore.gui.BlockItemMenu.BlockItemHolder) return;
        // Both the held cursor stack and the clicked slot's stack are checked, so placing a
        // rejected item and taking one out are each cancelled.
        if (!manager().isAllowed(event.getCursor()) || !manager().isAllowed(event.getCurrentItem())) {
            event.setCancelled(true);
            manager().warn(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!enabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getView().getTopInventory().getHolder() instanceof me.cydarix.jettunified.modules.smpcore.gui.BlockItemMenu.BlockItemHolder) return;
        // getNewItems maps each affected slot to the stack it would receive; the first rejected
        // stack cancels the whole drag and warns only once.
        for (ItemStack placed : event.getNewItems().values()) {
            if (!manager().isAllowed(placed)) {
                event.setCancelled(true);
                manager().warn(player);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!enabled()) return;
        ItemStack result = event.getInventory().getResult();
        if (result == null) return;
        if (!manager().isAllowed(result)) {
            // Clearing the result leaves nothing in the output slot to take.
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!enabled()) return;
        // The stack returned here is the filled bucket the player would receive, not the empty
        // one.
        if (!manager().isAllowed(event.getItemStack())) {
            event.setCancelled(true);
            manager().warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!enabled()) return;
        // The item in hand is what the placed block came from.
        if (!manager().isAllowed(event.getItemInHand())) {
            event.setCancelled(true);
            manager().warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!enabled()) return;
        if (!manager().isAllowed(event.getItem())) {
            event.setCancelled(true);
            manager().warn(event.getPlayer());
        }
    }
}
