// Stand-in for the Paper API: the materials this plugin names.
package org.bukkit;

public enum Material {
    AIR,
    BARREL,
    BLAST_FURNACE,
    CHEST,
    DIAMOND,
    DISPENSER,
    DROPPER,
    ENDER_CHEST,
    FURNACE,
    GOLD_INGOT,
    GRAY_STAINED_GLASS_PANE,
    HOPPER,
    PAPER,
    SMOKER,
    TRAPPED_CHEST;

    /** The material of that name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
