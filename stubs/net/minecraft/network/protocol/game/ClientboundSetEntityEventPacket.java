// Stand-in for the server internals: an entity's status event, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityEventPacket implements Packet {
    private final int entityId;

    public ClientboundSetEntityEventPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
