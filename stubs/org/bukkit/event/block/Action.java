// Stand-in for the Paper API: what a player's interaction was.
package org.bukkit.event.block;

/**
 * No LEFT_CLICK_AIR here, which Paper's Action also has.
 */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR,
    PHYSICAL
}
