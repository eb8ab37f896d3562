// Stand-in for the Paper API: removes a listener's handlers from the running server.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    /**
     * Cannot be constructed here, unlike Paper's HandlerList, which events create.
     */
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
