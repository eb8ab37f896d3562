// Stand-in for the Paper API: the particles this plugin shows.
package org.bukkit;

public enum Particle {
    PORTAL
}
