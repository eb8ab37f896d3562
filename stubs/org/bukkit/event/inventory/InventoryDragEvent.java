// Stand-in for the Paper API: a drag of the cursor's items over several raw slots (the console does not drag).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
        this.rawSlots = newItems.keySet();
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    /** The items the drag puts down, by raw slot. */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }
}
