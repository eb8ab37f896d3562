// Stand-in for the server internals: an entity's head rotation, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundRotateHeadPacket implements Packet {
    private final int entityId;

    public ClientboundRotateHeadPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
