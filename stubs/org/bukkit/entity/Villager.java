// Stand-in for the Paper API: a villager, who trades.
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

public interface Villager extends Mob, Merchant {
}
