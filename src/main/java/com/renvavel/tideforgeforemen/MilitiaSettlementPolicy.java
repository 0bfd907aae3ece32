/*
 * Holds the pure static rules for settlements: tick timings, caps, spacing and a morale-scaled
 * defense radius. The coordinator calls canCreate before founding, canReinforce before adding
 * residents and alliedDefenseRadius when choosing targets; none of these keeps state.
 */
package com.renvavel.tideforgeforemen;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class MilitiaSettlementPolicy {
    /**
     * One day is 24000 ticks, so the minimum world age is 72000, the founding cooldown 168000 and
     * the reinforcement cooldown 48000 ticks.
     */
    public static final long DAY_TICKS = 24_000L;
    public static final long MIN_WORLD_AGE = DAY_TICKS * 3L;
    public static final long NEW_SETTLEMENT_COOLDOWN = DAY_TICKS * 7L;
    public static final long REINFORCEMENT_COOLDOWN = DAY_TICKS * 2L;
    public static final long MOTIVATION_COOLDOWN = 30L * 20L;
    public static final int CHECK_INTERVAL_TICKS = 60 * 20;
    public static final int BEHAVIOR_INTERVAL_TICKS = 20;
    public static final int NEW_SETTLEMENT_CHANCE = 16;
    public static final int MAX_SETTLEMENTS = 8;
    public static final int MAX_HOSTILE_OUTPOSTS = 2;
    public static final int CIVIC_RESIDENT_CAP = 4;
    public static final int HOSTILE_RESIDENT_CAP = 2;
    public static final int MIN_SETTLEMENT_SEPARATION = 192;
    public static final double MIN_ALLIED_DEFENSE_RADIUS = 20.0D;
    public static final double MAX_ALLIED_DEFENSE_RADIUS = 32.0D;

    private MilitiaSettlementPolicy() {
    }

    /**
     * A settlement soldier is an ally only when its assigned faction is allied, and one with no
     * faction is not an ally. For any other entity the prefix flag alone decides.
     */
    static boolean classifyMilitiaAlly(
        boolean settlementSoldier,
        Optional<MilitiaFaction> faction,
        boolean exactSpecialForcesPrefix
    ) {
        if (settlementSoldier) {
            // For settlement soldiers the assigned faction decides, not the prefix check.
            return faction.map(MilitiaFaction::isAllied).orElse(false);
        }
        return exactSpecialForcesPrefix;
    }

    public static boolean canCreate(
        long gameTime,
        long lastSettlementGameTime,
        Collection<MilitiaSettlementRecord> settlements,
        MilitiaFaction candidateFaction,
        ResourceLocation dimension,
        BlockPos center
    ) {
        if (gameTime < MIN_WORLD_AGE || gameTime - lastSettlementGameTime < NEW_SETTLEMENT_COOLDOWN) {
            return false;
        }
        if (settlements.size() >= MAX_SETTLEMENTS) {
            return false;
        }
        long hostileCount = settlements.stream()
            .filter(settlement -> settlement.faction().isHostile())
            .count();
        if (candidateFaction.isHostile() && hostileCount >= MAX_HOSTILE_OUTPOSTS) {
            return false;
        }
        // The cast to long comes before the multiplication; 192 * 192 = 36864. The comparison is
        // strict, so a center exactly 192 blocks away is allowed, and settlements in other
        // dimensions are ignored.
        long minimumDistanceSquared = (long) MIN_SETTLEMENT_SEPARATION * MIN_SETTLEMENT_SEPARATION;
        return settlements.stream()
            .noneMatch(settlement ->
                settlement.dimension().equals(dimension)
                    && settlement.center().m_123331_(center) < minimumDistanceSquared
            );
    }

    public static boolean canReinforce(MilitiaSettlementRecord settlement, long gameTime) {
        // A civic settlement grows to 4 residents and a hostile one to 2, and each addition needs
        // 48000 ticks since the last reinforcement.
        int cap = settlement.faction().isAllied() ? CIVIC_RESIDENT_CAP : HOSTILE_RESIDENT_CAP;
        return settlement.residents().size() < cap
            && gameTime - settlement.lastReinforcementGameTime() >= REINFORCEMENT_COOLDOWN;
    }

    /**
     * Morale is clamped to 0..100, so 50 gives 20 + 12 * 0.5 = 26 blocks, and 150 gives the
     * maximum of 32.
     */
    public static double alliedDefenseRadius(int morale) {
        int clamped = Math.max(0, Math.min(100, morale));
        return MIN_ALLIED_DEFENSE_RADIUS
            + (MAX_ALLIED_DEFENSE_RADIUS - MIN_ALLIED_DEFENSE_RADIUS) * clamped / 100.0D;
    }
}
