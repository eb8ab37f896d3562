/*
 * Keeps vanished players hidden from anyone without the jettunified.vanish.see permission across
 * joins and respawns, and hides their join, quit and death messages. Each handler asks the shared
 * VanishManager whether a player is vanished. A vanished player's entity ID is registered with
 * VanishPacketListener on join and removed on quit. When a vanished player opens a container, a
 * manager session starts and its location is stored in the player's VanishState; on close, the
 * session ends one tick later.
 */
package me.cydarix.jettunified.modules.vanish;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Listener for player join/quit/respawn/death events to handle vanish visibility.
 */
public class VanishPlayerListener implements Listener {

    /**
     * Gives vanish status, per-player VanishState and the plugin handle that the hide, show and
     * scheduler calls need.
     */
    private final VanishManager vm;

    public VanishPlayerListener(VanishManager vm) {
        this.vm = vm;
    }

    /**
     * LOWEST priority runs this before join handlers at higher priorities, so visibility is set
     * before they act.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player joining = event.getPlayer();
        UUID uuid = joining.getUniqueId();

        // 1. Cacher les joueurs vanished existants au nouveau joueur (s'il n'a pas vanish.see)
        for (Player vanished : Bukkit.getOnlinePlayers()) {
            if (vanished.getUniqueId().equals(uuid)) continue;
            if (vm.isVanished(vanished)) {
                // Viewers with the see permission get an explicit showPlayer, so any hidden state
                // they had for this player is reversed.
                if (joining.hasPermission("jettunified.vanish.see")) {
                    joining.showPlayer(vm.getPlugin(), vanished);
                } else {
                    joining.hidePlayer(vm.getPlugin(), vanished);
                }
            }
        }

        // 2. Si le joueur joining est vanished, cacher à tout le monde (sauf vanish.see)
        if (vm.isVanished(joining)) {
            // Only vanished joiners are tracked here, while the quit handler untracks every
            // player.
            VanishPacketListener.trackPlayerEntityId(uuid, joining.getEntityId());
            event.setJoinMessage(null);
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (viewer.getUniqueId().equals(uuid)) continue;
                if (viewer.hasPermission("jettunified.vanish.see")) continue;
                viewer.hidePlayer(vm.getPlugin(), joining);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player quitting = event.getPlayer();
        UUID uuid = quitting.getUniqueId();

        if (vm.isVanished(quitting)) {
            event.setQuitMessage(null);
        }

        // Runs for every quitter, vanished or not, so no entity ID stays tracked after its player
        // leaves.
        VanishPacketListener.untrackPlayerEntityId(uuid);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Location container = event.getInventory().getLocation();
        // Inventories with no world location are skipped, and so are openers who are not vanished.
        if (container == null || !vm.isVanished(uuid)) return;

        // Les sons et l'animation du coffre ne sont envoyés qu'à l'ouvreur
        vm.createContainerSession(uuid, container.getBlock());
        // The stored location is how the close handler later finds which session to end.
        vm.getOrCreateVanishState(uuid).setLastOpenedContainer(container);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        VanishState state = vm.getVanishState(uuid);
        if (state == null || state.getLastOpenedContainer() == null) return;

        // Fermer la session au tick suivant, après les paquets de fermeture du coffre
        Location container = state.getLastOpenedContainer();
        // Clearing the location before scheduling means a repeated close event finds nothing and
        // schedules no second task. The local copy keeps the location for the lambda.
        state.clearLastOpenedContainer();
        Bukkit.getScheduler().runTask(vm.getPlugin(), () -> vm.closeContainerSession(uuid, container));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (!vm.isVanished(player)) return;

        // Re-hide pour les joueurs sans permission après le respawn tick
        Bukkit.getScheduler().runTaskLater(vm.getPlugin(), () -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (viewer.getUniqueId().equals(player.getUniqueId())) continue;
                if (viewer.hasPermission("jettunified.vanish.see")) continue;
                viewer.hidePlayer(vm.getPlugin(), player);
            }
        }, 1L);
    }

    /**
     * Cancelled deaths are ignored, so their messages are left unchanged.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!vm.isVanished(player)) return;

        // Pas de message de mort si vanished
        event.deathMessage(null);
    }
}
