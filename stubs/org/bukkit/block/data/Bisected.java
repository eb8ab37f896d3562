// Stand-in for the Paper API: block data of a block two blocks high (a door), told which half it is.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();

    enum Half {
        TOP,
        BOTTOM
    }
}
