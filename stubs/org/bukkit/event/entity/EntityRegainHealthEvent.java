// Stand-in for the Paper API: an entity is about to regain health for a reason; cancelled, it does not.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    private final RegainReason regainReason;

    public EntityRegainHealthEvent(Entity entity, RegainReason regainReason) {
        super(entity);
        this.regainReason = regainReason;
    }

    public RegainReason getRegainReason() {
        return regainReason;
    }

    public enum RegainReason {
        REGEN,
        SATIATED
    }
}
