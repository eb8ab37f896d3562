// Stand-in for the server internals: a sound played at a place, in eighths of a block, sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSoundPacket implements Packet {
    private final int x;
    private final int y;
    private final int z;

    public ClientboundSoundPacket(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x / 8.0F;
    }

    public double getY() {
        return y / 8.0F;
    }

    public double getZ() {
        return z / 8.0F;
    }
}
