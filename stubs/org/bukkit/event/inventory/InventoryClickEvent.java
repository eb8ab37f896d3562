// Stand-in for the Paper API: a click on a raw slot of a view; cancelled, the server does nothing with it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public InventoryType.SlotType getSlotType() {
        return getView().getSlotType(rawSlot);
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    /** The hotbar key pressed with a NUMBER_KEY click; the console presses none. */
    public int getHotbarButton() {
        // Even for a NUMBER_KEY click, unlike Paper, which gives the pressed key from 0 to 8.
        return -1;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCurrentItem() {
        return getView().getInventory(rawSlot).getItem(getView().convertSlot(rawSlot));
    }

    public void setCurrentItem(ItemStack item) {
        getView().getInventory(rawSlot).setItem(getView().convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        getWhoClicked().setItemOnCursor(item);
    }
}
