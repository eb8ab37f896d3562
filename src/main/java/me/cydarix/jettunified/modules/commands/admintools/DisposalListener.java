package me.cydarix.jettunified.modules.commands.admintools;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** What is left in a /disposal inventory is gone when it closes. */
public class DisposalListener implements Listener {

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Trash) {
            event.getInventory().clear();
        }
    }

    /** The holder of a disposal inventory. */
    static final class Trash implements InventoryHolder {
        Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
