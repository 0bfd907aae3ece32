/*
 * Keeps a Foreman's settlement id, faction, morale and last-motivation record in the entity's
 * persistent data under fixed keys. assign writes settlement and faction and seeds morale at 50
 * only when none exists. Faction lookups drive isAllied and isHostile, both false when no faction
 * is stored. Morale is clamped to 0 to 100 on write and on read, and motivate stamps the motivator
 * and time that canMotivate uses to rate-limit the same source.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** Stores a Foreman's settlement faction and optional loyalty morale. */
public final class MilitiaSettlementAffiliation {
    static final String SETTLEMENT_KEY = "tideforgeForemenSettlement";
    static final String FACTION_KEY = "tideforgeForemenFaction";
    static final String MORALE_KEY = "tideforgeForemenMorale";
    static final String LAST_MOTIVATED_KEY = "tideforgeForemenLastMotivated";
    static final String LAST_MOTIVATOR_KEY = "tideforgeForemenLastMotivator";

    private MilitiaSettlementAffiliation() {}

    /** Preserves an existing morale value when switching factions. */
    public static void assign(Entity entity, UUID settlementId, MilitiaFaction faction) {
        CompoundTag data = entity.getPersistentData();
        data.m_128362_(SETTLEMENT_KEY, settlementId);
        data.m_128359_(FACTION_KEY, faction.id);
        if (!data.m_128441_(MORALE_KEY)) data.m_128405_(MORALE_KEY, 50);
    }

    public static Optional<UUID> settlementId(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(SETTLEMENT_KEY) ? Optional.of(data.m_128342_(SETTLEMENT_KEY)) : Optional.empty();
    }

    public static Optional<MilitiaFaction> faction(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // An absent key gives empty, leaving unaffiliated entities neither allied nor hostile; a
        // stored but unknown id instead becomes HOSTILE_OUTPOST through fromId.
        if (!data.m_128441_(FACTION_KEY)) return Optional.empty();
        return Optional.of(MilitiaFaction.fromId(data.m_128461_(FACTION_KEY)));
    }

    public static boolean isAllied(Entity entity) {
        return faction(entity).map(MilitiaFaction::isAllied).orElse(false);
    }

    public static boolean isHostile(Entity entity) {
        return faction(entity).map(MilitiaFaction::isHostile).orElse(false);
    }

    public static int morale(Entity entity) {
        // Clamping on read keeps the result within 0 to 100 even if something else wrote an
        // out-of-range value under this key.
        return Math.max(0, Math.min(100, entity.getPersistentData().m_128451_(MORALE_KEY)));
    }

    public static int setMorale(Entity entity, int morale) {
        int clamped = Math.max(0, Math.min(100, morale));
        entity.getPersistentData().m_128405_(MORALE_KEY, clamped);
        return clamped;
    }

    /** Awards positive morale and records who motivated this Foreman and when. */
    public static int motivate(Entity entity, UUID motivator, long now, int amount) {
        CompoundTag data = entity.getPersistentData();
        // Negative amounts count as 0, so motivation never lowers morale; at 95 with amount 10 the
        // stored value is 100.
        int updated = setMorale(entity, data.m_128451_(MORALE_KEY) + Math.max(0, amount));
        data.m_128356_(LAST_MOTIVATED_KEY, Math.max(0L, now));
        data.m_128362_(LAST_MOTIVATOR_KEY, motivator);
        return updated;
    }

    public static boolean canMotivate(Entity entity, UUID motivator, long now, long cooldownTicks) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(LAST_MOTIVATOR_KEY)) return true;
        // A different motivator is allowed at once; the cooldown only limits the same motivator
        // repeating.
        if (!data.m_128342_(LAST_MOTIVATOR_KEY).equals(motivator)) return true;
        long last = data.m_128454_(LAST_MOTIVATED_KEY);
        // With last 1000 and cooldown 200, tick 1199 is refused and 1200 allowed.
        return now - last >= cooldownTicks;
    }
}
