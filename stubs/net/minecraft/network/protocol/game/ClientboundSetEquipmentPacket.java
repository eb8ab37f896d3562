// Stand-in for the server internals: an entity's equipment, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEquipmentPacket implements Packet {
    private final int entityId;

    public ClientboundSetEquipmentPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
