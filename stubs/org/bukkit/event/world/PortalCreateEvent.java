// Stand-in for the Paper API: a portal is about to be created for a reason; cancelled, it is not.
package org.bukkit.event.world;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PortalCreateEvent extends Event implements Cancellable {
    private final CreateReason reason;

    public PortalCreateEvent(CreateReason reason) {
        this.reason = reason;
    }

    public CreateReason getReason() {
        return reason;
    }

    public enum CreateReason {
        FIRE
    }
}
