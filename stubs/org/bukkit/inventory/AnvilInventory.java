// Stand-in for the Paper API: an anvil's slots: 0 and 1 the items put in, 2 the result.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class AnvilInventory extends Inventory {
    public AnvilInventory(InventoryHolder holder, InventoryType type, String title) {
        super(holder, type, 3, title);
    }
}
