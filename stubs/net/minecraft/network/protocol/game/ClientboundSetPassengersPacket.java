// Stand-in for the server internals: the passengers an entity carries, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet {
    private final int entityId;

    public ClientboundSetPassengersPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
