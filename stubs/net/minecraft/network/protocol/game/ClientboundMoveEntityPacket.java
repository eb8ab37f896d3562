// Stand-in for the server internals: an entity's move, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundMoveEntityPacket implements Packet {
    private final int entityId;

    public ClientboundMoveEntityPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
