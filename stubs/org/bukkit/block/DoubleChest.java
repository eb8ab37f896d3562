// Stand-in for the Paper API: two paired chests, the holder of their shared 54-slot inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    /** The pair's inventory: the left chest's slots, then the right one's. */
    @Override
    public Inventory getInventory() {
        // Gives the left chest's inventory; Paper gives a DoubleChestInventory.
        return left.getInventory();
    }
}
