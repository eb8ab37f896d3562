// Stand-in for the Paper API: the block at a position of a world.
package org.bukkit.block;

import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class Block {
    /** The blocks other than air and liquids that a placed block takes the place of. */
    private static final Set<String> REPLACEABLE = Set.of("SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "FIRE", "SNOW");

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** Sets the material; block updates do not happen in the stand-in. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    /** A copy of the block's data. */
    public Biome getBiome() {
        return world.getBiome(getLocation());
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    /** Sets the block's data, and so its material. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    /** A copy of the block's state: a Chest, a CreatureSpawner, or a plain one. */
    public BlockState getState() {
        Material type = getType();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            return new Chest(this);
        }
        if (type.name().equals("SPAWNER")) {
            return new CreatureSpawner(this);
        }
        return new BlockState(this);
    }

    /** Breaks the block as a player would: one item of its material drops (none for a spawner), where it stood; false for air. */
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        if (type.isAir()) {
            return false;
        }
        setType(Material.AIR);
        if (!isLiquid(type) && !type.name().equals("SPAWNER")) {
            world.dropItemNaturally(new Location(world, x + 0.5, y + 0.5, z + 0.5), new ItemStack(type));
        }
        return true;
    }

    /** Whether a player walks through it: it is not solid. */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return isLiquid(getType());
    }

    private static boolean isLiquid(Material type) {
        return type.name().equals("WATER") || type.name().equals("LAVA");
    }

    /** Air, a liquid, grass, fire or snow: what a placed block may take the place of. */
    public boolean isReplaceable() {
        return getType().isAir() || isLiquid() || REPLACEABLE.contains(getType().name());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return getType() + " at " + getLocation();
    }
}
