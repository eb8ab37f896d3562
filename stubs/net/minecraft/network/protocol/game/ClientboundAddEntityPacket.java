// Stand-in for the server internals: an entity spawned for a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAddEntityPacket implements Packet {
    private final int id;

    public ClientboundAddEntityPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
