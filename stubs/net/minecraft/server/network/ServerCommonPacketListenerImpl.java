// Stand-in for the server internals: the listener of a player's connection; send writes a packet to its channel.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerCommonPacketListenerImpl {
    public final Connection connection;

    public ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet packet) {
        connection.channel.writeAndFlush(packet);
    }
}
