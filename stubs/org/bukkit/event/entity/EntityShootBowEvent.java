// Stand-in for the Paper API: an entity shoots a bow or crossbow; cancelled, the projectile is not launched.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final Entity projectile;

    public EntityShootBowEvent(Entity shooter, Entity projectile) {
        super(shooter);
        this.projectile = projectile;
    }

    public Entity getProjectile() {
        return projectile;
    }
}
