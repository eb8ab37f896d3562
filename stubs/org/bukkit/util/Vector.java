// Stand-in for the Paper API: a direction or velocity.
package org.bukkit.util;

public class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector multiply(double factor) {
        return new Vector(x * factor, y * factor, z * factor);
    }
}
