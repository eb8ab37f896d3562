// Stand-in for the server internals: the player behind a CraftPlayer, with the listener of their current connection.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    /** The current connection's listener: a new one each time the player joins; null before the first join. */
    public ServerGamePacketListenerImpl connection;
}
