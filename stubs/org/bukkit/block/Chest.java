// Stand-in for the Paper API: a chest block's state; its inventory is the world's, a double chest's when paired.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        Location at = getBlock().getLocation();
        return at.getWorld().getBlockInventory(at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    @Override
    public boolean update() {
        return getBlock().getType() == Material.CHEST || getBlock().getType() == Material.TRAPPED_CHEST;
    }
}
