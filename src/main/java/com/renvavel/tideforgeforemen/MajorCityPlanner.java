/*
 * Charts a major city for each culture that lacks one, until the world holds six. sync orders
 * those cultures by a hash of their UUID, so the same cultures win each time. It skips any culture
 * whose dimension has no level or whose center fails m_46805_. It then chooses an archetype from
 * culture kind, height and biome, and adds a record whose UUID is derived from the culture id. The
 * return value counts the cities that addCity accepted during this call.
 */
package com.renvavel.tideforgeforemen;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;

/** Charts major cities for cultures, capped at six. */
public final class MajorCityPlanner {
    private MajorCityPlanner() {}

    public static int sync(MinecraftServer server) {
        CultureSavedData cultures = CultureSavedData.get(server);
        CivilizationSavedData data = CivilizationSavedData.get(server);
        // The cap of six is checked both before and inside the loop, because each accepted city
        // counts toward it.
        if (data.cities().size() >= 6) return 0;
        List<CultureRecord> candidates = cultures.cultures().stream()
                .filter(culture -> data.cityForCulture(culture.id()).isEmpty())
                .sorted(Comparator.comparingLong(culture -> stableScore(culture.id())))
                .toList();
        int charted = 0;
        for (CultureRecord culture : candidates) {
            if (data.cities().size() >= 6) break;
            ServerLevel level = server.m_129880_(resourceKey(culture.dimension()));
            if (level == null || !level.m_46805_(culture.center())) continue;
            MajorCityArchetype archetype = archetype(level, culture);
            // A name-based UUID built from a fixed prefix plus the culture id, so charting the
            // same culture again yields the same city id.
            UUID cityId = UUID.nameUUIDFromBytes(("tideforge-city:" + culture.id())
                    .getBytes(StandardCharsets.UTF_8));
            String name = cityName(culture, archetype);
            // addCity may refuse a record, so only accepted records are counted.
            if (data.addCity(new MajorCityRecord(cityId, culture.id(), name, archetype,
                    culture.dimension(), culture.center(), level.m_46467_()))) charted++;
        }
        return charted;
    }

    /**
     * Checks run in priority order: a starfarer culture, then a center below y 48, then the biome
     * tag f_207603_ split between two archetypes by the score's low bit, then military kinds, and
     * finally the crown capital. For example, a war clan centered at y 30 becomes an undercity,
     * not a citadel.
     */
    private static MajorCityArchetype archetype(ServerLevel level, CultureRecord culture) {
        if (culture.kind() == CultureKind.STARFARER) return MajorCityArchetype.COSMODROME;
        if (culture.center().m_123342_() < 48) return MajorCityArchetype.UNDERCITY;
        if (level.m_204166_(culture.center()).m_203656_(BiomeTags.f_207603_))
            return (stableScore(culture.id()) & 1L) == 0L
                    ? MajorCityArchetype.FLOATING_HARBOR : MajorCityArchetype.ABYSSAL_ARCHIVE;
        if (culture.kind() == CultureKind.WAR_CLAN || culture.kind() == CultureKind.CIVIC_GARRISON)
            return MajorCityArchetype.FORTRESS_CITADEL;
        return MajorCityArchetype.CROWN_CAPITAL;
    }

    private static String cityName(CultureRecord culture, MajorCityArchetype archetype) {
        return switch (archetype) {
            case FLOATING_HARBOR -> culture.name() + " Fleet-Harbor";
            case ABYSSAL_ARCHIVE -> culture.name() + " Below";
            case UNDERCITY -> culture.name() + " Deep City";
            case FORTRESS_CITADEL -> culture.name() + " Citadel";
            case COSMODROME -> culture.name() + " Starport";
            default -> culture.name() + " Crown City";
        };
    }

    /**
     * Mixes the two UUID halves, then applies an xor-shift and multiply step so that similar ids
     * spread across the full long range. The lowest bit of the result picks between the two ocean
     * archetypes.
     */
    private static long stableScore(UUID id) {
        long value = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17);
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        return value ^ (value >>> 33);
    }

    /**
     * Builds a dimension key from the saved location; sync skips cultures for which the server
     * returns no level for this key.
     */
    private static ResourceKey<Level> resourceKey(ResourceLocation id) {
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }
}
