// Stand-in for the Paper API: a chest block's facing and whether it is a single chest or a double chest's left or right half.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface Chest extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);

    Type getType();

    void setType(Type type);

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
