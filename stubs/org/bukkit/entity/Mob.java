// Stand-in for the Paper API: a mob that may target a player (the stand-in's worlds have none yet).
package org.bukkit.entity;

public interface Mob extends Entity {
    Entity getTarget();

    void setTarget(Entity target);

    Pathfinder getPathfinder();

    interface Pathfinder {
        void stopPathfinding();
    }
}
