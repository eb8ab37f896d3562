// Stand-in for the Paper API: an entity is about to take damage from a cause; cancelled, it takes none.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    /** The damage before armour and effects are counted. */
    public double getDamage() {
        return damage;
    }

    /** The damage once armour and effects are counted; the stand-in has none, so the damage itself. */
    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        ENTITY_ATTACK,
        ENTITY_SWEEP_ATTACK,
        FALL,
        LAVA,
        DROWNING,
        FIRE,
        FIRE_TICK,
        HOT_FLOOR
    }
}
