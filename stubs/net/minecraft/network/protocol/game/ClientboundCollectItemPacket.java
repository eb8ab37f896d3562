// Stand-in for the server internals: an entity picking up an item, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundCollectItemPacket implements Packet {
    private final int collector;

    public ClientboundCollectItemPacket(int collector) {
        this.collector = collector;
    }

    public int getCollector() {
        return collector;
    }
}
