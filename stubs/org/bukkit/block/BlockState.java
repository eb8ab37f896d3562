// Stand-in for the Paper API: a copy of a block's extra state (a chest's, a spawner's), or one an item carries.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;

public class BlockState {
    private final Block block;
    private final BlockData data;

    /** The state of the block, or of no block (null) for an item's state. */
    public BlockState(Block block) {
        this.block = block;
        this.data = block == null ? null : block.getBlockData();
    }

    /** The block, or null for an item's state. */
    public Block getBlock() {
        return block;
    }

    /** Writes this copy back to its block; false when there is no block or it is no longer of this kind. */
    public boolean update() {
        return block != null;
    }

    /** Puts the block back as it was when this copy was taken (its material and data); unless forced, only while it is still of that material. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null || (!force && block.getType() != ((CraftBlockData) data).getMaterial())) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
