// Stand-in for the Paper server's fireball: where it was shot from, by whom and how fast; it flies no further.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.util.Vector;

public class CraftFireball extends CraftEntity implements Fireball {
    private final Entity shooter;
    private final Vector velocity;
    private boolean incendiary = true;
    private float yield = 1;

    public CraftFireball(Location location, Entity shooter, Vector velocity) {
        super(location);
        this.shooter = shooter;
        this.velocity = velocity;
    }

    @Override
    public Entity getShooter() {
        return shooter;
    }

    @Override
    public EntityType getType() {
        return EntityType.FIREBALL;
    }

    @Override
    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }

    @Override
    public void setYield(float yield) {
        this.yield = yield;
    }
}
