// Stand-in for the Paper API's org.bukkit.Location: a world, coordinates and rotation.
package org.bukkit;

import java.util.Objects;

/**
 * Unlike Bukkit's mutable Location, this stub's fields are final, with no setters and no getWorld.
 */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location o && Objects.equals(world, o.world)
            && Double.compare(x, o.x) == 0 && Double.compare(y, o.y) == 0
            && Double.compare(z, o.z) == 0 && Float.compare(yaw, o.yaw) == 0
            && Float.compare(pitch, o.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y
            + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
