// Stand-in for the Paper API: the statistics the server counts for a player.
package org.bukkit;

public enum Statistic {
    /** The ticks played (online), despite its name. */
    PLAY_ONE_MINUTE
}
