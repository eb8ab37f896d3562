// Stand-in for the Paper API: an arrow tipped with a potion.
package org.bukkit.entity;

public interface TippedArrow extends Arrow {
}
