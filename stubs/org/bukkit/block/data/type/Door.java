// Stand-in for the Paper API: a door half: which way it faces, its hinge side, open or shut.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;

public interface Door extends Bisected {
    BlockFace getFacing();

    Hinge getHinge();

    void setHinge(Hinge hinge);

    boolean isOpen();

    void setOpen(boolean open);

    enum Hinge {
        LEFT,
        RIGHT
    }
}
