/*
 * Holds one delayed conversation effect from a culture mob on a player and stores it as NBT.
 * schedule reads the mob's culture profile, picks an influence kind from the social action, sets a
 * due time ten or twenty minutes ahead, and hands the record to CultureSavedData for later
 * resolution. The compact constructor normalizes every instance, both new and loaded.
 */
package com.renvavel.tideforgeforemen;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * One delayed conversation result, resolved once its due time has passed.
 */
public record CultureInfluence(UUID id, UUID cultureId, UUID playerId, UUID sourceEntityId,
                               String sourceName, CultureInfluenceKind kind, int magnitude,
                               long createdMillis, long dueMillis) {
    /**
     * Ten minutes in milliseconds; ENCOURAGE and ASK_PLANS wait twice this.
     */
    public static final long BASE_DELAY_MILLIS = 10L * 60L * 1000L;

    public CultureInfluence {
        if (id == null || cultureId == null || playerId == null
                || sourceEntityId == null || kind == null) {
            throw new IllegalArgumentException("Incomplete culture influence");
        }
        sourceName = sourceName == null || sourceName.isBlank()
                ? "A culture member" : truncate(sourceName, 64);
        // Magnitude is clamped to 1..3, so 5 becomes 3 and 0 becomes 1; the due time is never
        // earlier than creation.
        magnitude = Math.max(1, Math.min(3, magnitude));
        createdMillis = Math.max(0L, createdMillis);
        dueMillis = Math.max(createdMillis, dueMillis);
    }

    public static boolean schedule(Mob source, ServerPlayer player, NpcSocialState.Action action) {
        NpcCultureProfile.Snapshot profile = NpcCultureProfile.snapshot(source);
        // A mob with no culture schedules nothing and reports false.
        if (profile.cultureId().isEmpty()) return false;
        long now = System.currentTimeMillis();
        CultureInfluenceKind kind = kind(source, action, profile.adapter());
        long delay = action == NpcSocialState.Action.ENCOURAGE || action == NpcSocialState.Action.ASK_PLANS
                ? BASE_DELAY_MILLIS * 2L : BASE_DELAY_MILLIS;
        // The id derives from mob, player, action and the current millisecond, so the same action
        // repeated within one millisecond yields the same id.
        String seed = source.m_20148_() + ":" + player.m_20148_() + ":" + action.name() + ":" + now;
        CultureInfluence influence = new CultureInfluence(
                UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)),
                profile.cultureId().orElseThrow(), player.m_20148_(), source.m_20148_(),
                source.m_7755_().getString(), kind,
                action == NpcSocialState.Action.PRAISE ? 2 : 1, now, now + delay);
        return CultureSavedData.get(player.f_8924_).scheduleInfluence(influence);
    }

    private static CultureInfluenceKind kind(Mob source, NpcSocialState.Action action,
                                             NpcIntegrationAdapters.Snapshot adapter) {
        return switch (action) {
            // Encouraging a settlement soldier or a mob with native aiming strengthens defense;
            // other encouragement builds community.
            case ENCOURAGE -> MilitiaSettlementCoordinator.isSettlementSoldier(source)
                    || adapter.nativeAiming() ? CultureInfluenceKind.DEFENSE
                    : CultureInfluenceKind.COMMUNITY;
            case PRAISE -> CultureInfluenceKind.PROSPERITY;
            case ASK_PLANS -> CultureInfluenceKind.RESEARCH;
            case TALK -> CultureInfluenceKind.COMMUNITY;
        };
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Culture", cultureId);
        tag.m_128362_("Player", playerId);
        tag.m_128362_("SourceEntity", sourceEntityId);
        tag.m_128359_("SourceName", sourceName);
        tag.m_128359_("Kind", kind.id);
        tag.m_128405_("Magnitude", magnitude);
        tag.m_128356_("Created", createdMillis);
        tag.m_128356_("Due", dueMillis);
        return tag;
    }

    static CultureInfluence load(CompoundTag tag) {
        // Loading requires all four UUIDs and a Due stored as a long (NBT type 4); a missing name,
        // magnitude or created time falls through the constructor, becoming the default name,
        // magnitude 1 and creation 0.
        if (!tag.m_128403_("Id") || !tag.m_128403_("Culture") || !tag.m_128403_("Player")
                || !tag.m_128403_("SourceEntity") || !tag.m_128425_("Due", 4)) {
            throw new IllegalArgumentException("Incomplete culture influence");
        }
        return new CultureInfluence(tag.m_128342_("Id"), tag.m_128342_("Culture"),
                tag.m_128342_("Player"), tag.m_128342_("SourceEntity"),
                tag.m_128461_("SourceName"), CultureInfluenceKind.fromId(tag.m_128461_("Kind")),
                tag.m_128451_("Magnitude"), tag.m_128454_("Created"), tag.m_128454_("Due"));
    }

    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
