package me.cydarix.jettunified.modules.jettlinks.core;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.cydarix.jettunified.modules.jettlinks.api.PacketContainer;
import me.cydarix.jettunified.modules.jettlinks.api.PacketDirection;
import me.cydarix.jettunified.modules.jettlinks.api.PacketEvent;
import me.cydarix.jettunified.modules.jettlinks.api.PacketListener;
import me.cydarix.jettunified.modules.jettlinks.api.PacketManager;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;
import me.cydarix.jettunified.modules.jettlinks.injector.ChannelInjector;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Main implementation of the PacketManager interface.
 * Coordinates ChannelInjector (low-level NMS interception) with ListenerDispatcher
 * (high-level event dispatch) and provides the public API surface.
 */
public class PacketManagerImpl implements PacketManager, Listener {

    private final Plugin plugin;
    private final ListenerDispatcher dispatcher;
    private final ChannelInjector injector;
    private final Map<UUID, Boolean> injectedPlayers = new ConcurrentHashMap<>();
    private volatile boolean active = false;

    public PacketManagerImpl(Plugin plugin) {
        this.plugin = plugin;
        this.dispatcher = new ListenerDispatcher();
        this.injector = new ChannelInjector(plugin, this);
    }

    /**
     * Enable the packet framework.
     */
    public void enable() {
        if (active) return;

        if (!injector.isReady()) {
            Bukkit.getLogger().warning("[JettLinks] NMS reflection failed - packet framework disabled");
            return;
        }

        active = true;

        // Register player lifecycle events
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Inject all currently online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            injectPlayer(player);
        }

        Bukkit.getLogger().info("[JettLinks] Packet framework initialized - injection active");
    }

    /**
     * Disable the packet framework.
     */
    public void disable() {
        if (!active) return;
        active = false;

        // Uninject all players
        for (Player player : Bukkit.getOnlinePlayers()) {
            injector.uninject(player);
        }
        injectedPlayers.clear();

        // Clear listeners
        dispatcher.clear();

        // Unregister events
        HandlerList.unregisterAll(this);
    }

    // ========== Listener Registration API ==========

    @Override
    public void addListener(PacketListener listener, PacketDirection direction, PacketType... types) {
        if (types.length == 0) return;
        Set<PacketType> typeSet = EnumSet.of(types[0], types);
        addListener(listener, direction, typeSet);
    }

    @Override
    public void addListener(PacketListener listener, PacketDirection direction, Set<PacketType> types) {
        if (types == null || types.isEmpty()) return;
        // A listener for an alias listens under the type its packet class resolves to
        dispatcher.register(listener, direction, types.stream()
                .map(type -> PacketType.fromNmsClassName(type.getNmsClassName())).collect(Collectors.toSet()));
    }

    @Override
    public void removeListener(PacketListener listener) {
        dispatcher.unregister(listener);
    }

    @Override
    public void removeListeners(Plugin plugin) {
        dispatcher.unregisterAll(plugin);
    }

    @Override
    public boolean isListening(PacketType type, PacketDirection direction) {
        return direction == PacketDirection.OUTBOUND
            ? dispatcher.hasOutboundListeners(type)
            : dispatcher.hasInboundListeners(type);
    }

    @Override
    public Set<PacketType> getRegisteredOutboundTypes() {
        return dispatcher.getRegisteredOutboundTypes();
    }

    @Override
    public Set<PacketType> getRegisteredInboundTypes() {
        return dispatcher.getRegisteredInboundTypes();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public ListenerDispatcher getDispatcher() {
        return dispatcher;
    }

    // ========== Dispatch API ==========

    @Override
    public void sendPacket(Player player, PacketContainer packet) {
        if (!active) return;
        injector.sendPacket(player, packet);
    }

    @Override
    public void sendRawPacket(Player player, Object nmsPacket) {
        if (!active) return;
        injector.sendRawPacket(player, nmsPacket);
    }

    // ========== Player Injection Management ==========

    @Override
    public void injectPlayer(Player player) {
        if (!active) return;
        injector.inject(player);
    }

    @Override
    public void uninjectPlayer(Player player) {
        if (!active) return;
        injector.uninject(player);
    }

    @Override
    public boolean isInjected(Player player) {
        return injectedPlayers.containsKey(player.getUniqueId());
    }

    /**
     * Record that a player has been injected.
     */
    public void markInjected(Player player) {
        injectedPlayers.put(player.getUniqueId(), true);
    }

    /**
     * Record that a player has been uninjected.
     */
    public void markUninjected(Player player) {
        injectedPlayers.remove(player.getUniqueId());
    }

    @Override
    public void close() {
        disable();
    }

    // ========== Internal Dispatch ==========

    /**
     * Dispatch an outbound packet event.
     *
     * @return true if the packet should be forwarded, false to suppress it
     */
    public boolean dispatchOutbound(Player player, PacketContainer packet) {
        PacketType type = packet.getPacketType();
        if (type == null || !dispatcher.hasOutboundListeners(type)) {
            return true; // Fast path: no listeners
        }

        PacketEvent event = new PacketEvent(player, packet, PacketDirection.OUTBOUND, type);
        return dispatcher.dispatchOutbound(event);
    }

    /**
     * Dispatch an inbound packet event.
     *
     * @return true if the packet should be forwarded, false to discard it
     */
    public boolean dispatchInbound(Player player, PacketContainer packet) {
        PacketType type = packet.getPacketType();
        if (type == null || !dispatcher.hasInboundListeners(type)) {
            return true; // Fast path: no listeners
        }

        PacketEvent event = new PacketEvent(player, packet, PacketDirection.INBOUND, type);
        return dispatcher.dispatchInbound(event);
    }

    // ========== Player Lifecycle Events ==========

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Small delay to ensure the player's connection is initialized
        Bukkit.getScheduler().runTaskLater(plugin, () -> injectPlayer(event.getPlayer()), 1L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        uninjectPlayer(event.getPlayer());
    }

    /**
     * Clean up listeners when another plugin disables.
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().equals(this.plugin)) {
            return; // Our own plugin - handled by disable()
        }
        removeListeners(event.getPlugin());
    }
}
