/*
 * Keeps settlement proposals in a map keyed by proposal id, persisted under the name
 * `tideforge_foremen_settlement_plans` and fetched per server through `get`. `load` rebuilds the
 * map from the "Proposals" list, and `m_7176_` writes it back in map order. `add` and `remove`
 * call `m_77762_` after each change and enforce owner rules: at most 12 proposals per owner, and
 * removal only by the owner.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public final class SettlementPlansSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "tideforge_foremen_settlement_plans";
    /**
     * Counts every proposal an owner holds, automatic or not.
     */
    private static final int MAX_PROPOSALS_PER_PLAYER = 12;

    /**
     * Insertion order is kept, so saving and `all` return proposals in the order they were added
     * or loaded; putting an existing id replaces that entry.
     */
    private final Map<UUID, SettlementProposal> proposals = new LinkedHashMap<>();

    public static SettlementPlansSavedData get(MinecraftServer server) {
        // `load` is used when stored data exists, and the no-argument constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(
            SettlementPlansSavedData::load, SettlementPlansSavedData::new, DATA_NAME);
    }

    public static SettlementPlansSavedData load(CompoundTag tag) {
        SettlementPlansSavedData plans = new SettlementPlansSavedData();
        ListTag proposals = tag.m_128437_("Proposals", Tag.TAG_COMPOUND);
        for (int i = 0; i < proposals.size(); i++) {
            // A `RuntimeException` from one entry is logged and drops only that entry; if two
            // entries share an id, the later one wins.
            try {
                SettlementProposal proposal = SettlementProposal.load(
                    proposals.m_128728_(i));
                plans.proposals.put(proposal.id(), proposal);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Foremen settlement proposal", exception);
            }
        }
        return plans;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag proposals = new ListTag();
        for (SettlementProposal proposal : this.proposals.values()) {
            proposals.add(proposal.save());
        }
        tag.m_128365_("Proposals", proposals);
        return tag;
    }

    public boolean add(SettlementProposal proposal) {
        // Checked before insertion, so an owner already at 12 proposals gets `false` and nothing
        // changes.
        if (!canAdd(proposal.ownerId())) {
            return false;
        }
        proposals.put(proposal.id(), proposal);
        m_77762_();
        return true;
    }

    public boolean canAdd(UUID ownerId) {
        return forOwner(ownerId).size() < MAX_PROPOSALS_PER_PLAYER;
    }

    public Optional<SettlementProposal> proposal(UUID id) {
        return Optional.ofNullable(proposals.get(id));
    }

    /**
     * Newest first by `createdGameTime`; equal times keep insertion order because the sort is
     * stable on this ordered stream.
     */
    public List<SettlementProposal> forOwner(UUID ownerId) {
        return proposals.values().stream()
            .filter(proposal -> proposal.ownerId().equals(ownerId))
            .sorted((left, right) -> Long.compare(
                right.createdGameTime(), left.createdGameTime()))
            .toList();
    }

    public boolean remove(UUID ownerId, UUID proposalId) {
        SettlementProposal proposal = proposals.get(proposalId);
        // An unknown id or another owner's proposal returns `false` without removing anything.
        if (proposal == null || !proposal.ownerId().equals(ownerId)) {
            return false;
        }
        proposals.remove(proposalId);
        m_77762_();
        return true;
    }

    public boolean containsBlueprint(UUID ownerId, ResourceLocation blueprintId) {
        // Matches automatic and manual proposals alike, so any existing proposal blocks redrafting
        // that blueprint for the owner.
        return proposals.values().stream().anyMatch(proposal ->
            proposal.ownerId().equals(ownerId)
                && proposal.blueprintId().equals(blueprintId));
    }

    public List<SettlementProposal> all() {
        // Returns a copy, so changing the list does not affect the stored map.
        return new ArrayList<>(proposals.values());
    }
}
