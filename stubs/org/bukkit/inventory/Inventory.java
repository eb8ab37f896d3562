// Stand-in for the Paper API: numbered slots of items, with a holder, a title and a type.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final Location location;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this(holder, type, size, title, null);
    }

    /** A block's inventory: a chest, a barrel... at that location. */
    public Inventory(InventoryHolder holder, InventoryType type, int size, String title, Location location) {
        this.location = location;
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    /** The block this inventory belongs to, or null. */
    public Location getLocation() {
        return location;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Keeps a copy of the item, as the server does. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** The slots' items, empty ones null. */
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Sets every slot from the array, in order; slots past its end are emptied. */
    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < items.length; slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    /** The first empty storage slot, or -1. */
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (items[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    /** Empties every slot. */
    public void clear() {
        Arrays.fill(items, null);
    }

    /** The players who have this inventory open. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    /** Fills similar stacks first, then empty slots, in slot order; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack rest = stacks[index].clone();
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                if (rest.isSimilar(items[slot])) {
                    int moved = Math.min(rest.getAmount(), items[slot].getMaxStackSize() - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                    items[slot] = placed;
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    /** The slots addItem fills. */
    protected int storageSize() {
        return getSize();
    }
}
