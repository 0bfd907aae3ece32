// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The furnace block: LIT is true while its FurnaceBlockEntity burns fuel. */
public class AbstractFurnaceBlock extends Block {
    public static final BooleanProperty f_48684_ = new BooleanProperty("lit");

    public AbstractFurnaceBlock(float hardness, int toolTier, SoundType sound) {
        super(hardness, toolTier, Form.SOLID, sound);
        addProperty(f_48684_, Boolean.FALSE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FurnaceBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntityType() {
        return true;
    }
}
