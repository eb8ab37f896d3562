// Stand-in for the Paper API: an entity that only shows something, and how it turns to the viewer.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard {
        CENTER
    }
}
