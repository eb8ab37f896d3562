// Stand-in for the Paper API: a pillager.
package org.bukkit.entity;

public interface Pillager extends Mob, Enemy {
}
