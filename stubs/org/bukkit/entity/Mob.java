// Stand-in for the Paper API: a mob that may target a player (the vanilla /summon puts zombies and cows in a world).
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    /**
     * Uses Entity here, where Paper's Mob takes and returns LivingEntity.
     */
    Entity getTarget();

    void setTarget(Entity target);

    Pathfinder getPathfinder();

    interface Pathfinder {
        void stopPathfinding();
    }
}
