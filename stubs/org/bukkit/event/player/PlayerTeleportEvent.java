// Stand-in for the Paper API: a player is about to be teleported for a cause; cancelled, they stay.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private final Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        COMMAND,
        PLUGIN,
        ENDER_PEARL,
        CHORUS_FRUIT,
        NETHER_PORTAL,
        END_PORTAL,
        END_GATEWAY,
        UNKNOWN
    }
}
