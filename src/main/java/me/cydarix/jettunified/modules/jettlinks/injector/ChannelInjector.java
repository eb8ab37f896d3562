/*
 * Attaches a per-player packet handler to each player's Netty channel, detaches it again, and
 * writes packets straight to that channel. The channel is found through the NmsAccessor built in
 * the constructor, and every public operation returns early while that accessor is not ready.
 * Pipeline changes and writes are queued on the channel's event loop, so for one channel they run
 * in the order they were submitted. PacketManagerImpl keeps the injected flag per player, which
 * inject sets and uninject clears, while the handler's static map ties each channel back to its
 * player.
 */
package me.cydarix.jettunified.modules.jettlinks.injector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import me.cydarix.jettunified.modules.jettlinks.api.PacketContainer;
import me.cydarix.jettunified.modules.jettlinks.core.PacketManagerImpl;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 通道注入引擎
 * 通过 Netty Channel Pipeline 拦截封包
 */
public class ChannelInjector {

    /**
     * Taken from the handler class so that the name used for lookups and removal here always
     * matches the name the handler reports.
     */
    private static final String HANDLER_NAME = JettLinksChannelHandler.getHandlerName();

    private final Plugin plugin;
    private final NmsAccessor nmsAccessor;
    private final PacketManagerImpl manager;

    public ChannelInjector(Plugin plugin, PacketManagerImpl manager) {
        this.plugin = plugin;
        this.manager = manager;
        // The reflective lookups run once here; if any of them fails, isReady stays false for the
        // whole life of this injector.
        this.nmsAccessor = new NmsAccessor();
    }

    public boolean isReady() {
        return nmsAccessor.isReady();
    }

    public NmsAccessor getNmsAccessor() {
        return nmsAccessor;
    }

    /**
     * 为玩家注入通道拦截器
     */
    public void inject(Player player) {
        if (!nmsAccessor.isReady()) return;
        // The injected flag is only set inside the queued task, so a second call made before that
        // task runs still gets past this check and is stopped by the name check on the event loop.
        if (manager.isInjected(player)) return;

        try {
            Channel channel = nmsAccessor.getChannel(player);
            // Without a live channel there is no pipeline to hook, so nothing is queued and the
            // player stays unmarked.
            if (channel == null || !channel.isActive()) return;

            ChannelPipeline pipeline = channel.pipeline();

            JettLinksChannelHandler handler = new JettLinksChannelHandler(player, manager);

            // 在 EventLoop 中执行 (after a pending uninject of a disabled manager's handler)
            channel.eventLoop().execute(() -> {
                try {
                    // Re-checked on the event loop because the pipeline may have changed since the
                    // task was queued; a name already in the pipeline would make addBefore throw.
                    if (pipeline.get(HANDLER_NAME) == null && channel.isActive()) {
                        // Placed ahead of "packet_handler", so inbound messages reach this handler
                        // before that one, and outbound writes made from that handler's context
                        // still pass through it toward the socket.
                        pipeline.addBefore("packet_handler", HANDLER_NAME, handler);
                        JettLinksChannelHandler.registerChannelPlayer(channel, player);
                        // The player is marked only after the handler is really in the pipeline,
                        // so a failed add leaves inject free to be tried again.
                        manager.markInjected(player);
                    }
                } catch (Exception e) {
                    Bukkit.getLogger().warning("[JettLinks] Failed to inject handler for " + player.getName() + ": " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettLinks] Failed to inject " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * 移除玩家的通道拦截器
     */
    public void uninject(Player player) {
        if (!nmsAccessor.isReady()) return;

        try {
            Channel channel = nmsAccessor.getChannel(player);
            // With the channel gone there is nothing left to remove, so only the map entry and the
            // injected flag are cleared, and this is done right away on the calling thread.
            if (channel == null || !channel.isActive()) {
                if (channel != null) {
                    JettLinksChannelHandler.unregisterChannel(channel);
                }
                manager.markUninjected(player);
                return;
            }

            ChannelPipeline pipeline = channel.pipeline();

            // 清理
            ChannelHandler handler = pipeline.get(HANDLER_NAME);
            // Drops every map entry for this player on the calling thread, before the removal task
            // below has run.
            if (handler instanceof JettLinksChannelHandler jh) {
                jh.cleanup();
            }

            // Queued on the same event loop as insertion, so an inject task already pending for
            // this channel runs first and its handler is then removed.
            channel.eventLoop().execute(() -> {
                try {
                    ChannelHandler h = pipeline.get(HANDLER_NAME);
                    if (h != null) {
                        pipeline.remove(HANDLER_NAME);
                    }
                    JettLinksChannelHandler.unregisterChannel(channel);
                } catch (Exception ignored) {
                }
                // Outside the inner try, so the player is marked uninjected even when the removal
                // step throws.
                manager.markUninjected(player);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * 发送 PacketContainer 封包给玩家
     */
    public void sendPacket(Player player, PacketContainer packet) {
        if (!nmsAccessor.isReady()) return;
        try {
            // The raw handle is read on the calling thread, so the object written is whatever the
            // container held at the moment of this call.
            Object nmsPacket = packet.getRawHandle();
            Channel channel = nmsAccessor.getChannel(player);
            if (channel == null || !channel.isActive()) return;

            channel.eventLoop().execute(() -> {
                try {
                    // A write started from the channel begins at the tail of the pipeline, so it
                    // also passes through this plugin's handler when one is installed.
                    channel.writeAndFlush(nmsPacket);
                } catch (Exception e) {
                    Bukkit.getLogger().warning("[JettLinks] Failed to send packet: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettLinks] sendPacket failed: " + e.getMessage());
        }
    }

    /**
     * 发送原始 NMS 封包
     */
    public void sendRawPacket(Player player, Object nmsPacket) {
        if (!nmsAccessor.isReady()) return;
        try {
            Channel channel = nmsAccessor.getChannel(player);
            if (channel == null || !channel.isActive()) return;

            // Same path as sendPacket, but the caller supplies the server packet object itself,
            // with no container around it.
            channel.eventLoop().execute(() -> {
                try {
                    channel.writeAndFlush(nmsPacket);
                } catch (Exception e) {
                    Bukkit.getLogger().warning("[JettLinks] Failed to send raw packet: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettLinks] sendRawPacket failed: " + e.getMessage());
        }
    }
}
