package me.cydarix.jettunified.modules.ecsee;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Intercepts GUI interactions in an active EcseeSession and syncs changes
 * back to the target player's real enderchest inventory.
 */
public class EcseeListener implements Listener {

    private final JettUnified plugin;
    private final EcseeModule module;

    public EcseeListener(JettUnified plugin, EcseeModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * The click is not cancelled. Vanilla applies it to the GUI, and the whole GUI is then copied
     * to the target a tick later.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // only care about players in our GUI
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        Inventory topInv = event.getView().getTopInventory();
        if (topInv == null) return;
        UUID viewerId = viewer.getUniqueId();
        EcseeSession session = module.getSession(viewerId);
        if (session == null) return;

        // only process clicks on the gui instance for this session
        if (!session.getGui().equals(topInv)) return;

        // Let vanilla behaviour process this click first, then sync on next tick.
        session.setProcessingClick(true);

        // runTask defers the sync to the next tick, after the server has applied the click.
        // Syncing inside the handler would copy the contents from before the click.
        Bukkit.getScheduler().runTask(plugin, () -> {
            syncGuiToTarget(session);
            session.setProcessingClick(false);
        });
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        UUID viewerId = viewer.getUniqueId();
        EcseeSession session = module.getSession(viewerId);
        if (session == null) return;

        Inventory topInv = event.getView().getTopInventory();
        if (!session.getGui().equals(topInv)) return;

        // check if drag will affect top inventory
        boolean affectsGui = false;
        // Raw slots below the top inventory's size belong to the GUI. A drag only within the
        // viewer's own inventory needs no sync.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= 0 && rawSlot < topInv.getSize()) {
                affectsGui = true;
                break;
            }
        }
        if (!affectsGui) return;

        session.setProcessingClick(true);

        Bukkit.getScheduler().runTask(plugin, () -> {
            syncGuiToTarget(session);
            session.setProcessingClick(false);
        });
    }


    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // if a tracked viewer closes the gui then clean up
        if (!(event.getPlayer() instanceof Player viewer)) return;
        UUID viewerId = viewer.getUniqueId();
        EcseeSession session = module.getSession(viewerId);
        if (session == null) return;
        // Only closing this session's GUI ends the session; closing any other inventory leaves it
        // open.
        if (!session.getGui().equals(event.getInventory())) return;

        // close session (module handles cleanup)
        module.closeSession(viewer);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();

        // if the quitting player was a viewer, let the module handle it
        EcseeSession s = module.getSession(id);
        if (s != null) {
            module.onViewerQuit(id);
        }

        // the quitting player may also be a target of some session
        module.onTargetQuit(id);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();

        // first, restore any pending offline ender chest items
        module.restorePendingOfflineEnderChest(p);

        // then let the module handle this player as a possible session target
        module.onTargetJoin(id);
    }

    /**
     * Sync the session's in-memory GUI to the target's real inventory or offline store.
     */
    private void syncGuiToTarget(EcseeSession session) {
        Inventory gui = session.getGui();
        if (gui == null) return;

        Player target = Bukkit.getPlayer(session.getTargetUuid());
        if (target != null && target.isOnline()) {
            // target is online - copy slots back into real enderchest
            Inventory realEC = module.getEnderChestInventory(target);
            if (realEC == null) return;

            int guiSize = gui.getSize();
            for (int i = 0; i < guiSize; i++) {
                ItemStack g = gui.getItem(i);
                // AIR is turned into null so that emptied GUI slots clear the matching slot rather
                // than storing an air stack.
                if (g != null && g.getType() == Material.AIR) g = null;
                realEC.setItem(i, g);
            }
        } else {
            // target is offline - store slots into the offline store
            Map<Integer, ItemStack> slots = new LinkedHashMap<>();
            int guiSize = gui.getSize();
            for (int i = 0; i < guiSize; i++) {
                ItemStack g = gui.getItem(i);
                if (g != null && g.getType() == Material.AIR) g = null;
                slots.put(i, g);
            }
            module.saveOfflineSlots(session.getTargetUuid(), slots, guiSize);
        }
    }
}
