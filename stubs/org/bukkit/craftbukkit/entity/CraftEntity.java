// Stand-in for the Paper server's entities other than players: an id, a place in a world, and removal.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public abstract class CraftEntity implements Entity {
    private final int entityId = Bukkit.getServer().nextEntityId();
    private final UUID uuid = UUID.randomUUID();
    private final Location location;

    protected CraftEntity(Location location) {
        this.location = location;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Gives the stored object itself, unlike Paper, which gives a fresh copy, so changing it moves
     * this entity.
     */
    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z, entity -> entity != this));
    }

    @Override
    public void remove() {
        getWorld().removeEntity(this);
    }
}
