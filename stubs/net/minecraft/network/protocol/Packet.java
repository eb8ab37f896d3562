// Stand-in for the server internals: a packet sent to or read from a client.
package net.minecraft.network.protocol;

public interface Packet {
}
