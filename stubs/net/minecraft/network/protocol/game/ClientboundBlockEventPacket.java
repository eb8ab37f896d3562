// Stand-in for the server internals: a block's action (a chest opening, a note played), sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEventPacket implements Packet {
    private final BlockPos pos;

    public ClientboundBlockEventPacket(BlockPos pos) {
        this.pos = pos;
    }
}
