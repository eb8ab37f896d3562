package me.cydarix.jettunified.modules.jettlinks.api;

import org.bukkit.entity.Player;

/**
 * Cancellable packet event for a packet that is sent or received.
 *
 * <h3>Usage:</h3>
 * <pre>
 *   public void onPacketSend(PacketEvent e) {
 *       PacketContainer pkt = e.getPacket();
 *       Player player = e.getPlayer();
 *       Object nms = pkt.getHandle(); // raw NMS object
 *       if (someCondition) {
 *           e.setCancelled(true);
 *       }
 *   }
 * </pre>
 */
public class PacketEvent {

    /** Player on whose connection this packet was sent/received */
    private final Player player;

    /** The packet container (raw NMS) */
    private final PacketContainer packet;

    /** Direction of travel */
    private final PacketDirection direction;

    /** Resolved packet type */
    private final PacketType packetType;

    /** Cancellation flag */
    private boolean cancelled;

    /**
     * The type is passed separately from the container, so it need not equal
     * packet.getPacketType(). Every event starts uncancelled.
     */
    public PacketEvent(Player player, PacketContainer packet, PacketDirection direction, PacketType packetType) {
        this.player = player;
        this.packet = packet;
        this.direction = direction;
        this.packetType = packetType;
        this.cancelled = false;
    }

    /** The player whose connection this packet belongs to. */
    public Player getPlayer() {
        return player;
    }

    /** The raw packet container. */
    public PacketContainer getPacket() {
        return packet;
    }

    /** The direction this packet was traveling. */
    public PacketDirection getDirection() {
        return direction;
    }

    /** The resolved packet type. */
    public PacketType getPacketType() {
        return packetType;
    }

    /**
     * Set the cancellation state.
     */
    public void setCancelled(boolean cancelled) {
        // Passing false clears a cancel set earlier on this same event.
        this.cancelled = cancelled;
    }

    /**
     * Convenience cancel — sets cancelled = true.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /** Returns true if this event was cancelled. */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        // Requires a non-null player, since getName is called on it.
        return "PacketEvent{player=" + player.getName() + ", type=" + packetType + ", dir=" + direction + ", cancelled=" + cancelled + "}";
    }
}
