// Stand-in for the Paper API: a player is about to be teleported for a cause; cancelled, they stay.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum TeleportCause {
        COMMAND,
        PLUGIN,
        ENDER_PEARL,
        CHORUS_FRUIT,
        NETHER_PORTAL,
        END_PORTAL,
        END_GATEWAY
    }
}
