package me.cydarix.jettunified.modules.jettlinks.api;

/**
 * Which direction a packet travels.
 *
 * @see PacketType
 * @see PacketEvent
 */
public enum PacketDirection {
    /** Server → Client */
    OUTBOUND,
    /** Client → Server */
    INBOUND
}
