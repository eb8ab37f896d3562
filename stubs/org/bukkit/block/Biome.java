// Stand-in for the Paper API: the kind of land at a place.
package org.bukkit.block;

public enum Biome {
    PLAINS, NETHER_WASTES
}
