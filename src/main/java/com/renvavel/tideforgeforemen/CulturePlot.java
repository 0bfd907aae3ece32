/*
 * Holds one culture plot's deed as an immutable value whose constructor checks required fields and
 * puts the corners in order, so later overlap and containment tests can compare them directly. Two
 * plots are compared with an optional gap, a position is tested against a plot's area, and
 * withProposal swaps the linked proposal and status. save and load turn the deed into and out of a
 * CompoundTag.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A purchased plot reserved for its buyer inside one culture area. */
public record CulturePlot(
    UUID id,
    UUID cultureId,
    UUID ownerId,
    ResourceLocation dimension,
    BlockPos min,
    BlockPos max,
    BlockPos anchor,
    ResourceLocation blueprintId,
    UUID proposalId,
    CulturePlotStatus status,
    CultureCurrency currency,
    int price,
    long purchasedGameTime
) {
    /** Normalizes the corners, anchor, price and purchase time; every field except the proposal is required. */
    public CulturePlot {
        // A null proposalId is allowed because a RESERVED deed has no live proposal and a QUOTED
        // one has cleared it.
        if (id == null || cultureId == null || ownerId == null || dimension == null
                || min == null || max == null || anchor == null || blueprintId == null
                || status == null || currency == null) {
            throw new IllegalArgumentException("Incomplete culture plot");
        }
        // Takes the smaller and larger value on each axis separately, so corners given in any
        // order end up ordered; for example min (10, 5, -3) and max (4, 8, 2) become lower (4, 5,
        // -3) and upper (10, 8, 2).
        var lower = new BlockPos(Math.min(min.m_123341_(), max.m_123341_()),
            Math.min(min.m_123342_(), max.m_123342_()),
            Math.min(min.m_123343_(), max.m_123343_()));
        var upper = new BlockPos(Math.max(min.m_123341_(), max.m_123341_()),
            Math.max(min.m_123342_(), max.m_123342_()),
            Math.max(min.m_123343_(), max.m_123343_()));
        min = lower.m_7949_();
        max = upper.m_7949_();
        anchor = anchor.m_7949_();
        // A price of zero or less becomes 1 and a negative purchase time becomes 0, which also
        // clamps whatever load reads back.
        price = Math.max(1, price);
        purchasedGameTime = Math.max(0L, purchasedGameTime);
    }

    /**
     * Only the axes read by m_123341_ and m_123343_ are tested, so plots stacked apart on the
     * remaining axis still intersect. Edges are inclusive and each box is widened by the gap, with
     * a negative gap treated as 0. For example, a plot ending at 10 and another starting at 13
     * with gap 3 give 10 + 3 >= 13, so they intersect.
     */
    public boolean intersects(CulturePlot other, int gap) {
        if (!dimension.equals(other.dimension)) return false;
        int spacing = Math.max(0, gap);
        return min.m_123341_() - spacing <= other.max.m_123341_()
            && max.m_123341_() + spacing >= other.min.m_123341_()
            && min.m_123343_() - spacing <= other.max.m_123343_()
            && max.m_123343_() + spacing >= other.min.m_123343_();
    }

    /**
     * Bounds are inclusive on both ends and, as in intersects, the axis read by m_123342_ is
     * ignored.
     */
    public boolean contains(ResourceLocation level, BlockPos position) {
        return dimension.equals(level) && position.m_123341_() >= min.m_123341_()
            && position.m_123341_() <= max.m_123341_() && position.m_123343_() >= min.m_123343_()
            && position.m_123343_() <= max.m_123343_();
    }

    /**
     * The new record goes through the constructor again, but the fields are already normalized, so
     * only the proposal and status change.
     */
    public CulturePlot withProposal(UUID proposal, CulturePlotStatus nextStatus) {
        return new CulturePlot(id, cultureId, ownerId, dimension, min, max, anchor, blueprintId,
            proposal, nextStatus, currency, price, purchasedGameTime);
    }

    CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Culture", cultureId);
        tag.m_128362_("Owner", ownerId);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Min", min.m_121878_());
        tag.m_128356_("Max", max.m_121878_());
        tag.m_128356_("Anchor", anchor.m_121878_());
        tag.m_128359_("Blueprint", blueprintId.toString());
        // The Proposal key is written only when a proposal is linked, and load reads its absence
        // back as null.
        if (proposalId != null) tag.m_128362_("Proposal", proposalId);
        tag.m_128359_("Status", status.id);
        tag.m_128359_("Currency", currency.id);
        tag.m_128405_("Price", price);
        tag.m_128356_("Purchased", purchasedGameTime);
        return tag;
    }

    static CulturePlot load(CompoundTag tag) {
        // Only the ids, dimension and blueprint are required. Status and Currency fall back
        // through their fromId methods, and Price and Purchased are clamped by the constructor.
        if (!tag.m_128403_("Id") || !tag.m_128403_("Culture") || !tag.m_128403_("Owner")
                || !tag.m_128425_("Dimension", 8) || !tag.m_128425_("Blueprint", 8)) {
            throw new IllegalArgumentException("Incomplete culture plot");
        }
        var level = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        var blueprint = ResourceLocation.m_135820_(tag.m_128461_("Blueprint"));
        // A null parse result for either id is rejected here rather than reaching the constructor,
        // which would throw the generic incomplete-plot error.
        if (level == null || blueprint == null) throw new IllegalArgumentException("Invalid culture plot id");
        return new CulturePlot(tag.m_128342_("Id"), tag.m_128342_("Culture"),
            tag.m_128342_("Owner"), level, BlockPos.m_122022_(tag.m_128454_("Min")),
            BlockPos.m_122022_(tag.m_128454_("Max")), BlockPos.m_122022_(tag.m_128454_("Anchor")),
            blueprint, tag.m_128403_("Proposal") ? tag.m_128342_("Proposal") : null,
            CulturePlotStatus.fromId(tag.m_128461_("Status")),
            CultureCurrency.fromId(tag.m_128461_("Currency")), tag.m_128451_("Price"),
            tag.m_128454_("Purchased"));
    }
}
