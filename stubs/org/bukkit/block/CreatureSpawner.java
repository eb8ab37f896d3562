// Stand-in for the Paper API: a spawner's state: the kind of entity it spawns (null for none).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;

    /** A copy of the spawner's state at the block, or a blank one for an item (null block). */
    public CreatureSpawner(Block block) {
        super(block);
        if (block != null) {
            Location at = block.getLocation();
            spawnedType = at.getWorld().getSpawnedType(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        }
    }

    public EntityType getSpawnedType() {
        return spawnedType;
    }

    public void setSpawnedType(EntityType spawnedType) {
        this.spawnedType = spawnedType;
    }

    @Override
    public boolean update() {
        if (getBlock() == null || getBlock().getType() != Material.getMaterial("SPAWNER")) {
            return false;
        }
        Location at = getBlock().getLocation();
        at.getWorld().setSpawnedType(at.getBlockX(), at.getBlockY(), at.getBlockZ(), spawnedType);
        return true;
    }
}
