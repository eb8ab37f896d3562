// Stand-in for the Paper API: what a player sees: an open inventory on top of their own; raw slots count through both.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    /** The title of the open inventory. */
    public String getTitle() {
        return top.getTitle();
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    /** The player's own screen (nothing open): crafting 0-4, then armour helmet to boots at 5-8. */
    private boolean ownScreen() {
        return top.getType() == InventoryType.CRAFTING;
    }

    public Inventory getInventory(int rawSlot) {
        return rawSlot < (ownScreen() ? 5 : top.getSize()) ? top : getBottomInventory();
    }

    /**
     * The slot in getInventory(rawSlot): below the top come storage 9-35, then the hotbar 0-8
     * (on the player's own screen, armour 39-36 first and the off hand 40 last).
     */
    public int convertSlot(int rawSlot) {
        if (ownScreen()) {
            return rawSlot < 5 ? rawSlot : rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot
                    : rawSlot < 45 ? rawSlot - 36 : 40;
        }
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int bottom = rawSlot - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (getInventory(rawSlot) == top) {
            return rawSlot == 0 && ownScreen() ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
        }
        int slot = convertSlot(rawSlot);
        return slot >= 36 ? InventoryType.SlotType.ARMOR : slot < 9 ? InventoryType.SlotType.QUICKBAR
                : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }
}
