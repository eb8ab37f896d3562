// Stand-in for the server internals: a sound an entity makes, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSoundEntityPacket implements Packet {
    private final int entityId;

    public ClientboundSoundEntityPacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
