// Stand-in for the Paper API: a player head's meta, with whose head it is.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    /** Whose head it is, or null. */
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerId(), ((SkullMeta) other).ownerId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerId());
    }

    /** The owner's UUID: a head read back from a file is the same player's head as one made now. */
    private UUID ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }
}
