// Stand-in for the Paper API: the kind of a value in a persistent data container.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    /** The Java class of its values. */
    public Class<T> getComplexType() {
        return type;
    }
}
