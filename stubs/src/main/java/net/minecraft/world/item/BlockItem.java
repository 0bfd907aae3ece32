// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** The item of a block: using it on a block places the block's default state. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    protected String descriptionPrefix() {
        return "block";
    }

    /** Places into the clicked block when it can be replaced, else into its neighbour on the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clicked = context.m_8083_();
        BlockState against = level.m_8055_(clicked);
        BlockPos pos = against.m_247087_() ? clicked : clicked.m_121945_(context.m_43719_());
        if (level.m_151570_(pos) || !level.m_8055_(pos).m_247087_()) return InteractionResult.FAIL;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        BlockState previous = level.m_8055_(pos);
        BlockState placed = block.m_49966_();
        if (!level.m_7731_(pos, placed, 3)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, placed, against, player);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            level.m_7731_(pos, previous, 3);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
