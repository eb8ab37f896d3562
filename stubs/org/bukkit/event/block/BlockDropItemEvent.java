// Stand-in for the Paper API: the item entities a block broken by a player is about to drop.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class BlockDropItemEvent extends BlockEvent {
    private final Player player;
    private final List<Item> items;

    public BlockDropItemEvent(Block block, Player player, List<Item> items) {
        super(block);
        this.player = player;
        this.items = items;
    }

    public Player getPlayer() {
        return player;
    }

    /** The drops the server spawns afterwards; a listener may remove some. */
    public List<Item> getItems() {
        return items;
    }
}
