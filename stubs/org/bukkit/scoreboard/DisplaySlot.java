// Stand-in for the Paper API: where a client shows an objective.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR, BELOW_NAME, PLAYER_LIST
}
