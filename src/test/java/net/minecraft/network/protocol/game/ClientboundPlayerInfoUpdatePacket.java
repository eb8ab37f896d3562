// For JettLinksTest: a tab list update, a packet the stand-in server itself never sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
}
