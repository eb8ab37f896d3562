// Stand-in for the Paper API: a player fills a bucket; getItemStack() is the filled bucket; cancelled, nothing is filled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {
    private final ItemStack itemStack;

    public PlayerBucketFillEvent(Player player, ItemStack itemStack) {
        super(player);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
