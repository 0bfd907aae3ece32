// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border centred on (centerX, centerZ). */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0D;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double size() {
        return size;
    }
}
