// Stand-in for the server internals: an entity's data, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityDataPacket implements Packet {
    private final int entityId;

    public ClientboundSetEntityDataPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
