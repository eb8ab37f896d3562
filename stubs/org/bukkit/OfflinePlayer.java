// Stand-in for the Paper API: a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The player online, or null. */
    org.bukkit.entity.Player getPlayer();

    /** When the player last left (ms since 1970), 0 if not yet. */
    long getLastSeen();

    /** When the player last joined (ms since 1970), 0 if not yet. */
    long getLastLogin();

    int getStatistic(Statistic statistic);

    /** A statistic counted per material, such as the blocks of it mined. */
    int getStatistic(Statistic statistic, Material material);
}
