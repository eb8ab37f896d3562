// Stand-in for the Paper API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    void setFuseTicks(int ticks);
}
