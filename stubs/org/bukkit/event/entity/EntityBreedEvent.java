// Stand-in for the Paper API: two parents breed a child; cancelled, no child is born.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final Entity mother;
    private final Entity father;

    public EntityBreedEvent(Entity child, Entity mother, Entity father) {
        super(child);
        this.mother = mother;
        this.father = father;
    }

    public Entity getMother() {
        return mother;
    }

    public Entity getFather() {
        return father;
    }
}
