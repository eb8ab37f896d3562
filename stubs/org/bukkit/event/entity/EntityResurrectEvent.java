// Stand-in for the Paper API: a dying entity holding a totem is about to be saved by it; cancelled, it dies.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {

    public EntityResurrectEvent(Entity entity) {
        super(entity);
    }
}
