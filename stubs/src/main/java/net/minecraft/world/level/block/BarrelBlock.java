// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The barrel, with a 27-slot BarrelBlockEntity. */
public class BarrelBlock extends Block {
    public BarrelBlock(float hardness, SoundType sound) {
        super(hardness, -1, Form.SOLID, sound);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntityType() {
        return true;
    }
}
