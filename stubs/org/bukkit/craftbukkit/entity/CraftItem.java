// Stand-in for the Paper server's item entity: a stack lying at a place.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    private ItemStack stack;

    /** Lies at the location with a copy of the stack. */
    public CraftItem(Location location, ItemStack stack) {
        super(location);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public String toString() {
        return "item " + stack + " at " + getLocation();
    }
}
