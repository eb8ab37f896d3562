// Stand-in for the Paper API: a point in a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    /** A new location, moved by these amounts (a Location here never changes). */
    public Location add(double x, double y, double z) {
        // The result has yaw and pitch 0, whereas Bukkit's add moves this location in place and
        // keeps its own yaw and pitch.
        return new Location(world, this.x + x, this.y + y, this.z + z);
    }

    /** Where yaw and pitch look, as a vector of length 1 (yaw 0 looks south, to +z; pitch 90 straight down). */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new Vector(-Math.cos(pitchRad) * Math.sin(yawRad), -Math.sin(pitchRad), Math.cos(pitchRad) * Math.cos(yawRad));
    }

    public double distance(Location other) {
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure the distance between " + world.getName() + " and " + other.world.getName());
        }
        return Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
    }

    @Override
    public Location clone() {
        // Bukkit's clone keeps yaw and pitch; this copy has both 0.
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit prints a Location as Location{world=…,x=…}; this stub prints only the world's
        // name and the three coordinates.
        return world.getName() + " " + x + " " + y + " " + z;
    }
}
