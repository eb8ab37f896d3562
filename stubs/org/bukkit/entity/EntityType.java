// Stand-in for the Paper API: the kinds of entity this plugin names.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Only five kinds here, unlike Paper's EntityType, which lists every kind.
     */
    ENDER_PEARL(false),
    ZOMBIE(true),
    COW(true),
    TNT(false),
    FIREBALL(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    /** A mob, not a thrown thing or TNT. */
    public boolean isAlive() {
        return alive;
    }

    /** Every kind the stand-in names can be spawned. */
    public boolean isSpawnable() {
        return true;
    }
}
