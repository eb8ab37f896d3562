// Stand-in for the Paper server's mobs that /summon (or a plugin) puts in a world: a zombie or a cow, which dies (leaves the world) at 0 health.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;

public abstract class CraftMob extends CraftEntity implements Mob {
    private Entity target;

    protected CraftMob(Location location) {
        super(location);
    }

    /** A mob of the kind, by its vanilla name (zombie, cow), or null for another kind. */
    public static CraftMob of(String kind, Location location) {
        return switch (kind.toLowerCase()) {
            case "zombie" -> new Zombie(location);
            case "cow" -> new Cow(location);
            default -> null;
        };
    }

    @Override
    public void setHealth(double health) {
        if (health <= 0) {
            remove();
        }
    }

    @Override
    public Entity getTarget() {
        return target;
    }

    @Override
    public void setTarget(Entity target) {
        this.target = target;
    }

    /** The stand-in's mobs do not walk. */
    @Override
    public Pathfinder getPathfinder() {
        return () -> { };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().toLowerCase() + " at " + getLocation();
    }

    private static final class Zombie extends CraftMob implements Monster {
        private Zombie(Location location) {
            super(location);
        }
    }

    private static final class Cow extends CraftMob implements Animals {
        private Cow(Location location) {
            super(location);
        }
    }
}
