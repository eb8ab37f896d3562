package me.cydarix.jettunified.modules.jettlinks.api;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Interface for receiving intercepted packets.
 *
 * <h3>Lifecycle:</h3>
 * <ol>
 *   <li>Implement this interface.</li>
 *   <li>Register via {@link PacketManager#addListener}.</li>
 *   <li>Receive callbacks on {@link #onPacketSend} (OUTBOUND) and
 *       {@link #onPacketReceive} (INBOUND).</li>
 *   <li>Unregister via {@link PacketManager#removeListener}.</li>
 * </ol>
 *
 * @see PacketEvent
 */
public interface PacketListener {

    /**
     * Called for a registered packet type in the OUTBOUND direction (server → client).
     *
     * @param e the packet event (cancellable)
     */
    void onPacketSend(PacketEvent e);

    /**
     * Called for a registered packet type in the INBOUND direction (client → server).
     *
     * @param e the packet event (cancellable)
     */
    void onPacketReceive(PacketEvent e);

    /**
     * The plugin that owns this listener.
     */
    Plugin getPlugin();

    /**
     * Priority for this listener relative to other listeners on the same packet type.
     */
    PacketPriority getPriority();

    /**
     * Outbound packet types this listener handles.
     */
    Set<PacketType> getSendTypes();

    /**
     * Inbound packet types this listener handles.
     */
    Set<PacketType> getReceiveTypes();
}
