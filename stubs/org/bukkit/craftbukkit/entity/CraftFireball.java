// Stand-in for the Paper server's fireballs: one stays where it was shot from (it neither flies nor bursts).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;

public class CraftFireball extends CraftEntity implements Fireball {
    private final Entity shooter;
    private boolean incendiary = true;
    private float yield = 1;

    public CraftFireball(Location location, Entity shooter) {
        super(location);
        this.shooter = shooter;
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

    /**
     * Here the yield and incendiary flag only reach toString; Paper uses them for the explosion's
     * power and fire.
     */
    @Override
    public void setYield(float yield) {
        this.yield = yield;
    }

    @Override
    public String toString() {
        return "fireball at " + getLocation() + ", yield " + yield + (incendiary ? ", incendiary" : "");
    }
}
