package me.cydarix.jettunified.modules.jettlinks.api;

/**
 * Order in which listeners on the same packet type are called, lowest first,
 * like Bukkit's event priorities. MONITOR listeners come last and are called
 * even for a cancelled packet.
 *
 * @see PacketListener#getPriority()
 */
public enum PacketPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR;

    /** Position in the dispatch order: a lower slot is called earlier. */
    public int getSlot() {
        return ordinal();
    }
}
