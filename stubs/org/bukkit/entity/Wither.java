// Stand-in for the Paper API: the wither.
package org.bukkit.entity;

public interface Wither extends Mob, Enemy {
}
