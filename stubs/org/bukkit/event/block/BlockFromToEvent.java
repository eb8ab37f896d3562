// Stand-in for the Paper API: water or lava flows on from a block; cancelled, it does not.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {

    /**
     * No target block here, unlike Paper's event, which has getToBlock().
     */
    public BlockFromToEvent(Block block) {
        super(block);
    }
}
