// Stand-in for the Paper API: a player is about to go through a portal; cancelled, they stay.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Not a PlayerTeleportEvent: the stand-in hands an event to the handlers of its supertypes, and portals must not reach teleport handlers. */
public class PlayerPortalEvent extends PlayerEvent implements Cancellable {
    private final PlayerTeleportEvent.TeleportCause cause;

    public PlayerPortalEvent(Player player, PlayerTeleportEvent.TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public PlayerTeleportEvent.TeleportCause getCause() {
        return cause;
    }
}
