/*
 * Holds one militia settlement as an immutable value and converts it to and from a CompoundTag.
 * The compact constructor normalizes every instance, so records built by withResident,
 * withoutResident or load all go through the same checks. A change produces a new record instead
 * of editing this one. save and load must agree on key names, and load leaves the cleanup of the
 * values it reads to the constructor.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public record MilitiaSettlementRecord(
        UUID id,
        ResourceLocation dimension,
        BlockPos center,
        MilitiaFaction faction,
        String anchorKind,
        long establishedGameTime,
        long lastReinforcementGameTime,
        List<UUID> residents
) {
    /**
     * Rejects a record without id, dimension, center or faction, then normalizes the rest. A null
     * or blank anchorKind becomes "unknown" and negative times become 0. Residents are
     * de-duplicated in first-seen order with nulls dropped, so [a, null, b, a] becomes [a, b] as
     * an unmodifiable list.
     */
    public MilitiaSettlementRecord {
        if (id == null || dimension == null || center == null || faction == null) {
            throw new IllegalArgumentException("Incomplete militia settlement record");
        }
        anchorKind = anchorKind == null || anchorKind.isBlank() ? "unknown" : anchorKind;
        establishedGameTime = Math.max(0L, establishedGameTime);
        lastReinforcementGameTime = Math.max(0L, lastReinforcementGameTime);
        LinkedHashSet<UUID> uniqueResidents = new LinkedHashSet<>(residents == null ? List.of() : residents);
        uniqueResidents.remove(null);
        residents = List.copyOf(uniqueResidents);
    }

    /**
     * Adds the resident only if it is absent, and moves the reinforcement time forward but never
     * back: with 500 stored and a gameTime of 300 it stays 500. A null resident is appended here
     * but dropped by the constructor, so only the time can change.
     */
    public MilitiaSettlementRecord withResident(UUID resident, long gameTime) {
        List<UUID> updated = new ArrayList<>(residents);
        if (!updated.contains(resident)) {
            updated.add(resident);
        }
        return new MilitiaSettlementRecord(id, dimension, center, faction, anchorKind,
                establishedGameTime, Math.max(lastReinforcementGameTime, gameTime), updated);
    }

    /**
     * Residents are unique, so removing one occurrence removes the resident entirely; an absent
     * resident yields an equal copy.
     */
    public MilitiaSettlementRecord withoutResident(UUID resident) {
        List<UUID> updated = new ArrayList<>(residents);
        updated.remove(resident);
        return new MilitiaSettlementRecord(id, dimension, center, faction, anchorKind,
                establishedGameTime, lastReinforcementGameTime, updated);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128359_("Faction", faction.id);
        tag.m_128359_("AnchorKind", anchorKind);
        tag.m_128356_("Established", establishedGameTime);
        tag.m_128356_("LastReinforcement", lastReinforcementGameTime);
        ListTag residentTags = new ListTag();
        for (UUID resident : residents) {
            residentTags.add(NbtUtils.m_129226_(resident));
        }
        tag.m_128365_("Residents", residentTags);
        return tag;
    }

    static MilitiaSettlementRecord load(CompoundTag tag) {
        // Only Id, Dimension and Center are checked here; any other field is read as is and passes
        // through the constructor's normalization.
        if (!tag.m_128403_("Id") || !tag.m_128441_("Dimension") || !tag.m_128441_("Center")) {
            throw new IllegalArgumentException("Incomplete militia settlement record");
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimension == null) {
            throw new IllegalArgumentException("Invalid settlement dimension");
        }
        List<UUID> residents = new ArrayList<>();
        // Resident UUIDs are stored as int array tags (type 11).
        ListTag residentTags = tag.m_128437_("Residents", 11);
        for (Tag residentTag : residentTags) {
            try {
                residents.add(NbtUtils.m_129233_(residentTag));
            } catch (IllegalArgumentException ignored) {
                // Skip one unreadable resident reference but preserve the settlement itself.
            }
        }
        return new MilitiaSettlementRecord(
                tag.m_128342_("Id"), dimension, BlockPos.m_122022_(tag.m_128454_("Center")),
                MilitiaFaction.fromId(tag.m_128461_("Faction")), tag.m_128461_("AnchorKind"),
                tag.m_128454_("Established"), tag.m_128454_("LastReinforcement"), residents);
    }
}
