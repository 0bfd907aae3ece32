/*
 * Holds one chartered major city and converts it to and from a compound tag. The compact
 * constructor rejects a missing id, culture, archetype, dimension or center. It replaces a null or
 * blank name with the archetype display name, cuts names to 64 characters, normalizes the center
 * with m_7949_ and clamps negative charter times to zero. load goes through the same constructor,
 * so these rules apply to saved data as well.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record MajorCityRecord(UUID id, UUID cultureId, String name,
                              MajorCityArchetype archetype, ResourceLocation dimension,
                              BlockPos center, long charteredGameTime) {
    public MajorCityRecord {
        if (id == null || cultureId == null || archetype == null || dimension == null
                || center == null) throw new IllegalArgumentException("Incomplete major city");
        name = name == null || name.isBlank() ? archetype.displayName
                : name.substring(0, Math.min(64, name.length()));
        center = center.m_7949_();
        charteredGameTime = Math.max(0L, charteredGameTime);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Culture", cultureId);
        tag.m_128359_("Name", name);
        tag.m_128359_("Archetype", archetype.id);
        tag.m_128359_("Dimension", dimension.toString());
        // The center is packed into one long, and load unpacks it with BlockPos.m_122022_.
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128356_("Chartered", charteredGameTime);
        return tag;
    }

    /**
     * Throws when an id, the string dimension or the center is missing. A missing name or
     * archetype still loads, falling back to the archetype display name and to CROWN_CAPITAL
     * through fromId.
     */
    static MajorCityRecord load(CompoundTag tag) {
        // 8 is the string tag type id
        if (!tag.m_128403_("Id") || !tag.m_128403_("Culture")
                || !tag.m_128425_("Dimension", 8) || !tag.m_128441_("Center"))
            throw new IllegalArgumentException("Incomplete major city");
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // A dimension string that cannot be parsed comes back as null and is rejected here.
        if (dimension == null) throw new IllegalArgumentException("Invalid major-city dimension");
        return new MajorCityRecord(tag.m_128342_("Id"), tag.m_128342_("Culture"), tag.m_128461_("Name"),
                MajorCityArchetype.fromId(tag.m_128461_("Archetype")), dimension,
                BlockPos.m_122022_(tag.m_128454_("Center")), tag.m_128454_("Chartered"));
    }
}
