// Stand-in for the Paper API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    /** How many ticks until it blows up. */
    void setFuseTicks(int ticks);
}
