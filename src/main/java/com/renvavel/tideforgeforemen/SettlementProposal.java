/*
 * A record of one planned blueprint placement: who owns it, which foreman, the blueprint,
 * dimension, anchor and rotation, when it was created, whether it was automatic, and why. save
 * writes each component under its own key, clamping the creation time at zero and storing a null
 * rationale as an empty string. load reverses this and validates the blueprint and dimension ids.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A saved proposal to build one blueprint at an anchor with a rotation.
 */
public record SettlementProposal(
        UUID id,
        UUID ownerId,
        UUID foremanId,
        ResourceLocation blueprintId,
        ResourceLocation dimension,
        BlockPos anchor,
        BlueprintRotation rotation,
        long createdGameTime,
        boolean automatic,
        String rationale) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Owner", ownerId);
        tag.m_128362_("Foreman", foremanId);
        tag.m_128359_("Blueprint", blueprintId.toString());
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Anchor", anchor.m_121878_());
        tag.m_128359_("Rotation", rotation.id);
        tag.m_128356_("Created", Math.max(0L, createdGameTime));
        tag.m_128379_("Automatic", automatic);
        tag.m_128359_("Rationale", rationale == null ? "" : rationale);
        return tag;
    }

    public static SettlementProposal load(CompoundTag tag) {
        ResourceLocation blueprint = ResourceLocation.m_135820_(tag.m_128461_("Blueprint"));
        if (blueprint == null) {
            throw new IllegalArgumentException("Invalid proposal blueprint");
        }
        // A missing Dimension key defaults to the overworld, so proposals saved without one still
        // load. A present but invalid id throws instead.
        ResourceLocation dimension = tag.m_128441_("Dimension")
                ? ResourceLocation.m_135820_(tag.m_128461_("Dimension"))
                : new ResourceLocation("minecraft", "overworld");
        if (dimension == null) {
            throw new IllegalArgumentException("Invalid proposal dimension");
        }
        // Ids, anchor, rotation and flags are read as stored without further checks. Only the
        // creation time is clamped again.
        return new SettlementProposal(
                tag.m_128342_("Id"),
                tag.m_128342_("Owner"),
                tag.m_128342_("Foreman"),
                blueprint,
                dimension,
                BlockPos.m_122022_(tag.m_128454_("Anchor")),
                BlueprintRotation.fromId(tag.m_128461_("Rotation")),
                Math.max(0L, tag.m_128454_("Created")),
                tag.m_128471_("Automatic"),
                tag.m_128461_("Rationale"));
    }
}
