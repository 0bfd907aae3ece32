// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source's position. */
public class Coordinates {
    private final double[] values;
    private final boolean[] relative;

    public Coordinates(double[] values, boolean[] relative) {
        this.values = values;
        this.relative = relative;
    }

    public BlockPos m_119568_(CommandSourceStack source) {
        Vec3 base = source.m_81371_();
        double x = relative[0] ? base.f_82479_ + values[0] : values[0];
        double y = relative[1] ? base.f_82480_ + values[1] : values[1];
        double z = relative[2] ? base.f_82481_ + values[2] : values[2];
        return BlockPos.m_274561_(x, y, z);
    }
}
