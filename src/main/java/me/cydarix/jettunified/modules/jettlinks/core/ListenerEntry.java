package me.cydarix.jettunified.modules.jettlinks.core;

import java.util.Comparator;

import me.cydarix.jettunified.modules.jettlinks.api.PacketListener;
import me.cydarix.jettunified.modules.jettlinks.api.PacketPriority;

/**
 * Internal immutable entry for a bound packet listener with its priority.
 * Sorting is based on priority slot, then listener class name, to ensure a stable dispatch order.
 */
public class ListenerEntry implements Comparable<ListenerEntry> {

    private static final Comparator<ListenerEntry> COMPARATOR =
        Comparator.comparingInt((ListenerEntry e) -> e.priority.getSlot())
                  .thenComparing((ListenerEntry e) -> e.listener.getClass().getName());

    final PacketListener listener;
    final PacketPriority priority;

    /**
     * Priority is read once here. If the listener's getPriority changes later, its position in
     * existing lists stays as registered.
     */
    public ListenerEntry(PacketListener listener) {
        this.listener = listener;
        this.priority = listener.getPriority();
    }

    public PacketListener getListener() {
        return listener;
    }

    public PacketPriority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(ListenerEntry other) {
        return COMPARATOR.compare(this, other);
    }

    /**
     * Equality uses only the listener. compareTo can return 0 for different listeners of the same
     * class and slot, so ordering and equality do not agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ListenerEntry other)) return false;
        return listener.equals(other.listener);
    }

    @Override
    public int hashCode() {
        return listener.hashCode();
    }
}
