// Stand-in for the Paper API: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    /** The stack itself: changing it changes what lies there. */
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
