// Stand-in for the server internals: a chat message a client sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundChatPacket implements Packet {
}
