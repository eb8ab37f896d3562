// Stand-in for the Paper API: a player launches with a riptide trident.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRiptideEvent extends PlayerEvent {
    public PlayerRiptideEvent(Player player) {
        super(player);
    }
}
