// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** How the host routes a player's right-click with the held item: in the air or on a block. */
public final class ServerPlayerGameMode {
    private ServerPlayerGameMode() {
    }

    /** Right-click in the air: RightClickItem first, then the item's use; its result replaces the held stack. */
    public static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        InteractionResult canceled = ForgeHooks.onItemRightClick(player, hand);
        if (canceled != null) return canceled;
        ItemStack stack = player.m_21120_(hand);
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_284548_(), player, hand);
        if (result.m_19095_() != stack) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** Right-click on a block face: RightClickBlock first, then a chest or barrel opens, else the held item's useOn. */
    public static InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face) {
        PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, pos);
        if (event.isCanceled()) return event.getCancellationResult();
        // A chest or barrel opens its 27 slots unless the player sneaks (as the block's own use does).
        if (!player.m_6144_() && player.m_284548_().m_7702_(pos) instanceof BaseContainerBlockEntity box && box.m_6643_() == 27) {
            player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.m_39237_(id, inventory, box), Component.m_237113_("Container")));
            return InteractionResult.SUCCESS;
        }
        Vec3 hit = new Vec3(pos.m_123341_() + 0.5D + face.m_122429_() * 0.5D, pos.m_123342_() + 0.5D + face.m_122430_() * 0.5D,
                pos.m_123343_() + 0.5D + face.m_122431_() * 0.5D);
        return player.m_21120_(hand).m_41720_().m_6225_(new UseOnContext(player, hand, new BlockHitResult(hit, face, pos, false)));
    }

    /** A player breaks a block: BreakEvent first; a cancelled break leaves it, else it is removed with its drops. */
    public static boolean destroyBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        if (ForgeHooks.onBlockBreakEvent(level, player.m_7500_() ? GameType.CREATIVE : GameType.SURVIVAL, player, pos) == -1) return false;
        return level.m_46953_(pos, true, player);
    }
}
