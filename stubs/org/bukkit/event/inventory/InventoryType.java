// Stand-in for the Paper API: the kind of an inventory, and the kind of a slot in a view.
package org.bukkit.event.inventory;

public enum InventoryType {
    ANVIL,
    BARREL,
    BLAST_FURNACE,
    CARTOGRAPHY,
    CHEST,
    CRAFTING,
    DISPENSER,
    DROPPER,
    ENDER_CHEST,
    FURNACE,
    HOPPER,
    MERCHANT,
    PLAYER,
    SHULKER_BOX,
    SMOKER;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR
    }
}
