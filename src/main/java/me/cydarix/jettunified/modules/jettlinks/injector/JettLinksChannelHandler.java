/*
 * Sits in one player's pipeline and offers each recognized inbound read and outbound write to the
 * packet manager before passing it on. A message is wrapped in a PacketContainer only when the
 * manager is active, its runtime class maps to a PacketType for that direction, and a listener is
 * registered for it; otherwise it passes through untouched. A dispatch result of false drops the
 * message, and when a listener replaces the raw handle the new object is forwarded instead. The
 * static channel-to-player map is shared by all instances.
 */
package me.cydarix.jettunified.modules.jettlinks.injector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.modules.jettlinks.api.PacketContainer;
import me.cydarix.jettunified.modules.jettlinks.api.PacketDirection;
import me.cydarix.jettunified.modules.jettlinks.api.PacketType;
import me.cydarix.jettunified.modules.jettlinks.core.PacketManagerImpl;

import org.bukkit.entity.Player;

/**
 * JettLinks Channel 拦截器
 * 通过 Netty Channel Pipeline 拦截入站和出站封包
 */
public class JettLinksChannelHandler extends ChannelDuplexHandler {

    /**
     * Exposed through getHandlerName so ChannelInjector adds, looks up and removes the handler
     * under this same name.
     */
    private static final String HANDLER_NAME = "jettlinks_handler";

    private final Player player;
    private final PacketManagerImpl manager;

    // 缓存 Channel -> Player 映射
    private static final Map<Channel, Player> CHANNEL_PLAYER_MAP = new ConcurrentHashMap<>();

    public JettLinksChannelHandler(Player player, PacketManagerImpl manager) {
        this.player = player;
        this.manager = manager;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // While the manager is inactive, every read is forwarded as is.
        if (!manager.isActive()) {
            super.channelRead(ctx, msg);
            return;
        }

        Class<?> msgClass = msg.getClass();
        PacketType type = PacketType.fromRuntimeClass(msgClass);

        // 快速路径：不是已知封包或没有注册监听器
        if (type == null || !type.isInbound() || !manager.isListening(type, PacketDirection.INBOUND)) {
            super.channelRead(ctx, msg);
            return;
        }

        PacketContainer container = new PacketContainer(msg, msgClass, type);

        boolean allowed = manager.dispatchInbound(player, container);

        // Returning without calling super means later handlers never see the message, so the
        // server never processes it.
        if (!allowed) {
            // 被取消，不传递
            return;
        }

        // 检查是否被修改
        Object finalPacket = container.getRawHandle();
        // A listener may have swapped the handle in the container; whichever object it now holds
        // is the one forwarded.
        if (finalPacket != msg) {
            super.channelRead(ctx, finalPacket);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!manager.isActive()) {
            super.write(ctx, msg, promise);
            return;
        }

        Class<?> msgClass = msg.getClass();
        PacketType type = PacketType.fromRuntimeClass(msgClass);

        // 快速路径
        if (type == null || !type.isOutbound() || !manager.isListening(type, PacketDirection.OUTBOUND)) {
            super.write(ctx, msg, promise);
            return;
        }

        PacketContainer container = new PacketContainer(msg, msgClass, type);

        boolean allowed = manager.dispatchOutbound(player, container);

        if (!allowed) {
            // 被取消，标记成功但不写入
            promise.setSuccess();
            return;
        }

        // 检查是否被修改
        Object finalPacket = container.getRawHandle();
        if (finalPacket != msg) {
            super.write(ctx, finalPacket, promise);
        } else {
            super.write(ctx, msg, promise);
        }
    }

    /**
     * 清理缓存
     */
    public void cleanup() {
        // Removes every entry whose value equals this handler's player, on any channel, and leaves
        // the handler itself in the pipeline.
        CHANNEL_PLAYER_MAP.values().removeIf(player::equals);
    }

    /**
     * 根据 Channel 获取对应玩家
     */
    public static Player getPlayerForChannel(Channel channel) {
        // Returns null for a channel that was never registered or has already been removed.
        return CHANNEL_PLAYER_MAP.get(channel);
    }

    /**
     * 注册 Channel-Player 映射
     */
    public static void registerChannelPlayer(Channel channel, Player player) {
        CHANNEL_PLAYER_MAP.put(channel, player);
    }

    /**
     * 移除 Channel 映射
     */
    public static void unregisterChannel(Channel channel) {
        CHANNEL_PLAYER_MAP.remove(channel);
    }

    public static String getHandlerName() {
        return HANDLER_NAME;
    }
}
