package me.cydarix.jettunified.modules.jettlinks.api;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Main API for the JettLinks packet framework.
 *
 * <p>Accessible via {@link me.cydarix.jettunified.modules.jettlinks.JettLinksModule#getPacketManager()}.</p>
 *
 * <h3>Core Responsibilities:</h3>
 * <ol>
 *   <li>Register/unregister {@link PacketListener} instances</li>
 *   <li>Inject/uninject handlers into player connections</li>
 *   <li>Send packets to players</li>
 * </ol>
 */
public interface PacketManager {

    /**
     * Register a listener for packets.
     *
     * @param listener the listener to register
     * @param direction which direction to listen (OUTBOUND = server → client, INBOUND = client → server)
     * @param types specific packet types to listen for
     */
    void addListener(PacketListener listener, PacketDirection direction, PacketType... types);

    /**
     * Register a listener with a set of packet types.
     */
    void addListener(PacketListener listener, PacketDirection direction, Set<PacketType> types);

    /**
     * Unregister a listener from all packet types.
     */
    void removeListener(PacketListener listener);

    /**
     * Unregister all listeners owned by a plugin.
     */
    void removeListeners(Plugin plugin);

    /**
     * Check if a listener is registered for a specific packet type + direction.
     */
    boolean isListening(PacketType type, PacketDirection direction);

    /**
     * Get all currently registered packet types that have ≥1 listener
     * for the given direction.
     */
    Set<PacketType> getRegisteredOutboundTypes();
    /**
     * This is the inbound counterpart of getRegisteredOutboundTypes. The method itself fixes the
     * direction, so no direction parameter is passed.
     */
    Set<PacketType> getRegisteredInboundTypes();

    // ---- Injection ----

    /**
     * Check if the manager is actively intercepting packets.
     */
    boolean isActive();

    /**
     * Send a packet to a player.
     *
     * @param player the target player
     * @param packet the packet container
     */
    void sendPacket(Player player, PacketContainer packet);

    /**
     * Send a raw NMS packet object to a player.
     *
     * @param player the target player
     * @param handle raw NMS packet object
     */
    void sendRawPacket(Player player, Object handle);

    /**
     * Inject the JettLinks handler into a player's connection.
     */
    void injectPlayer(Player player);

    /**
     * Remove the JettLinks handler from a player's connection.
     */
    void uninjectPlayer(Player player);

    /**
     * Check if a player is currently injected.
     */
    boolean isInjected(Player player);

    /**
     * Full cleanup.
     */
    void close();
}
