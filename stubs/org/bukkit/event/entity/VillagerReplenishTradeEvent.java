// Stand-in for the Paper API: a villager restocks a trade; cancelled, the trade stays used up.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class VillagerReplenishTradeEvent extends EntityEvent implements Cancellable {

    public VillagerReplenishTradeEvent(Entity villager) {
        super(villager);
    }
}
