/*
 * Holds the changing state of one city's construction program: the charter positions, the on/off
 * switch, phase, storage tier, building count, the pending site or linked job, rejected anchors
 * and recovered terrain. It also writes that state to an NBT compound and reads it back. Most
 * methods that change state end by calling update, which normalises the phase and note, stamps the
 * game time and logs only real transitions. A site starts as pending (blueprint plus anchor) and
 * becomes a job through linkJob. completeBuilding, abandonUnstartedJob and resurvey each clear the
 * pending site.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * A small server-owned memory of one city's construction program.
 */
public final class SettlementProgressRecord {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * New charters get this revision. load reads a record saved without one as revision 0, so
     * refreshSiteAccessPolicy migrates it.
     */
    private static final int CURRENT_SITE_ACCESS_REVISION = 7;

    private final UUID cityId;
    private final UUID sponsorId;
    private final ResourceLocation dimension;
    private BlockPos depot;
    private BlockPos resourceZone;
    private boolean enabled;
    private SettlementProgressPhase phase;
    private SettlementStorageTier storageTier;
    private int completedBuildings;
    private UUID activeJobId;
    private ResourceLocation pendingBlueprintId;
    private BlockPos pendingAnchor;
    /**
     * Kept in insertion order so the oldest entry can be evicted first once more than 32 are held.
     * It is emptied on relocation, site-access migration and building completion.
     */
    private final Set<BlockPos> rejectedAnchors = new LinkedHashSet<>();
    /**
     * Every stored count is positive. addRecovered and load skip non-positive counts, and
     * removeRecovered deletes an entry that reaches zero.
     */
    private final Map<ResourceLocation, Integer> recoveredMaterials = new LinkedHashMap<>();
    private int siteAccessRevision;
    private String note;
    private long updatedGameTime;

    public SettlementProgressRecord(UUID cityId, UUID sponsorId, ResourceLocation dimension,
                                    BlockPos depot, BlockPos resourceZone, long gameTime) {
        // All five charter values are required. A new record starts disabled and PAUSED, on the
        // base depot tier, at the current site-access revision.
        if (cityId == null || sponsorId == null || dimension == null || depot == null || resourceZone == null) {
            throw new IllegalArgumentException("Incomplete settlement charter");
        }
        this.cityId = cityId;
        this.sponsorId = sponsorId;
        this.dimension = dimension;
        this.depot = depot.m_7949_();
        this.resourceZone = resourceZone.m_7949_();
        this.enabled = false;
        this.phase = SettlementProgressPhase.PAUSED;
        this.storageTier = SettlementStorageTier.VANILLA_DEPOT;
        this.siteAccessRevision = CURRENT_SITE_ACCESS_REVISION;
        this.note = "Charter recorded; enable autonomous progression when the depot and resource zone are ready.";
        // Negative game times are stored as 0. update and load's constructor call clamp the same
        // way.
        this.updatedGameTime = Math.max(0L, gameTime);
    }

    public UUID cityId() { return cityId; }
    public UUID sponsorId() { return sponsorId; }
    public ResourceLocation dimension() { return dimension; }
    public BlockPos depot() { return depot; }
    public BlockPos resourceZone() { return resourceZone; }
    public boolean enabled() { return enabled; }
    public SettlementProgressPhase phase() { return phase; }
    public SettlementStorageTier storageTier() { return storageTier; }
    public int completedBuildings() { return completedBuildings; }
    /**
     * These are empty between sites, before a survey is accepted or after a job ends.
     */
    public Optional<UUID> activeJobId() { return Optional.ofNullable(activeJobId); }
    public Optional<ResourceLocation> pendingBlueprintId() { return Optional.ofNullable(pendingBlueprintId); }
    public Optional<BlockPos> pendingAnchor() { return Optional.ofNullable(pendingAnchor); }
    /**
     * Both return copies, so callers cannot change the record through them.
     */
    public Set<BlockPos> rejectedAnchors() { return Set.copyOf(rejectedAnchors); }
    public Map<ResourceLocation, Integer> recoveredMaterials() { return Map.copyOf(recoveredMaterials); }
    public String note() { return note; }
    public long updatedGameTime() { return updatedGameTime; }

    /**
     * One-time migration for charters saved with an older site access revision.
     * Clears the remembered rejected anchors so they can be checked again.
     */
    public boolean refreshSiteAccessPolicy(long gameTime) {
        // After the first migration this returns false and changes nothing. A true result tells
        // the caller the record changed and should be saved.
        if (siteAccessRevision >= CURRENT_SITE_ACCESS_REVISION) return false;
        siteAccessRevision = CURRENT_SITE_ACCESS_REVISION;
        rejectedAnchors.clear();
        update(phase, gameTime,
                "Navigation policy upgraded; old route failures will receive one bounded physical recheck.");
        return true;
    }

    public void setEnabled(boolean enabled, long gameTime, String text) {
        this.enabled = enabled;
        // Disabling forces PAUSED. Enabling keeps the current phase, so a fresh record that is
        // enabled stays PAUSED until some other transition sets a phase. Because the phase is
        // already PAUSED here, update logs only if the note text differs.
        if (!enabled) phase = SettlementProgressPhase.PAUSED;
        update(enabled ? phase : SettlementProgressPhase.PAUSED, gameTime, text);
    }

    public void relocate(BlockPos depot, BlockPos resourceZone, long gameTime) {
        // A null argument keeps that marker, so either one can be moved alone. Rejected anchors
        // are forgotten even when both arguments are null.
        if (depot != null) this.depot = depot.m_7949_();
        if (resourceZone != null) this.resourceZone = resourceZone.m_7949_();
        rejectedAnchors.clear();
        update(phase, gameTime,
                "City logistics markers updated; current work will revalidate before changing blocks.");
    }

    /**
     * Drops any linked job id and records the chosen site; a null anchor is stored as null. A
     * positive surveyTerrain selects CLEARING, otherwise SURVEYING. For example, 5 gives CLEARING
     * with the note "Survey accepted; 5 natural terrain block(s) require real tool work."
     */
    public void pending(ResourceLocation blueprintId, BlockPos anchor, long gameTime, int surveyTerrain) {
        pendingBlueprintId = blueprintId;
        pendingAnchor = anchor == null ? null : anchor.m_7949_();
        activeJobId = null;
        update(surveyTerrain > 0 ? SettlementProgressPhase.CLEARING : SettlementProgressPhase.SURVEYING,
                gameTime,
                surveyTerrain > 0
                        ? "Survey accepted; " + surveyTerrain
                        + " natural terrain block(s) require real tool work."
                        : "Survey accepted on clear loaded ground.");
    }

    /** Links the active job and clears the pending site. */
    public void linkJob(UUID jobId, long gameTime, SettlementProgressPhase progress, String text) {
        activeJobId = jobId;
        pendingBlueprintId = null;
        pendingAnchor = null;
        update(progress, gameTime, text);
    }

    public void abandonUnstartedJob(UUID jobId, long gameTime, String text) {
        abandonUnstartedJob(jobId, null, gameTime, text);
    }

    /**
     * Releases the active job and remembers its rejected anchor, keeping at
     * most 32 of the most recent ones.
     */
    public void abandonUnstartedJob(UUID jobId, BlockPos rejectedAnchor, long gameTime, String text) {
        // Only the current active job may be abandoned. A null or different id throws before
        // anything changes.
        if (jobId == null || activeJobId == null || !activeJobId.equals(jobId)) {
            throw new IllegalArgumentException("The job is not the active city plan");
        }
        if (rejectedAnchor != null) {
            rejectedAnchors.add(rejectedAnchor.m_7949_());
            // LinkedHashSet iterates in insertion order, so removing the first element evicts the
            // oldest: adding a 33rd anchor drops the first one added. Re-adding an anchor already
            // held does not move it.
            while (rejectedAnchors.size() > 32) {
                rejectedAnchors.remove(rejectedAnchors.iterator().next());
            }
        }
        activeJobId = null;
        pendingBlueprintId = null;
        pendingAnchor = null;
        update(SettlementProgressPhase.SURVEYING, gameTime, text);
    }

    public void resurvey(long gameTime, String text) {
        // Both checks run before any change, so a throw leaves the pending site, rejected anchors
        // and phase as they were.
        if (activeJobId != null) {
            throw new IllegalStateException("Cannot discard a pending site after a physical job is linked");
        }
        if (!recoveredMaterials.isEmpty()) {
            throw new IllegalStateException("Recovered terrain must be physically delivered before resurvey");
        }
        // The discarded anchor counts as rejected, under the same 32-entry cap as
        // abandonUnstartedJob.
        if (pendingAnchor != null) {
            rejectedAnchors.add(pendingAnchor.m_7949_());
            while (rejectedAnchors.size() > 32) {
                rejectedAnchors.remove(rejectedAnchors.iterator().next());
            }
        }
        pendingBlueprintId = null;
        pendingAnchor = null;
        update(SettlementProgressPhase.SURVEYING, gameTime, text);
    }

    public void completeBuilding(long gameTime, String name) {
        // Capped at 18. Further calls still clear the site and data but leave the count at 18, for
        // example the note "(18/18)".
        completedBuildings = Math.min(
                SettlementProgressionPolicy.MAX_COMPLETED_BUILDINGS, completedBuildings + 1);
        activeJobId = null;
        pendingBlueprintId = null;
        pendingAnchor = null;
        recoveredMaterials.clear();
        rejectedAnchors.clear();
        update(SettlementProgressPhase.MILESTONE, gameTime,
                "Completed " + name + " with real stored materials (" + completedBuildings
                        + "/" + SettlementProgressionPolicy.MAX_COMPLETED_BUILDINGS + ").");
    }

    public void setStorageTier(SettlementStorageTier tier, long gameTime) {
        // Tiers only move upward in enum order. A null, equal or lower tier returns without
        // touching the phase, note or time.
        if (tier == null || tier.ordinal() <= storageTier.ordinal()) return;
        storageTier = tier;
        update(phase, gameTime, "Logistics upgraded after observing a real " + tier.displayName + ".");
    }

    public void update(SettlementProgressPhase nextPhase, long gameTime, String text) {
        // A null phase becomes BLOCKED. A null or blank text becomes that phase's display name,
        // and longer texts are cut to their first 180 characters.
        SettlementProgressPhase changedPhase = nextPhase == null
                ? SettlementProgressPhase.BLOCKED : nextPhase;
        String changedText = text == null || text.isBlank()
                ? changedPhase.displayName : trim(text, 180);
        // Parsed as: phase changed, or (PAUSED or BLOCKED) with a new note. Repeated notes in
        // other phases therefore overwrite silently, while a new PAUSED or BLOCKED reason is
        // logged.
        boolean changed = changedPhase != phase
                || (changedPhase == SettlementProgressPhase.PAUSED
                    || changedPhase == SettlementProgressPhase.BLOCKED)
                    && !changedText.equals(note);
        phase = changedPhase;
        updatedGameTime = Math.max(0L, gameTime);
        note = changedText;
        if (changed) {
            LOGGER.info("City program {} -> {}: {}", cityId, phase.id, changedText);
        }
    }

    public void addRecovered(ResourceLocation item, int count) {
        if (item == null || count <= 0) return;
        // Adds to an existing count; for example, adding 3 and then 4 of one item stores 7.
        recoveredMaterials.merge(item, count, Integer::sum);
    }

    public void removeRecovered(ResourceLocation item, int count) {
        if (item == null || count <= 0) return;
        // Removing more than is held clamps to zero and deletes the entry. Holding 5 and removing
        // 8 drops the item; removing 2 leaves 3.
        int remaining = Math.max(0, recoveredMaterials.getOrDefault(item, 0) - count);
        if (remaining == 0) {
            recoveredMaterials.remove(item);
        } else {
            recoveredMaterials.put(item, remaining);
        }
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("City", cityId);
        tag.m_128362_("Sponsor", sponsorId);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Depot", depot.m_121878_());
        tag.m_128356_("ResourceZone", resourceZone.m_121878_());
        tag.m_128379_("Enabled", enabled);
        tag.m_128359_("Phase", phase.id);
        tag.m_128359_("StorageTier", storageTier.id);
        tag.m_128405_("CompletedBuildings", completedBuildings);
        tag.m_128405_("SiteAccessRevision", siteAccessRevision);
        if (activeJobId != null) tag.m_128362_("ActiveJob", activeJobId);
        // The pending site is written only when both halves exist, matching load, which restores
        // it only when both keys are valid.
        if (pendingBlueprintId != null && pendingAnchor != null) {
            tag.m_128359_("PendingBlueprint", pendingBlueprintId.toString());
            tag.m_128356_("PendingAnchor", pendingAnchor.m_121878_());
        }
        // Written in set order, so load rebuilds the same oldest-first eviction order.
        tag.m_128388_("RejectedAnchors",
                rejectedAnchors.stream().mapToLong(BlockPos::m_121878_).toArray());
        ListTag materials = new ListTag();
        recoveredMaterials.forEach((item, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Item", item.toString());
            entry.m_128405_("Count", count);
            materials.add(entry);
        });
        tag.m_128365_("Recovered", materials);
        tag.m_128359_("Note", note);
        tag.m_128356_("Updated", updatedGameTime);
        return tag;
    }

    /**
     * Runs the constructor with the required fields, which validates them, then sets the remaining
     * fields directly. This bypasses update, so loading writes no log line and keeps the saved
     * phase, note and time.
     */
    static SettlementProgressRecord load(CompoundTag tag) {
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // Tag type ids: 3 = int, 4 = long, 10 = compound.
        if (!tag.m_128403_("City") || !tag.m_128403_("Sponsor") || dimension == null
                || !tag.m_128425_("Depot", 4)
                || !tag.m_128425_("ResourceZone", 4)) {
            throw new IllegalArgumentException("Incomplete settlement progress record");
        }
        SettlementProgressRecord record = new SettlementProgressRecord(
                tag.m_128342_("City"), tag.m_128342_("Sponsor"), dimension,
                BlockPos.m_122022_(tag.m_128454_("Depot")),
                BlockPos.m_122022_(tag.m_128454_("ResourceZone")),
                tag.m_128454_("Updated"));
        record.enabled = tag.m_128471_("Enabled");
        record.phase = SettlementProgressPhase.fromId(tag.m_128461_("Phase"));
        record.storageTier = SettlementStorageTier.fromId(tag.m_128461_("StorageTier"));
        // Clamped into 0..18, so an out-of-range saved count cannot pass the cap.
        record.completedBuildings = Math.max(0, Math.min(
                SettlementProgressionPolicy.MAX_COMPLETED_BUILDINGS,
                tag.m_128451_("CompletedBuildings")));
        // A missing revision, or one not stored as an int, reads as 0, and negatives become 0.
        // Either way it is below 7, so refreshSiteAccessPolicy will migrate the record.
        record.siteAccessRevision = tag.m_128425_("SiteAccessRevision", 3)
                ? Math.max(0, tag.m_128451_("SiteAccessRevision")) : 0;
        record.activeJobId = tag.m_128403_("ActiveJob") ? tag.m_128342_("ActiveJob") : null;
        ResourceLocation pendingBlueprint = ResourceLocation.m_135820_(tag.m_128461_("PendingBlueprint"));
        if (pendingBlueprint != null && tag.m_128425_("PendingAnchor", 4)) {
            record.pendingBlueprintId = pendingBlueprint;
            record.pendingAnchor = BlockPos.m_122022_(tag.m_128454_("PendingAnchor"));
        }
        // Keeps at most 32 distinct anchors, taking them from the start of the saved array.
        for (long packed : tag.m_128467_("RejectedAnchors")) {
            record.rejectedAnchors.add(BlockPos.m_122022_(packed));
            if (record.rejectedAnchors.size() >= 32) break;
        }
        // Entries with an invalid item id or a non-positive count are skipped. Duplicate item ids
        // are summed.
        ListTag materials = tag.m_128437_("Recovered", 10);
        for (int index = 0; index < materials.size(); index++) {
            CompoundTag entry = materials.m_128728_(index);
            ResourceLocation item = ResourceLocation.m_135820_(entry.m_128461_("Item"));
            int count = entry.m_128451_("Count");
            if (item != null && count > 0) record.recoveredMaterials.merge(item, count, Integer::sum);
        }
        // Restored as saved, without the 180-character cut that update applies.
        record.note = tag.m_128461_("Note");
        return record;
    }

    private static String trim(String text, int maximum) {
        return text.length() <= maximum ? text : text.substring(0, maximum);
    }
}
