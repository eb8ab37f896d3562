// Stand-in for the server internals: an entity's animation, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAnimatePacket implements Packet {
    private final int entityId;

    public ClientboundAnimatePacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
