/*
 * Intercepts players' clicks on conversation-partner mobs and opens either the cartographer menu
 * or the relations menu, depending on what the player holds and whether they sneak. At highest
 * priority, it runs before lower-priority handlers. When a menu opens, the event is cancelled with
 * SUCCESS so the entity's own interaction does not also run.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForemanNpcInteractionEvents {
    private ForemanNpcInteractionEvents() {}

    /** Opens the cartographer or relations menu for conversation partners when the player sneaks or
     * holds the ledger or atlas; other clicks are left to the entity's own handling. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only server-side players pass, so the client-side copy of the event does nothing here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack held = event.getItemStack();
        // Targets that are not mobs, or that fail the partner check, keep their normal
        // interaction.
        if (!(event.getTarget() instanceof Mob target)
                || !NpcIntegrationAdapters.isConversationPartner(target)) return;
        boolean hasLedger = held.m_150930_(TideforgeForemen.FOREMAN_LEDGER.get());
        boolean hasAtlas = held.m_150930_(TideforgeForemen.CULTURE_ATLAS.get());
        boolean empty = held.m_41619_();
        // Cartographers open only while sneaking with an empty hand, the ledger or the atlas.
        if (CartographerCoordinator.isCartographer(target)) {
            if (!player.m_6144_() || !(empty || hasLedger || hasAtlas)) return;
            CartographerMenu.open(player, target);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        boolean armedVillager = NpcIntegrationAdapters.isArmedConversationPartner(target)
                || MilitiaSettlementCoordinator.isSettlementSoldier(target);
        // Foremen and ordinary partners need both a ledger, atlas or sneak, and a hand that is
        // empty or holds one of those two items. For example, sneaking with a sword does nothing,
        // an empty hand without sneaking does nothing, and holding the ledger opens the menu
        // without sneaking.
        if (target instanceof ForemanEntity) {
            if (!(hasLedger || hasAtlas || player.m_6144_()) || !(empty || hasLedger || hasAtlas)) return;
        } else if (armedVillager) {
            if (!(empty || hasLedger || hasAtlas)) return;
        } else if (!(hasLedger || hasAtlas || player.m_6144_()) || !(empty || hasLedger || hasAtlas)) return;
        // Every branch that reaches here opens the relations menu and consumes the click.
        NpcRelationsMenu.open(player, target);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
