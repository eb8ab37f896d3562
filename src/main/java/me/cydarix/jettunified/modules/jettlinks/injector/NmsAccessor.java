/*
 * Finds by reflection, once at construction, the chain from a Bukkit Player to its Netty Channel:
 * the getHandle method on CraftPlayer, the "connection" field on the class it returns, the first
 * field of type Connection on that field's class or its superclasses, and the Channel field on
 * Connection. It also looks for a public one-argument send method that accepts a Packet. ready is
 * true only when every link and the send method were found; otherwise failures are logged,
 * getChannel returns null and sendPacket does nothing. The resolved members are final and reused
 * for every player.
 */
package me.cydarix.jettunified.modules.jettlinks.injector;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * NMS 反射封装
 */
public class NmsAccessor {

    private final Method craftPlayerGetHandle;   // CraftPlayer -> ServerPlayer
    private final Field playerToListenerField;    // ServerPlayer -> packet listener
    private final Field listenerToConnectionField; // packet listener -> Connection
    private final Field channelField;             // Connection -> Channel
    private final Method sendMethod;              // ServerCommonPacketListenerImpl.send(Packet)
    /**
     * When false, any of the fields above may be null, which is why each public method checks it
     * first.
     */
    private final boolean ready;

    public NmsAccessor() {
        Method handleMethod = null;
        Field playerListenerField = null;
        Field listenerConnectionField = null;
        Field connectionChannelField = null;
        Method sendCandidate = null;
        // Locals gather partial results so the final fields are each assigned exactly once after
        // the try, even when a step fails part way.
        boolean readyValue = false;

        try {
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            handleMethod = craftPlayerClass.getMethod("getHandle");

            // The server player class is taken from the return type of getHandle instead of being
            // loaded by name.
            Class<?> serverPlayerClass = handleMethod.getReturnType();

            // ServerPlayer -> connection field
            Field serverPlayerConnectionField = findFieldByName(serverPlayerClass, "connection");
            if (serverPlayerConnectionField == null) {
                Bukkit.getLogger().severe("[JettLinks] No 'connection' field found on " + serverPlayerClass.getName());
            } else {
                playerListenerField = serverPlayerConnectionField;
                // The listener class is the field's declared type, so the search below runs on
                // that declared class and its superclasses, not on the runtime class of the stored
                // object.
                Class<?> listenerClass = playerListenerField.getType();

                // Listener -> Connection field (search the class hierarchy upwards)
                Field connectionFieldOnListener = null;
                Class<?> searchClass = listenerClass;
                // Climbs one superclass per pass until a match is found or the hierarchy ends;
                // within a class the first matching field in the order returned by
                // getDeclaredFields wins.
                while (searchClass != null && connectionFieldOnListener == null) {
                    for (Field f : searchClass.getDeclaredFields()) {
                        if (f.getType().getName().equals("net.minecraft.network.Connection")) {
                            f.setAccessible(true);
                            connectionFieldOnListener = f;
                            break;
                        }
                    }
                    if (connectionFieldOnListener == null) {
                        searchClass = searchClass.getSuperclass();
                    }
                }
                if (connectionFieldOnListener == null) {
                    Bukkit.getLogger().severe("[JettLinks] No Connection field in " + listenerClass.getName());
                } else {
                    listenerConnectionField = connectionFieldOnListener;
                    Class<?> connectionClass = listenerConnectionField.getType();

                    // Connection -> Channel field
                    connectionChannelField = findFieldByType(connectionClass, "io.netty.channel.Channel");
                    if (connectionChannelField == null) {
                        Bukkit.getLogger().severe("[JettLinks] No Channel field on " + connectionClass.getName());
                    } else {
                        // Listener 的 send 方法 -> Packet
                        try {
                            Class<?> packetListenerImplClass = Class.forName("net.minecraft.server.network.ServerCommonPacketListenerImpl");
                            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.Packet");
                            // getMethods lists public methods, inherited ones included; a
                            // parameter whose type is Packet or a supertype of it is accepted, and
                            // the first match found is kept.
                            for (Method m : packetListenerImplClass.getMethods()) {
                                if (m.getName().equals("send") && m.getParameterCount() == 1 &&
                                        m.getParameterTypes()[0].isAssignableFrom(packetClass)) {
                                    sendCandidate = m;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A failure here only warns; the null check just below reports the
                            // missing method as severe and keeps ready false.
                            Bukkit.getLogger().warning("[JettLinks] send() lookup failed: " + e.getMessage());
                        }
                        if (sendCandidate == null) {
                            Bukkit.getLogger().severe("[JettLinks] Could not find send() method");
                        } else {
                            readyValue = true;
                            Bukkit.getLogger().info("[JettLinks] NmsAccessor initialized - chain: CraftPlayer -> ServerPlayer -> " + listenerClass.getSimpleName() + " -> Connection -> Channel");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflective error at any step leaves ready false, and the fields keep whatever
            // the earlier steps had found.
            Bukkit.getLogger().severe("[JettLinks] NMS reflection failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }

        this.craftPlayerGetHandle = handleMethod;
        this.playerToListenerField = playerListenerField;
        this.listenerToConnectionField = listenerConnectionField;
        this.channelField = connectionChannelField;
        this.sendMethod = sendCandidate;
        this.ready = readyValue;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * 获取 Player 对应的 Netty Channel
     */
    public Channel getChannel(Player player) {
        if (!ready) return null;
        try {
            // Each hop returns null as soon as one link is empty, for example a server player
            // whose connection field is still null.
            Object serverPlayer = craftPlayerGetHandle.invoke(player);
            if (serverPlayer == null) return null;

            Object listener = playerToListenerField.get(serverPlayer);
            if (listener == null) return null;

            Object connection = listenerToConnectionField.get(listener);
            if (connection == null) return null;

            // A value that is not a Netty Channel throws ClassCastException, which the catch below
            // logs before returning null.
            return (Channel) channelField.get(connection);
        } catch (Exception e) {
            Bukkit.getLogger().severe("[JettLinks] getChannel failed for " + player.getName() + ": " + e);
            return null;
        }
    }

    /**
     * 发送封包给玩家
     */
    public void sendPacket(Player player, Object nmsPacket) {
        if (!ready) return;
        try {
            Object serverPlayer = craftPlayerGetHandle.invoke(player);
            Object listener = playerToListenerField.get(serverPlayer);
            if (listener != null) {
                // Sends through the listener's own send method rather than the raw channel, so the
                // packet takes the server's normal send path.
                sendMethod.invoke(listener, nmsPacket);
            }
        } catch (Exception e) {
            Bukkit.getLogger().warning("[JettLinks] sendPacket failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ---- 辅助方法 ----

    private Field findFieldByName(Class<?> clazz, String name) {
        // Looks in the given class first, then each superclass in turn, and returns the first
        // field with that name after making it accessible.
        Class<?> search = clazz;
        while (search != null) {
            for (Field f : search.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
            search = search.getSuperclass();
        }
        return null;
    }

    /**
     * Looks only at fields declared on the given class and makes each one it visits accessible,
     * stopping at the first field whose type name matches.
     */
    private Field findFieldByType(Class<?> clazz, String typeName) {
        for (Field f : clazz.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType().getName().equals(typeName)) {
                return f;
            }
        }
        return null;
    }
}
