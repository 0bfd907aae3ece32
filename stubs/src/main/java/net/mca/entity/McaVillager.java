// Stand-in for Minecraft Comes Alive (mod id mca): not the real mod, only what Tideforge Foremen uses.
package net.mca.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A villager that keeps its partner (saved with it): a player who gives it an engagement ring. */
public class McaVillager extends Villager {
    @Nullable
    private UUID partner;
    private String partnerName = "";

    public McaVillager(EntityType<? extends McaVillager> type, Level level) {
        super(type, level);
    }

    @Nullable
    public UUID partner() {
        return partner;
    }

    public String partnerName() {
        return partnerName;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (partner != null) {
            tag.m_128362_("Partner", partner);
            tag.m_128359_("PartnerName", partnerName);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        partner = tag.m_128403_("Partner") ? tag.m_128342_("Partner") : null;
        partnerName = tag.m_128461_("PartnerName");
    }

    /** Given to a villager with no partner, the ring is used up and the giver becomes its partner. */
    public static class EngagementRing extends Item {
        public EngagementRing(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
            if (!(entity instanceof McaVillager villager) || villager.partner != null) return InteractionResult.PASS;
            villager.partner = player.m_20148_();
            villager.partnerName = player.m_7755_().getString();
            stack.m_41774_(1);
            player.m_213846_(Component.m_237113_(villager.m_7755_().getString() + " accepted your engagement ring."));
            return InteractionResult.SUCCESS;
        }
    }
}
