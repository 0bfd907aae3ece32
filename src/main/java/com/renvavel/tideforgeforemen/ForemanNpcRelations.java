/*
 * Decides which entities Foremen treat as social partners, protected civilians, militia allies or
 * defense targets. The rules combine four entity-type tags, villager class checks, an "mca"
 * namespace fallback and settlement militia data. isFriendlyTo and isProtectedParty build on the
 * civilian and ally checks. isValidDefenseTarget removes every friendly entity first, so being
 * friendly always outweighs being hostile.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/** Entity-type tags and checks that decide whom Foremen treat as partners, civilians, allies and hostiles. */
public final class ForemanNpcRelations {
    /**
     * Each tag lives in the entity-type registry under the mod's namespace, so data packs decide
     * which types belong to it.
     */
    public static final TagKey<EntityType<?>> SOCIAL_PARTNERS = tag("social_partners");
    public static final TagKey<EntityType<?>> PROTECTED_CIVILIANS = tag("protected_civilians");
    public static final TagKey<EntityType<?>> MILITIA_ALLIES = tag("militia_allies");
    public static final TagKey<EntityType<?>> HOSTILE_TARGETS = tag("hostile_targets");

    private ForemanNpcRelations() {}

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("tideforge_foremen", path));
    }

    public static boolean isSocialPartner(Mob mob) {
        // Foremen themselves are never social partners.
        if (mob == null || !mob.m_6084_() || mob instanceof ForemanEntity) return false;
        EntityType<?> type = mob.m_6095_();
        // A mob counts as a partner through the partner tag, or through the civilian or ally
        // rules, so civilians and allies need no separate tagging.
        return type.m_204039_(SOCIAL_PARTNERS) || isProtectedCivilian(mob) || isMilitiaAlly(mob);
    }

    public static boolean isProtectedCivilian(LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) return false;
        // Any villager subclass counts even without the tag.
        if (entity.m_6095_().m_204039_(PROTECTED_CIVILIANS) || entity instanceof AbstractVillager) return true;
        ResourceLocation id = id(entity);
        // A type with no registry key, or one outside the "mca" namespace, stops here.
        if (id == null || !id.m_135827_().equals("mca")) return false;
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        // Every "mca" type counts unless its path contains "zombie" or "reaper". For example,
        // "mca:male_villager" is protected and "mca:zombie_villager" is not.
        return !path.contains("zombie") && !path.contains("reaper");
    }

    public static boolean isMilitiaAlly(LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) return false;
        // Soldier status, faction and the ally tag are collected here, and the policy class makes
        // the final decision.
        return MilitiaSettlementPolicy.classifyMilitiaAlly(
                MilitiaSettlementCoordinator.isSettlementSoldier(entity),
                MilitiaSettlementAffiliation.faction(entity),
                entity.m_6095_().m_204039_(MILITIA_ALLIES));
    }

    public static boolean isFriendlyTo(ForemanEntity foreman, Entity candidate) {
        if (candidate == null) return false;
        // The Foreman itself and every other Foreman are always friendly.
        if (candidate == foreman || candidate instanceof ForemanEntity) return true;
        // Its owner is friendly to an owned Foreman, while any player is friendly to a
        // guild-resident Foreman.
        if (candidate instanceof Player player && (foreman.isOwnedBy(player.m_20148_()) || foreman.isGuildResident()))
            return true;
        if (!(candidate instanceof LivingEntity living)) return false;
        return isProtectedCivilian(living) || isMilitiaAlly(living);
    }

    public static boolean isProtectedParty(ForemanEntity foreman, LivingEntity candidate) {
        // Whether a player is protected is decided by ForemanDefensePolicy.
        return candidate != null && (candidate instanceof ForemanEntity || isProtectedCivilian(candidate)
                || isMilitiaAlly(candidate)
                || (candidate instanceof Player player && ForemanDefensePolicy.protectsPlayer(
                foreman.isGuildResident(), foreman.isOwnedBy(player.m_20148_()),
                player.m_5833_(), player.m_7500_())));
    }

    /**
     * Players are never chosen as defense targets here, whatever their relation to the Foreman.
     */
    public static boolean isValidDefenseTarget(ForemanEntity foreman, LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate instanceof Player || isFriendlyTo(foreman, candidate))
            return false;
        // Any one of these qualifies an entity: a hostile faction, either hostile tag, or the
        // monster category. A creeper, for example, passes through its category alone.
        return MilitiaSettlementAffiliation.isHostile(candidate)
                || candidate.m_6095_().m_204039_(MilitiaSettlementCoordinator.SETTLEMENT_HOSTILES)
                || candidate.m_6095_().m_204039_(HOSTILE_TARGETS)
                || candidate.m_6095_().m_20674_() == MobCategory.MONSTER;
    }

    private static ResourceLocation id(Entity entity) {
        return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
    }
}
