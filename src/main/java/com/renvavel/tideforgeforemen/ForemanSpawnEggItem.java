/*
 * Spawn egg for one foreman specialty that recruits a foreman through ForemanRecruitment rather
 * than spawning its entity type directly. A block click on the server picks a placement cell and
 * hands player, specialty and cell to recruitAt. One egg is used up only when a foreman comes
 * back, and other uses return the held stack unchanged.
 */
package com.renvavel.tideforgeforemen;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class ForemanSpawnEggItem extends ForgeSpawnEggItem {
    private final ForemanSpecialty specialty;

    public ForemanSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, ForemanSpecialty specialty, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(type, backgroundColor, highlightColor, properties);
        this.specialty = specialty;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Anything but a server-side player stops here, with a result keyed on the level's side
        // flag, so recruitment runs only on the server.
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.m_19078_(context.m_43725_().f_46443_);
        BlockPos clicked = context.m_8083_();
        // When the clicked block has an empty shape, the foreman goes into that cell. Otherwise it
        // goes into the neighbour on the clicked face.
        BlockPos placePos = context.m_43725_().m_8055_(clicked).m_60812_(context.m_43725_(), clicked).m_83281_() ? clicked : clicked.m_121945_(context.m_43719_());
        ForemanEntity foreman = ForemanRecruitment.recruitAt(player, specialty, placePos);
        // A null from recruitAt means no foreman was placed, so the egg is kept.
        if (foreman == null) return InteractionResult.FAIL;
        ItemStack stack = context.m_43722_();
        // One egg is used up unless the flag on the player's abilities is set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // A use that clicks no block, such as one aimed at a water source, recruits nothing: the
        // inherited handler would spawn the entity type directly.
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
    }
}
