// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int m_123333_(Vec3i other) {
        return Math.abs(x - other.m_123341_()) + Math.abs(y - other.m_123342_()) + Math.abs(z - other.m_123343_());
    }

    public double m_123331_(Vec3i other) {
        double dx = x - other.m_123341_(), dy = y - other.m_123342_(), dz = z - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3i v && x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.m_123342_()) return Integer.compare(y, other.m_123342_());
        if (z != other.m_123343_()) return Integer.compare(z, other.m_123343_());
        return Integer.compare(x, other.m_123341_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
