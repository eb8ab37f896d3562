// Stand-in for the Paper API: the kinds of entity this plugin names.
package org.bukkit.entity;

public enum EntityType {
    ENDER_PEARL,
    FIREBALL,
    TNT,
    ZOMBIE
}
