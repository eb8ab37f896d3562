// Stand-in for the Paper API: a player's food level is about to change to a new level; cancelled, it stays.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private final int foodLevel;

    public FoodLevelChangeEvent(Entity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    /** The new level. */
    public int getFoodLevel() {
        return foodLevel;
    }
}
