// Stand-in for the Paper API: the kind of an inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ENDER_CHEST,
    PLAYER
}
