/*
 * Runs the commands bound to a power tool when its holder uses it with the main hand. The item
 * carries only an id, which SocialStore reads from it and uses to look up the binding text.
 * PowerToolPolicy splits that text and runs each command as the player.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.List;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Using (right-clicking with) an item bound by /powertool runs its bound commands as the holder. */
public class PowerToolListener implements Listener {
    private final JettUnified plugin;
    private final AdminToolsModule module;

    public PowerToolListener(JettUnified plugin, AdminToolsModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand events are skipped, so a click, which can fire once for each hand, runs the
        // bindings once. Left clicks and physical actions are ignored.
        if (event.getHand() != EquipmentSlot.HAND
                || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        Player player = event.getPlayer();
        SocialStore store = module.getSocialStore();
        String id = store.readPowerToolId(event.getItem());
        String binding = id != null ? store.getPowerToolBinding(id) : null;
        // The binding lookup comes first, so items without a power-tool id leave the event
        // untouched. After that, the module switch, the player's own toggle and the permission
        // must each pass.
        if (binding == null || !module.isPowerToolEnabled() || !store.isPowerToolEnabled(player.getUniqueId())
                || !player.hasPermission("jettunified.powertool")) {
            return;
        }
        List<String> commands = PowerToolPolicy.parseBinding(binding, false);
        // When parseBinding returns null, nothing runs and the event stays uncancelled.
        if (commands == null) {
            return;
        }
        // Cancelling stops the item's normal use, such as placing a block or opening a container.
        // The bound commands then run in their listed order.
        event.setCancelled(true);
        for (String command : commands) {
            PowerToolPolicy.executeBound(plugin, player, command);
        }
    }
}
