// Stand-in for the Paper API: an armor stand.
package org.bukkit.entity;

public interface ArmorStand extends Entity {
}
