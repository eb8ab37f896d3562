// Stand-in for the Paper API: a minecart with TNT.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Entity;

public interface ExplosiveMinecart extends Entity {
}
