// Stand-in for the Paper API: a respawn anchor and its charges.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();
}
