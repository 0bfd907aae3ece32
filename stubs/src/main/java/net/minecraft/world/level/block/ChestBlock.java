// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chest; always placed as a single chest (TYPE=SINGLE), with a 27-slot ChestBlockEntity. */
public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> f_51479_ = new EnumProperty<>("type", ChestType.class);

    public ChestBlock(float hardness, SoundType sound) {
        super(hardness, -1, Form.SOLID, sound);
        addProperty(f_51479_, ChestType.SINGLE);
    }

    /** A chest cannot open when the block above it is a solid block. */
    public static boolean m_51508_(Level level, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        return level.m_8055_(above).m_60783_(level, above, Direction.DOWN);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntityType() {
        return true;
    }
}
