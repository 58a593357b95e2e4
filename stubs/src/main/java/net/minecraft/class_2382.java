// Stand-in for Minecraft's net.minecraft.util.math.Vec3i (intermediary class_2382).
package net.minecraft;

public class class_2382 {
    protected int x;
    protected int y;
    protected int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public double method_40081(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_10262(class_2382 other) {
        return method_40081(other.x, other.y, other.z);
    }

    public boolean method_19771(class_2382 other, double distance) {
        return method_10262(other) < distance * distance;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2382 vec && x == vec.x && y == vec.y && z == vec.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
