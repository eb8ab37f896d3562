// Stand-in for the Paper API: which hand an interaction came from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
