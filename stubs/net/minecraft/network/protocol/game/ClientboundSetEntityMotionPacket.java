// Stand-in for the server internals: an entity's velocity, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityMotionPacket implements Packet {
    private final int entityId;

    public ClientboundSetEntityMotionPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
