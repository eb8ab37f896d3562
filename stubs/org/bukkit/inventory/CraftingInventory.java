// Stand-in for the Paper API: a crafting grid's slots: 0 the result, then the grid.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    /** A grid of size - 1 slots (4 or 9). */
    public CraftingInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        super(holder, type, size, title);
    }

    /** The grid's items, empty ones null. */
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }
}
