// Stand-in for the Paper API: a click on a raw slot of a view; cancelled, the server does nothing with it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
