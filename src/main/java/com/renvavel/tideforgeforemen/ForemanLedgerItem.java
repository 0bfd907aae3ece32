/*
 * Makes using the ledger item open the foreman management menu on the server, and returns the held
 * stack unchanged on both client and server.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Ledger item: right-clicking it in the air opens the illustrated Command Hall.
 */
public final class ForemanLedgerItem extends Item
{
    public ForemanLedgerItem(final Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level,
            final Player player, final InteractionHand hand)
    {
        final ItemStack ledger = player.m_21120_(hand);
        // The client side returns before the cast below, so the ServerPlayer cast and the menu
        // opening happen only on the server.
        if (level.f_46443_)
            return InteractionResultHolder.m_19090_(ledger);
        ForemanManagementMenu.open((ServerPlayer) player);
        return InteractionResultHolder.m_19096_(ledger);
    }
}
