/*
 * Kinds of GUI slot used by SlotMapping: each equipment position, hotbar, storage, and DECORATION
 * for filler panes.
 */
package me.cydarix.jettunified.modules.invsee;

public enum SlotType {
    HELMET,
    CHESTPLATE,
    LEGGINGS,
    BOOTS,
    OFFHAND,
    HOTBAR,
    STORAGE,
    DECORATION
}
