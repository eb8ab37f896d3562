// Stand-in for the Paper API: a player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player owner) {
        super(owner, InventoryType.PLAYER, 41, owner.getName());
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    /** The off hand's item; an AIR stack when empty, as on Paper. */
    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    /** The item in the hand: the stand-in's players hold the first hotbar slot; an AIR stack when empty, as on Paper. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(0));
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    /** Slots 0-35: the hotbar, then the storage. */
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    /** Sets slots 0-35 from the array, in order. */
    public void setStorageContents(ItemStack[] items) {
        for (int slot = 0; slot < 36; slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int slot = 0; slot < 4; slot++) {
            setItem(36 + slot, slot < items.length ? items[slot] : null);
        }
    }
}
