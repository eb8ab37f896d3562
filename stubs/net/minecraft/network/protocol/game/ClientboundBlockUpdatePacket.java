// Stand-in for the server internals: a block's new state, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockUpdatePacket implements Packet {
    private final BlockPos pos;

    public ClientboundBlockUpdatePacket(BlockPos pos) {
        this.pos = pos;
    }
}
