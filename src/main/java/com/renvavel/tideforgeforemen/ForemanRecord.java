/*
 * Immutable record of one recruited foreman. save writes its fields to a CompoundTag under the
 * keys Entity, Owner, Specialty and Name, and load reads the same keys back.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record ForemanRecord(UUID entityId, UUID ownerId, ForemanSpecialty specialty, String name) {
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Entity", entityId);
        tag.m_128362_("Owner", ownerId);
        tag.m_128359_("Specialty", specialty.id);
        tag.m_128359_("Name", name);
        return tag;
    }

    /**
     * The specialty is stored as its id string and restored through ForemanSpecialty.fromId.
     */
    static ForemanRecord load(CompoundTag tag) {
        return new ForemanRecord(
            tag.m_128342_("Entity"),
            tag.m_128342_("Owner"),
            ForemanSpecialty.fromId(tag.m_128461_("Specialty")),
            tag.m_128461_("Name")
        );
    }
}
