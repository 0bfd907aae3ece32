// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A spawn egg: using it on a block spawns its entity type there (in the clicked block when empty, else on the clicked face),
 * and so does using it while aiming at a fluid block.
 */
public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.f_46443_) return InteractionResult.SUCCESS;
        BlockPos clicked = context.m_8083_();
        BlockPos pos = level.m_8055_(clicked).m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(context.m_43719_());
        return spawn(level, pos, context.m_43723_(), context.m_43722_());
    }

    /** Right-click aimed at a fluid block within reach: its entity type spawns in that block. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!(player.m_19907_(5.0D, 0.0F, true) instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK
                || !level.m_8055_(hit.m_82425_()).m_60734_().isFluid()) return InteractionResultHolder.m_19090_(stack);
        return new InteractionResultHolder<>(spawn(level, hit.m_82425_(), player, stack), stack);
    }

    private InteractionResult spawn(Level level, BlockPos pos, Player player, ItemStack stack) {
        Entity entity = type.get().m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        if (!level.m_7967_(entity)) return InteractionResult.FAIL;
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
