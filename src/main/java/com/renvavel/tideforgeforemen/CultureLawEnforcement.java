package com.renvavel.tideforgeforemen;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Non-destructively refuses actions made illegal by the owning culture and deed ledger. */
@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CultureLawEnforcement {
    private static final String NOTICE_TICK = "tideforgeForemenLawNotice";

    private CultureLawEnforcement() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (deedDenied(player, event.getPos())) {
            event.setCanceled(true);
            notice(player, "This deed belongs to another citizen; the block was not placed.");
            return;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_());
        if (isEquivalentExchange(id) && prohibitedAt(player, event.getPos())) {
            event.setCanceled(true);
            notice(player, "Equivalent Exchange is prohibited here; the block was not placed.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (deedDenied(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            notice(player, "This deed belongs to another citizen; interaction was refused.");
            return;
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(player.m_9236_().m_8055_(event.getPos()).m_60734_());
        if ((isEquivalentExchange(blockId) || isEquivalentExchange(event.getItemStack()))
                && prohibitedAt(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            notice(player, "Equivalent Exchange equipment cannot be used in this jurisdiction.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isEquivalentExchange(event.getItemStack())
                && prohibitedAt(player, player.m_20183_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            notice(player, "Equivalent Exchange items cannot be activated in this jurisdiction.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && deedDenied(player, event.getPos())) {
            event.setCanceled(true);
            notice(player, "This deed belongs to another citizen; the block was preserved.");
        }
    }

    private static boolean prohibitedAt(ServerPlayer player, BlockPos pos) {
        return prohibitedAt(player.f_8924_, player.m_284548_().m_46472_().m_135782_(), pos);
    }

    static String placementProblem(MinecraftServer server, ResourceLocation dimension, BlockPos pos,
                                   ResourceLocation blockId) {
        return isEquivalentExchange(blockId) && prohibitedAt(server, dimension, pos)
                ? "Equivalent Exchange construction is prohibited by the local culture" : null;
    }

    private static boolean prohibitedAt(MinecraftServer server, ResourceLocation dimension, BlockPos pos) {
        return CultureJurisdiction.at(server, dimension, pos)
                .map(CultureCivics::profile)
                .map(profile -> profile.hasLaw(CultureLaw.EQUIVALENT_EXCHANGE_PROHIBITED))
                .orElse(false);
    }

    static boolean isEquivalentExchange(ResourceLocation id) {
        return id != null && "projecte".equals(id.m_135827_());
    }

    private static boolean deedDenied(ServerPlayer player, BlockPos pos) {
        // Operators (permission level 2) bypass deed ownership.
        if (player.m_20310_(2)) return false;
        ResourceLocation dimension = player.m_284548_().m_46472_().m_135782_();
        return CultureSavedData.get(player.f_8924_).plotAt(dimension, pos)
                .map(plot -> !plot.ownerId().equals(player.m_20148_()))
                .orElse(false);
    }

    private static boolean isEquivalentExchange(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && isEquivalentExchange(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    private static void notice(ServerPlayer player, String message) {
        long now = player.m_284548_().m_46467_();
        // Throttle notices to at most one per 20 ticks.
        if (player.getPersistentData().m_128441_(NOTICE_TICK)
                && now - player.getPersistentData().m_128454_(NOTICE_TICK) < 20L) {
            return;
        }
        player.getPersistentData().m_128356_(NOTICE_TICK, now);
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }
}
