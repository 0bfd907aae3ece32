/*
 * Handles using and describing the civilization atlas item on the server. A normal use first adds
 * nearby cities and towns to the held atlas and then opens its menu. Sneaking with the item that
 * the tooltip calls paper in the other hand instead makes a copy carrying the same stored routes.
 * The tooltip reads the stored city and town counts.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CultureAtlasItem extends Item
{
    public CultureAtlasItem(final Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level,
            final Player player, final InteractionHand hand)
    {
        final ItemStack atlas = player.m_21120_(hand);
        // Client-side calls return right away; everything below runs on the server, which is what
        // makes the ServerPlayer cast hold.
        if (level.f_46443_)
            return InteractionResultHolder.m_19090_(atlas);
        final ServerPlayer serverPlayer = (ServerPlayer) player;
        // The other hand is whichever one did not trigger the use, so copying works with the atlas
        // held in either hand.
        final ItemStack other = player.m_21120_(
                hand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (player.m_6144_() && other.m_150930_(Items.f_42516_))
        {
            // One paper is taken unless the f_35937_ flag in the player's abilities is set.
            if (!player.m_150110_().f_35937_)
                other.m_41774_(1);
            final ItemStack copy = CultureAtlasData.copy(atlas);
            // When m_36054_ does not accept the copy, it is passed to m_36176_ instead of being
            // lost.
            if (!player.m_150109_().m_36054_(copy))
                player.m_36176_(copy, false);
            player.m_213846_(Component.m_237113_(
                    "Copied the atlas, including its known routes.")
                    .m_130940_(ChatFormatting.AQUA));
            return InteractionResultHolder.m_19096_(atlas);
        }
        // Discovery runs before the menu opens, so the menu is given the atlas already holding the
        // new routes.
        CultureAtlasData.discoverNearby(atlas, serverPlayer);
        CultureAtlasMenu.open(serverPlayer, atlas);
        return InteractionResultHolder.m_19096_(atlas);
    }

    @Override
    public void m_7373_(final ItemStack atlas,
            final Level level, final List<Component> lines,
            final TooltipFlag flag)
    {
        // Both counts go through CultureAtlasData.root, so showing the tooltip can create the
        // atlas compound on a stack that lacks one.
        lines.add(Component.m_237113_(
                CultureAtlasData.knownCities(atlas).size()
                + " capital route(s) · "
                + CultureAtlasData.knownTowns(atlas).size()
                + " discovered town(s)").m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237113_(
                "Right-click: atlas · Sneak + paper in other hand: copy")
                .m_130940_(ChatFormatting.GRAY));
    }
}
