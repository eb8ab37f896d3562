// Stand-in for the Paper API: a player as the holder of inventories.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** Opens the inventory (closing the one open before); null when an InventoryOpenEvent handler cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The workstations' views, opened as if at the location (force: without such a block there); null when cancelled. */
    InventoryView openAnvil(Location location, boolean force);

    InventoryView openEnchanting(Location location, boolean force);

    InventoryView openGrindstone(Location location, boolean force);

    InventoryView openSmithingTable(Location location, boolean force);

    InventoryView openLoom(Location location, boolean force);

    InventoryView openStonecutter(Location location, boolean force);

    InventoryView openWorkbench(Location location, boolean force);

    /** The open view, or null when the player has nothing open. */
    InventoryView getOpenInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    /** Whether the material is still cooling down for this player. */
    boolean hasCooldown(Material material);

    /** The material cools down for so many ticks. */
    void setCooldown(Material material, int ticks);

    int getFoodLevel();
}
