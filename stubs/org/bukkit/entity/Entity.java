// Stand-in for the Paper API: something in a world with an entity id.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** The entities within the given distances on each axis. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    /** Takes the entity out of its world. */
    void remove();
}
