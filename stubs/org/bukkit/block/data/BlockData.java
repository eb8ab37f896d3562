// Stand-in for the Paper API: the state of a block beyond its material (a door's half, a crop's age...).
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    BlockData clone();
}
