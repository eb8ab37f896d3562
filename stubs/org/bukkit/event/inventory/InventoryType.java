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
    ENCHANTING,
    ENDER_CHEST,
    FURNACE,
    GRINDSTONE,
    HOPPER,
    LOOM,
    MERCHANT,
    PLAYER,
    SHULKER_BOX,
    SMITHING,
    SMOKER,
    STONECUTTER,
    WORKBENCH;

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR
    }
}
