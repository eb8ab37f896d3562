package me.cydarix.jettunified.modules.jettlinks.api;

/**
 * Represents an in-flight MC packet — the raw NMS packet object wrapped with metadata.
 *
 * <p>Calling {@link #getHandle()} returns the raw NMS object — cast to the typed NMS class.</p>
 */
public class PacketContainer {

    /** Raw NMS packet object */
    private Object handle;

    /** The runtime class of this packet */
    private final Class<?> packetClass;

    /** The resolved {@link PacketType} enum entry for this packet, or null if unknown */
    private final PacketType packetType;

    public PacketContainer(Object handle, Class<?> packetClass, PacketType packetType) {
        this.handle = handle;
        this.packetClass = packetClass;
        this.packetType = packetType;
    }

    public PacketContainer(Object handle, Class<?> packetClass) {
        // The type is resolved from the class. It is null when neither the class nor any of its
        // superclasses has a known NMS name.
        this(handle, packetClass, PacketType.fromRuntimeClass(packetClass));
    }

    // ---- Core Data Access ----

    /**
     * Returns the raw NMS packet object.
     * The caller is responsible for casting to the correct NMS type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getHandle() {
        // This cast is unchecked. A wrong T fails with ClassCastException where the caller assigns
        // the result, not here.
        return (T) handle;
    }

    /**
     * Returns the raw NMS object without generic casting.
     */
    public Object getRawHandle() {
        return handle;
    }

    /**
     * Replace the NMS packet with a modified version.
     * Use with care — the replacement must be valid for the same packet type.
     */
    public void setHandle(Object newHandle) {
        // The class and type fields are final, so they keep describing the original handle after a
        // replacement.
        this.handle = newHandle;
    }

    /** Returns the runtime class of this packet. */
    public Class<?> getPacketClass() {
        return packetClass;
    }

    /** Returns the {@link PacketType} matching this packet's NMS class. */
    public PacketType getPacketType() {
        return packetType;
    }

    // ---- Utility ----

    @Override
    public String toString() {
        // Requires a non-null packetClass.
        return "PacketContainer{type=" + packetType + ", class=" + packetClass.getSimpleName() + "}";
    }
}
