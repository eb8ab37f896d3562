// Stand-in for the Paper server's lit TNT: its fuse; the stand-in's TNT does not go off.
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
        this.fuseTicks = ticks;
    }
}
