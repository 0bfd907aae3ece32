/*
 * Converts one guild resident to a CompoundTag and back. load reads the same five keys that save
 * writes (RosterKey, Entity, Specialty, Name, Home), so a key renamed in one method must be
 * renamed in the other.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record GuildResidentRecord(
        String rosterKey,
        UUID entityId,
        ForemanSpecialty specialty,
        String name,
        BlockPos home) {

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("RosterKey", rosterKey);
        tag.m_128362_("Entity", entityId);
        tag.m_128359_("Specialty", specialty.id);
        tag.m_128359_("Name", name);
        tag.m_128356_("Home", home.m_121878_());
        return tag;
    }

    static GuildResidentRecord load(CompoundTag tag) {
        String rosterKey = tag.m_128461_("RosterKey");
        // Only the roster key, entity and home are checked. Specialty and Name are taken as read
        // and passed to ForemanSpecialty.fromId and to the record.
        if (rosterKey.isBlank() || !tag.m_128403_("Entity") || !tag.m_128441_("Home")) {
            throw new IllegalArgumentException("Incomplete guild resident record");
        }
        return new GuildResidentRecord(
                rosterKey,
                tag.m_128342_("Entity"),
                ForemanSpecialty.fromId(tag.m_128461_("Specialty")),
                tag.m_128461_("Name"),
                BlockPos.m_122022_(tag.m_128454_("Home")));
    }
}
