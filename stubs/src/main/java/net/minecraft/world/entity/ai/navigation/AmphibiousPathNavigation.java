// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// Walks like the ground navigation and also swims: water positions count as standing places,
// and inside water the mob may move straight up or down.
public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean canStand(BlockPos pos) {
        if (isWater(pos) && isFree(pos)) {
            return isFree(pos.m_7494_());
        }
        return super.canStand(pos);
    }

    @Override
    protected List<BlockPos> neighbours(BlockPos pos) {
        List<BlockPos> result = super.neighbours(pos);
        if (isWater(pos)) {
            if (canStand(pos.m_7494_())) {
                result.add(pos.m_7494_());
            }
            if (isWater(pos.m_7495_()) && canStand(pos.m_7495_())) {
                result.add(pos.m_7495_());
            }
        }
        return result;
    }
}
