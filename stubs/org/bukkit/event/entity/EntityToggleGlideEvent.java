// Stand-in for the Paper API: an entity starts or stops gliding with an elytra; cancelled, it keeps its state.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;

    public EntityToggleGlideEvent(Entity entity, boolean gliding) {
        super(entity);
        this.gliding = gliding;
    }

    /** True when the entity starts gliding. */
    public boolean isGliding() {
        return gliding;
    }
}
