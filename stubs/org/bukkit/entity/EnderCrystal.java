// Stand-in for the Paper API: an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
