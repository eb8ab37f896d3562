// Stand-in for the Paper API: whoever a player trades with (a villager).
package org.bukkit.inventory;

public interface Merchant {
}
