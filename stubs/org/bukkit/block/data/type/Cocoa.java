// Stand-in for the Paper API: a cocoa pod: its age and the side of the log it hangs on.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;

public interface Cocoa extends Ageable {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
