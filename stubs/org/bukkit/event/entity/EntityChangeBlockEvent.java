// Stand-in for the Paper API: an entity (an enderman, a wither, a falling block...) changes a block; cancelled, the block stays.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    public EntityChangeBlockEvent(Entity entity) {
        super(entity);
    }
}
