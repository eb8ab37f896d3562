// Stand-in for the Paper API: a wandering trader, who trades.
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

public interface WanderingTrader extends Mob, Merchant {
}
