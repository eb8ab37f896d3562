// Stand-in for the Paper API: an entity forms a block (frost walker ice, a snow golem's snow); cancelled, it does not.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityBlockFormEvent extends BlockEvent implements Cancellable {
    private final Entity entity;

    public EntityBlockFormEvent(Entity entity, Block block) {
        super(block);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
