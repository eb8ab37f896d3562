// Stand-in for the Paper API: the materials this plugin names.
package org.bukkit;

public enum Material {
    GOLD_INGOT,
    PAPER
}
