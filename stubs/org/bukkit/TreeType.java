// Stand-in for the Paper API: the kinds of tree a world grows.
package org.bukkit;

public enum TreeType {
    BIG_TREE,
    TALL_REDWOOD,
    JUNGLE
}
