// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A right-click of the held item on a block. */
public class UseOnContext {
    /**
     * This stub keeps only the level, player, hand, stack and the hit's block position and face;
     * the game's UseOnContext also exposes the click location and sneaking state.
     */
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public BlockPos m_8083_() {
        return hit.m_82425_();
    }

    public Direction m_43719_() {
        return hit.m_82434_();
    }

    public Player m_43723_() {
        return player;
    }

    public Level m_43725_() {
        return level;
    }

    public ItemStack m_43722_() {
        return stack;
    }

    public InteractionHand getHand() {
        return hand;
    }
}
