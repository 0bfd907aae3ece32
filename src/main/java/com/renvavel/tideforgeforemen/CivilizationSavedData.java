/*
 * Keeps the server-wide civilization state: up to six major cities, legend-to-entity claims and
 * one settlement-progress record per city, all read from and written to NBT lists. load rebuilds
 * the three maps in order, dropping bad or excess entries, and m_7176_ writes them back in the
 * same insertion order, so a reload keeps the order. Every mutating method here calls m_77762_
 * itself, while changed() lets outside code call it after altering a record it got from this
 * store. Progress records depend on cities, so cities must exist before their progress is added or
 * loaded.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public final class CivilizationSavedData extends SavedData
{
    public static final int MAX_MAJOR_CITIES = 6;
    private static final String DATA_NAME = "tideforge_foremen_civilizations";
    private static final Logger LOGGER =
            LogUtils.getLogger();

    /**
     * LinkedHashMap keeps insertion order, which decides which city cityForCulture and which
     * record settlementProgressForJob find first, and the order of the saved lists.
     */
    private final Map<UUID, MajorCityRecord> cities = new LinkedHashMap<>();
    /**
     * Keyed by the exact legend string; the first claim for a legend is kept and never replaced.
     */
    private final Map<String, UUID> legendaryClaims = new LinkedHashMap<>();
    /**
     * At most one record per city id, and only for ids present in cities.
     */
    private final Map<UUID, SettlementProgressRecord> settlementProgress =
            new LinkedHashMap<>();

    public static CivilizationSavedData get(final MinecraftServer server)
    {
        return server.m_129783_().m_8895_().m_164861_(
                CivilizationSavedData::load, CivilizationSavedData::new,
                DATA_NAME);
    }

    /**
     * Each list is read with element type TAG_COMPOUND, so a missing key yields an empty list and
     * an empty store.
     */
    public static CivilizationSavedData load(final CompoundTag tag)
    {
        final CivilizationSavedData data = new CivilizationSavedData();
        final ListTag cityTags = tag.m_128437_("MajorCities",
                net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int index = 0; index < cityTags.size(); ++index)
        {
            try
            {
                final MajorCityRecord city =
                        MajorCityRecord.load(cityTags.m_128728_(index));
                // The cap is applied in list order: with eight saved cities only the first six are
                // kept. A repeated id overwrites the earlier entry while there is room; once six
                // cities are held it is dropped.
                if (data.cities.size() < MAX_MAJOR_CITIES)
                    data.cities.put(city.id(), city);
            }
            catch (final RuntimeException exception)
            {
                LOGGER.error("Skipped invalid Tideforge major city", exception);
            }
        }

        final ListTag claims = tag.m_128437_("LegendaryClaims",
                net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int index = 0; index < claims.size(); ++index)
        {
            final CompoundTag claim = claims.m_128728_(index);
            final String legend = claim.m_128461_("Legend");
            // A claim with a blank legend or no Entity id is skipped; a repeated legend lets the
            // later entry overwrite the earlier one.
            if (!legend.isBlank() && claim.m_128403_("Entity"))
                data.legendaryClaims.put(legend, claim.m_128342_("Entity"));
        }

        // Progress is loaded after cities because the containsKey check below discards records
        // whose city was skipped or capped away.
        final ListTag progress = tag.m_128437_("SettlementProgress",
                net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int index = 0; index < progress.size(); ++index)
        {
            try
            {
                final SettlementProgressRecord record =
                        SettlementProgressRecord.load(progress.m_128728_(index));
                if (data.cities.containsKey(record.cityId()))
                    data.settlementProgress.put(record.cityId(), record);
            }
            catch (final RuntimeException exception)
            {
                LOGGER.error("Skipped invalid Tideforge settlement progress",
                        exception);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag)
    {
        final ListTag cityTags = new ListTag();
        for (final MajorCityRecord city : cities.values())
            cityTags.add(city.save());
        tag.m_128365_("MajorCities", cityTags);

        final ListTag claims = new ListTag();
        for (final Map.Entry<String, UUID> claim : legendaryClaims.entrySet())
        {
            final CompoundTag value = new CompoundTag();
            value.m_128359_("Legend", claim.getKey());
            value.m_128362_("Entity", claim.getValue());
            claims.add(value);
        }
        tag.m_128365_("LegendaryClaims", claims);

        final ListTag progress = new ListTag();
        for (final SettlementProgressRecord record : settlementProgress.values())
            progress.add(record.save());
        tag.m_128365_("SettlementProgress", progress);
        return tag;
    }

    /**
     * Returns an unmodifiable snapshot of the values, so callers cannot add or remove cities
     * around the cap checks in addCity.
     */
    public Collection<MajorCityRecord> cities()
    {
        return List.copyOf(cities.values());
    }

    public Optional<MajorCityRecord> city(final UUID cityId)
    {
        return Optional.ofNullable(cities.get(cityId));
    }

    public Optional<MajorCityRecord> cityForCulture(final UUID cultureId)
    {
        return cities.values().stream()
                .filter(city -> city.cultureId().equals(cultureId)).findFirst();
    }

    /**
     * Returns false when six cities already exist or the culture already has one. A record whose
     * id is already present under a different culture replaces that entry without growing the map.
     */
    public boolean addCity(final MajorCityRecord city)
    {
        if (cities.size() >= MAX_MAJOR_CITIES) return false;
        if (cityForCulture(city.cultureId()).isPresent()) return false;
        cities.put(city.id(), city);
        m_77762_();
        return true;
    }

    /**
     * First claim wins: a second call with the same legend returns false and keeps the original
     * entity.
     */
    public boolean claimLegend(final String legend, final UUID entityId)
    {
        if (legend == null || legend.isBlank() || entityId == null)
            return false;
        if (legendaryClaims.containsKey(legend)) return false;
        legendaryClaims.put(legend, entityId);
        m_77762_();
        return true;
    }

    public Optional<UUID> legendaryEntity(final String legend)
    {
        return Optional.ofNullable(legendaryClaims.get(legend));
    }

    public boolean isClaimed(final String legend)
    {
        return legendaryClaims.containsKey(legend);
    }

    public Collection<SettlementProgressRecord> settlementProgress()
    {
        return List.copyOf(settlementProgress.values());
    }

    public Optional<SettlementProgressRecord> settlementProgress(
            final UUID cityId)
    {
        return Optional.ofNullable(settlementProgress.get(cityId));
    }

    /**
     * activeJobId is an Optional, so records without an active job never match; a null jobId
     * returns empty at once.
     */
    public Optional<SettlementProgressRecord> settlementProgressForJob(
            final UUID jobId)
    {
        if (jobId == null) return Optional.empty();
        return settlementProgress.values().stream()
                .filter(record -> record.activeJobId()
                        .filter(jobId::equals).isPresent())
                .findFirst();
    }

    /**
     * Idempotent for a city: if a record exists it is returned unchanged and the new official,
     * work, sites and time are ignored. Throws IllegalArgumentException for an id not among the
     * cities.
     */
    public SettlementProgressRecord charter(final UUID cityId,
            final UUID officialId, final ResourceLocation cultureWork,
            final BlockPos firstSite, final BlockPos secondSite,
            final long gameTime)
    {
        if (!cities.containsKey(cityId))
            throw new IllegalArgumentException("Unknown major city");
        SettlementProgressRecord record = settlementProgress.get(cityId);
        if (record == null)
        {
            record = new SettlementProgressRecord(cityId, officialId,
                    cultureWork, firstSite, secondSite, gameTime);
            settlementProgress.put(cityId, record);
            m_77762_();
        }
        return record;
    }

    public void changed()
    {
        m_77762_();
    }
}
