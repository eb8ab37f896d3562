// Stand-in for the Paper server's lit TNT: it lies where it was spawned with its fuse (it does not blow up).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.TNTPrimed;

public class CraftTNTPrimed extends CraftEntity implements TNTPrimed {
    private int fuseTicks = 80;

    public CraftTNTPrimed(Location location) {
        super(location);
    }

    @Override
    public void setFuseTicks(int ticks) {
        fuseTicks = ticks;
    }

    @Override
    public String toString() {
        return "TNT at " + getLocation() + ", fuse " + fuseTicks;
    }
}
