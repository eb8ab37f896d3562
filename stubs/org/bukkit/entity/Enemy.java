// Stand-in for the Paper API: a hostile creature.
package org.bukkit.entity;

public interface Enemy extends Entity {
}
