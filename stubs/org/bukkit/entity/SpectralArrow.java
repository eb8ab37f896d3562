// Stand-in for the Paper API: a spectral arrow.
package org.bukkit.entity;

public interface SpectralArrow extends Projectile {
}
