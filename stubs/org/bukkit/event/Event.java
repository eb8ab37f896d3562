// Stand-in for the Paper API: something that happens on the server, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** The state behind Cancellable, for the events that implement it. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
