// Stand-in for the Paper API: a player starts to break a block; cancelled, the block takes no damage.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockDamageEvent extends BlockEvent implements Cancellable {

    /**
     * Takes no player, unlike Paper's event, whose getPlayer() gives the breaker.
     */
    public BlockDamageEvent(Block block) {
        super(block);
    }
}
