// Stand-in for the Paper API: a phantom.
package org.bukkit.entity;

public interface Phantom extends Mob, Enemy {
}
