package me.cydarix.jettunified.modules.jettlinks.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.cydarix.jettunified.modules.jettlinks.api.PacketDirection;
import me.cydarix.jettunified.modules.jettlinks.api.PacketEvent;
import me.cydarix.jettunified.modules.jettlinks.api.PacketListener;
import me.cydarix.jettunified.modules.jettlinks.api.PacketPriority;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;

import org.bukkit.plugin.Plugin;

/**
 * Thread-safe dispatcher for packet event listeners.
 * Listeners are stored in a sorted list per PacketType for priority-ordered dispatch.
 *
 * Uses ConcurrentHashMap + CopyOnWriteArrayList for lock-free reads during dispatch
 * while allowing safe concurrent modifications.
 */
public class ListenerDispatcher {

    /**
     * Keyed by packet type. Each value is a CopyOnWriteArrayList that register keeps sorted, so
     * dispatch can iterate a snapshot without locking while registrations replace the backing
     * array.
     */
    private final Map<PacketType, List<ListenerEntry>> outboundListeners = new ConcurrentHashMap<>();
    private final Map<PacketType, List<ListenerEntry>> inboundListeners = new ConcurrentHashMap<>();

    /**
     * Register a listener for the given packet types and direction.
     */
    public void register(PacketListener listener, PacketDirection direction, Set<PacketType> types) {
        Map<PacketType, List<ListenerEntry>> targetMap =
            direction == PacketDirection.OUTBOUND ? outboundListeners : inboundListeners;

        for (PacketType type : types) {
            // compute runs atomically per key, so two concurrent registrations for one type cannot
            // both create a list and lose an entry. Registering the same listener twice adds two
            // entries, and it is then called twice per packet.
            targetMap.compute(type, (k, existing) -> {
                List<ListenerEntry> list = existing != null ? existing : new CopyOnWriteArrayList<>();
                // Sorting after every add keeps the list in dispatch order. The sort is stable, so
                // listeners of the same class and slot stay in registration order.
                list.add(new ListenerEntry(listener));
                // Sort by priority slot, then by listener class name
                list.sort(Comparator.comparingInt((ListenerEntry e) -> e.priority.getSlot())
                        .thenComparing(e -> e.listener.getClass().getName()));
                return list;
            });
        }
    }

    /**
     * Unregister a specific listener from all packet types and directions.
     */
    public void unregister(PacketListener listener) {
        for (Map.Entry<PacketType, List<ListenerEntry>> entry : outboundListeners.entrySet()) {
            // Removes every entry equal to the listener under every type, including duplicates
            // from repeated registration.
            entry.getValue().removeIf(e -> e.getListener().equals(listener));
        }
        // Clean up empty entries
        outboundListeners.entrySet().removeIf(e -> e.getValue().isEmpty());

        for (Map.Entry<PacketType, List<ListenerEntry>> entry : inboundListeners.entrySet()) {
            entry.getValue().removeIf(e -> e.getListener().equals(listener));
        }
        inboundListeners.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    /**
     * Unregister ALL listeners for a given plugin.
     * Called when a plugin disables or unregisters from the packet framework.
     */
    public void unregisterAll(Plugin plugin) {
        for (Map.Entry<PacketType, List<ListenerEntry>> entry : outboundListeners.entrySet()) {
            // Matches by owning plugin, so one call drops every listener that plugin registered in
            // either direction. Emptied lists are then removed so the has* checks and the type
            // sets report only types with live listeners.
            entry.getValue().removeIf(e -> e.getListener().getPlugin().equals(plugin));
        }
        outboundListeners.entrySet().removeIf(e -> e.getValue().isEmpty());

        for (Map.Entry<PacketType, List<ListenerEntry>> entry : inboundListeners.entrySet()) {
            entry.getValue().removeIf(e -> e.getListener().getPlugin().equals(plugin));
        }
        inboundListeners.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    /**
     * Clear all registered listeners.
     */
    public void clear() {
        outboundListeners.clear();
        inboundListeners.clear();
    }

    /**
     * Check if any listeners are registered for the given packet type and direction.
     * Used for fast-path optimization - skip creating PacketEvent if no listeners.
     */
    public boolean hasOutboundListeners(PacketType type) {
        List<ListenerEntry> list = outboundListeners.get(type);
        return list != null && !list.isEmpty();
    }

    public boolean hasInboundListeners(PacketType type) {
        List<ListenerEntry> list = inboundListeners.get(type);
        return list != null && !list.isEmpty();
    }

    /**
     * Get an unmodifiable view of all registered packet types with listeners.
     */
    public Set<PacketType> getRegisteredOutboundTypes() {
        // This is a live view: types added or removed later appear in it, and callers cannot
        // modify it.
        return Collections.unmodifiableSet(outboundListeners.keySet());
    }

    public Set<PacketType> getRegisteredInboundTypes() {
        return Collections.unmodifiableSet(inboundListeners.keySet());
    }

    /**
     * Dispatch an outbound packet event through all registered listeners.
     * Listeners are called in priority slot order.
     *
     * @return true if the packet should be sent (not cancelled), false to suppress it
     */
    public boolean dispatchOutbound(PacketEvent event) {
        List<ListenerEntry> entries = outboundListeners.get(event.getPacketType());
        if (entries == null || entries.isEmpty()) {
            return true; // No listeners, pass through
        }

        // The loop walks the array as it was when iteration began. Listeners added or removed
        // mid-dispatch take effect from the next packet.
        for (ListenerEntry entry : entries) {
            // MONITOR priority always gets called, even if cancelled
            if (event.isCancelled() && entry.priority != PacketPriority.MONITOR) {
                continue;
            }
            try {
                entry.listener.onPacketSend(event);
            } catch (Exception e) {
                // Isolate plugin errors - never crash the framework
                Plugin plugin = entry.listener.getPlugin();
                // The exception is swallowed either way and is logged only when the listener
                // reports an owning plugin. Throwables that are not Exceptions still propagate to
                // the caller.
                if (plugin != null) {
                    plugin.getLogger().log(Level.WARNING,
                        "[JettLinks] Error in outbound listener for " + event.getPacketType(), e);
                }
            }
        }
        // Read after every listener has run, so a MONITOR listener that sets or clears the cancel
        // flag still decides the result.
        return !event.isCancelled();
    }

    /**
     * Dispatch an inbound packet event through all registered listeners.
     *
     * @return true if the packet should be processed (not cancelled), false to discard
     */
    public boolean dispatchInbound(PacketEvent event) {
        List<ListenerEntry> entries = inboundListeners.get(event.getPacketType());
        if (entries == null || entries.isEmpty()) {
            return true; // No listeners, pass through
        }

        for (ListenerEntry entry : entries) {
            // Same rule as outbound: once the event is cancelled, only MONITOR listeners still
            // run.
            if (event.isCancelled() && entry.priority != PacketPriority.MONITOR) {
                continue;
            }
            try {
                entry.listener.onPacketReceive(event);
            } catch (Exception e) {
                Plugin plugin = entry.listener.getPlugin();
                if (plugin != null) {
                    plugin.getLogger().log(Level.WARNING,
                        "[JettLinks] Error in inbound listener for " + event.getPacketType(), e);
                }
            }
        }
        return !event.isCancelled();
    }
}
