// Stand-in for the Paper API: a named world whose blocks are air until set.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, Inventory> inventories = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Used by Block: the material at a position. */
    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    /** The 27 slots of the container block at a position, kept while the server runs. */
    public Inventory getBlockInventory(int x, int y, int z) {
        return inventories.computeIfAbsent(x + "," + y + "," + z, key -> new Inventory(null, InventoryType.CHEST, 27,
                "Chest", new Location(this, x, y, z)));
    }

    /** Used by Block: sets the material at a position. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }
}
