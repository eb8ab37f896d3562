// Stand-in for the Paper API: what a click does to the slot and the cursor.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    UNKNOWN,
    PICKUP_ALL,
    PICKUP_SOME,
    PICKUP_HALF,
    PICKUP_ONE,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    DROP_ALL_SLOT,
    DROP_ONE_SLOT,
    DROP_ALL_CURSOR,
    DROP_ONE_CURSOR,
    CLONE_STACK,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP,
    HOTBAR_MOVE_AND_READD,
    COLLECT_TO_CURSOR
}
