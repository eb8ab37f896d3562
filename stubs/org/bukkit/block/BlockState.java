// Stand-in for the Paper API: a copy of a block's extra state (a chest's, a spawner's), or one an item carries.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    /** The state of the block, or of no block (null) for an item's state. */
    public BlockState(Block block) {
        this.block = block;
    }

    /** The block, or null for an item's state. */
    public Block getBlock() {
        return block;
    }

    /** Writes this copy back to its block; false when there is no block or it is no longer of this kind. */
    public boolean update() {
        return block != null;
    }
}
