/*
 * Holds the full state of one construction job. That state is a compiled list of planned block
 * placements walked forward by a cursor and backward by a revert cursor, plus status and wait
 * bookkeeping, autonomous-supply and resource-zone state, a set of one-shot retry flags, and an
 * optional processing claim and maintenance tool. The public constructors compile the blueprint at
 * the anchor with the chosen rotation; the private constructor takes already-compiled data so load
 * can rebuild a job from a tag. Callers advance after each placement, and call beginRevert before
 * advanceRevert walks back from the last placed entry. save and load round-trip the fields through
 * string keys.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Only identity, blueprint data, placement and the plan are fixed; the foreman and all progress
 * fields change through the methods below.
 */
public final class BuildJob {
    private final UUID id;
    private final UUID ownerId;
    private UUID foremanId;
    private final ForemanWorkMode workMode;
    private final ResourceLocation blueprintId;
    private final String blueprintName;
    private final ForemanSpecialty specialty;
    private final HazardClass hazardClass;
    private final ResourceKey<Level> dimension;
    private final BlockPos anchor;
    private final BlockPos supply;
    private final BlueprintRotation rotation;
    /**
     * List order is placement order; cursor and revertCursor index into it, and plan() hands out a
     * copy so callers cannot reorder it.
     */
    private final ArrayList<PlannedBlock> plan;

    private ForemanJobStatus status;
    /**
     * These two defaults match what setSupplyMode writes for MANUAL when no station is claimed.
     */
    private ForemanSupplyMode supplyMode = ForemanSupplyMode.MANUAL;
    private String supplyStatus = "Manual stockpile: autonomous gathering is off.";
    private long supplyStatusAt;
    /**
     * Starts at the anchor and stays unconfirmed until setResourceZone receives a non-null
     * position.
     */
    private BlockPos resourceZone;
    private boolean resourceZoneConfirmed;
    /**
     * Saturates at 10000, both in recordResourceFailure and when loaded.
     */
    private int resourceFailureCount;
    /**
     * Tick before which relocation is not retried; 0 means no delay, and it resets whenever the
     * resource zone moves.
     */
    private long resourceRelocationRetryAt;
    /**
     * Saturates at 64 in recordCityEgressClear and when loaded.
     */
    private int cityEgressCleared;
    /**
     * Each flag below is set once by its record method, is never cleared by this class and
     * survives save and load.
     */
    private boolean cityEgressAttempted;
    private boolean cityEgressOccupancyRetried;
    private boolean cityEgressCorridorRetried;
    private boolean cityEgressRecoveryRetried;
    private boolean cityEgressShoreRetried;
    private boolean cityEgressBudgetRetried;
    private boolean cityEgressSurfaceRetried;
    private boolean cityEgressDescentRetried;
    private boolean cityEgressWaypointRetried;
    private boolean cityBuildFootingRetried;
    private boolean cityVegetationAccessRetried;
    /**
     * The station and recipe form one claim; save writes them only when both are non-null.
     */
    private BlockPos processingStation;
    private ResourceLocation processingRecipe;
    private ResourceLocation maintenanceTool;
    /**
     * Index of the next planned block; ranges from 0 to plan.size(), where plan.size() means every
     * entry has been placed.
     */
    private int cursor;
    /**
     * Index of the next entry to undo; -1 means nothing is left to revert or no revert has begun.
     */
    private int revertCursor = -1;
    /**
     * Number of revert steps reported as conflicts since the last beginRevert.
     */
    private int conflicts;
    /**
     * Consecutive waiting calls since the last progress; advance, reassign, block, clearWait and
     * beginRevert reset it.
     */
    private int waitTicks;
    private String lastError = "";

    public BuildJob(
            UUID id,
            UUID ownerId,
            UUID foremanId,
            BlueprintDefinition blueprint,
            ResourceKey<Level> dimension,
            BlockPos anchor,
            BlockPos supply,
            BlueprintRotation rotation) {
        // Callers that give no work mode get SURVIVAL.
        this(id, ownerId, foremanId, ForemanWorkMode.SURVIVAL, blueprint, dimension,
                anchor, supply, rotation);
    }

    public BuildJob(
            UUID id,
            UUID ownerId,
            UUID foremanId,
            ForemanWorkMode workMode,
            BlueprintDefinition blueprint,
            ResourceKey<Level> dimension,
            BlockPos anchor,
            BlockPos supply,
            BlueprintRotation rotation) {
        // The compiled plan is copied into an ArrayList that the job owns; compile gets the anchor
        // and rotation exactly as passed in.
        this(id, ownerId, foremanId, workMode, blueprint.id(), blueprint.displayName(),
                blueprint.specialty(), blueprint.hazardClass(), dimension, anchor, supply,
                rotation, new ArrayList<>(blueprint.compile(anchor, rotation)));
    }

    private BuildJob(
            UUID id,
            UUID ownerId,
            UUID foremanId,
            ForemanWorkMode workMode,
            ResourceLocation blueprintId,
            String blueprintName,
            ForemanSpecialty specialty,
            HazardClass hazardClass,
            ResourceKey<Level> dimension,
            BlockPos anchor,
            BlockPos supply,
            BlueprintRotation rotation,
            ArrayList<PlannedBlock> plan) {
        this.id = id;
        this.ownerId = ownerId;
        this.foremanId = foremanId;
        // A null mode falls back to SURVIVAL, so save can always read workMode.id.
        this.workMode = workMode == null ? ForemanWorkMode.SURVIVAL : workMode;
        this.blueprintId = blueprintId;
        this.blueprintName = blueprintName;
        this.specialty = specialty;
        this.hazardClass = hazardClass;
        this.dimension = dimension;
        this.anchor = anchor.m_7949_();
        this.supply = supply.m_7949_();
        this.rotation = rotation;
        this.plan = plan;
        // Every new job starts QUOTED; load overwrites this after construction.
        this.status = ForemanJobStatus.QUOTED;
        // The resource zone defaults to the anchor, and resourceZoneConfirmed stays false.
        this.resourceZone = anchor.m_7949_();
    }

    public UUID id() { return id; }
    /**
     * Takes the first 8 characters of the UUID text, which is its first hex group.
     */
    public String shortId() { return id.toString().substring(0, 8); }
    public UUID ownerId() { return ownerId; }
    public UUID foremanId() { return foremanId; }
    public ForemanWorkMode workMode() { return workMode; }
    public ResourceLocation blueprintId() { return blueprintId; }
    public String blueprintName() { return blueprintName; }
    public ForemanSpecialty specialty() { return specialty; }
    public HazardClass hazardClass() { return hazardClass; }
    public ResourceKey<Level> dimension() { return dimension; }
    public BlockPos anchor() { return anchor; }
    public BlockPos supply() { return supply; }
    public BlueprintRotation rotation() { return rotation; }
    /**
     * Returns a snapshot; later advances or loads do not change a list already handed out.
     */
    public List<PlannedBlock> plan() { return List.copyOf(plan); }
    public ForemanJobStatus status() { return status; }
    public ForemanSupplyMode supplyMode() { return supplyMode; }
    public String supplyStatus() { return supplyStatus; }
    public long supplyStatusAt() { return supplyStatusAt; }
    public BlockPos resourceZone() { return resourceZone; }
    public boolean resourceZoneConfirmed() { return resourceZoneConfirmed; }
    public int resourceFailureCount() { return resourceFailureCount; }
    public long resourceRelocationRetryAt() { return resourceRelocationRetryAt; }
    public int cityEgressCleared() { return cityEgressCleared; }
    public boolean cityEgressAttempted() { return cityEgressAttempted; }
    public boolean cityEgressOccupancyRetried() { return cityEgressOccupancyRetried; }
    public boolean cityEgressCorridorRetried() { return cityEgressCorridorRetried; }
    public boolean cityEgressRecoveryRetried() { return cityEgressRecoveryRetried; }
    public boolean cityEgressShoreRetried() { return cityEgressShoreRetried; }
    public boolean cityEgressBudgetRetried() { return cityEgressBudgetRetried; }
    public boolean cityEgressSurfaceRetried() { return cityEgressSurfaceRetried; }
    public boolean cityEgressDescentRetried() { return cityEgressDescentRetried; }
    public boolean cityEgressWaypointRetried() { return cityEgressWaypointRetried; }
    public boolean cityBuildFootingRetried() { return cityBuildFootingRetried; }
    public boolean cityVegetationAccessRetried() { return cityVegetationAccessRetried; }

    /**
     * The claim fields hold null when nothing is claimed, so these accessors wrap them in
     * Optional.
     */
    public Optional<BlockPos> processingStation() {
        return Optional.ofNullable(processingStation);
    }

    public Optional<ResourceLocation> processingRecipe() {
        return Optional.ofNullable(processingRecipe);
    }

    public Optional<ResourceLocation> maintenanceTool() {
        return Optional.ofNullable(maintenanceTool);
    }

    public int cursor() { return cursor; }
    /**
     * Total placements; progress reads as cursor out of total.
     */
    public int total() { return plan.size(); }
    public int conflicts() { return conflicts; }
    public int waitTicks() { return waitTicks; }
    public String lastError() { return lastError; }
    /**
     * && binds tighter than ||, so the job is busy when its status is active, or when it waits for
     * materials while autonomous supply is gathering them.
     */
    public boolean workerBusy() {
        return status.isActive()
                || status == ForemanJobStatus.WAITING_MATERIALS
                        && supplyMode == ForemanSupplyMode.AUTONOMOUS;
    }

    /**
     * Returns null once the cursor reaches plan.size(), which is how callers see that placement
     * has ended.
     */
    public PlannedBlock current() {
        return cursor >= 0 && cursor < plan.size() ? plan.get(cursor) : null;
    }

    /**
     * Returns null once revertCursor drops below 0, matching revertFinished.
     */
    public PlannedBlock currentRevert() {
        return revertCursor >= 0 && revertCursor < plan.size() ? plan.get(revertCursor) : null;
    }

    /**
     * Counts the blocks still to place per block id, keyed in order of first appearance from the
     * cursor on; for example, plan [stone, oak, stone] with cursor 1 gives {oak=1, stone=1}.
     */
    public Map<ResourceLocation, Integer> remainingMaterials() {
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        for (int i = Math.max(0, cursor); i < plan.size(); i++) {
            result.merge(plan.get(i).blockId(), 1, Integer::sum);
        }
        return result;
    }

    /**
     * The listed statuses start, restart or end work, so they drop the processing claim; BLOCKED
     * and WAITING_MATERIALS keep it, so a claimed batch survives a pause.
     */
    public void setStatus(ForemanJobStatus status) {
        this.status = status;
        if (status == ForemanJobStatus.QUOTED
                || status == ForemanJobStatus.RUNNING
                || status == ForemanJobStatus.CANCELLED
                || status == ForemanJobStatus.COMPLETED
                || status == ForemanJobStatus.REVERTING
                || status == ForemanJobStatus.REVERTED
                || status == ForemanJobStatus.FAILED) {
            clearProcessingClaim();
        }
    }

    public void setSupplyMode(ForemanSupplyMode mode) {
        // A null mode becomes MANUAL. Only the switch to MANUAL rewrites supplyStatus, naming the
        // claimed station's coordinates if one is still held; switching to AUTONOMOUS leaves the
        // message for updateSupplyStatus.
        supplyMode = mode == null ? ForemanSupplyMode.MANUAL : mode;
        if (supplyMode == ForemanSupplyMode.MANUAL) {
            supplyStatus = processingStation == null
                    ? "Manual stockpile: autonomous gathering is off."
                    : "Autonomous supply is off; a real furnace batch remains claimed at "
                            + processingStation.m_123341_() + ", "
                            + processingStation.m_123342_() + ", "
                            + processingStation.m_123343_()
                            + ". Re-enable supply to resume it or retrieve it manually.";
        }
    }

    public void updateSupplyStatus(String message, long tick) {
        // A null or blank message is replaced with a generic planning line, and a negative tick is
        // stored as 0.
        supplyStatus = message == null || message.isBlank()
                ? "Autonomous supply is planning its next safe action."
                : message;
        supplyStatusAt = Math.max(0L, tick);
    }

    public void setResourceZone(BlockPos zone) {
        // A null zone falls back to the anchor but leaves the zone unconfirmed.
        BlockPos updated = (zone == null ? anchor : zone).m_7949_();
        // Backoff resets only when the position actually changes; confirming the same zone again
        // keeps the failure count and retry tick.
        if (!updated.equals(resourceZone)) {
            resourceFailureCount = 0;
            resourceRelocationRetryAt = 0L;
        }
        resourceZone = updated;
        resourceZoneConfirmed = zone != null;
    }

    public void delayResourceRelocationUntil(long tick) {
        // Negative ticks clamp to 0, which clears the delay.
        resourceRelocationRetryAt = Math.max(0L, tick);
    }

    public void recordResourceFailure() {
        // Saturating increment: at 10000, further failures leave the count at 10000.
        resourceFailureCount = Math.min(10_000, resourceFailureCount + 1);
    }

    public void clearResourceFailures() { resourceFailureCount = 0; }
    public void recordCityEgressClear() {
        // Saturating increment capped at 64, the same bound load applies.
        cityEgressCleared = Math.min(64, cityEgressCleared + 1);
    }
    public void recordCityEgressAttempt() { cityEgressAttempted = true; }
    public void recordCityEgressOccupancyRetry() { cityEgressOccupancyRetried = true; }
    public void recordCityEgressCorridorRetry() { cityEgressCorridorRetried = true; }
    public void recordCityEgressRecoveryRetry() { cityEgressRecoveryRetried = true; }
    public void recordCityEgressShoreRetry() { cityEgressShoreRetried = true; }
    public void recordCityEgressBudgetRetry() { cityEgressBudgetRetried = true; }
    public void recordCityEgressSurfaceRetry() { cityEgressSurfaceRetried = true; }
    public void recordCityEgressDescentRetry() { cityEgressDescentRetried = true; }
    public void recordCityEgressWaypointRetry() { cityEgressWaypointRetried = true; }
    public void recordCityBuildFootingRetry() { cityBuildFootingRetried = true; }
    public void recordCityVegetationAccessRetry() { cityVegetationAccessRetried = true; }

    public void setProcessingClaim(BlockPos station, ResourceLocation recipe) {
        // Either part may be null here, but save persists the claim only when both are present.
        processingStation = station == null ? null : station.m_7949_();
        processingRecipe = recipe;
    }

    public void clearProcessingClaim() {
        processingStation = null;
        processingRecipe = null;
    }

    public void requireMaintenanceTool(ResourceLocation toolId) {
        maintenanceTool = toolId;
    }

    public void clearMaintenanceTool() {
        maintenanceTool = null;
    }

    /**
     * A new foreman starts with no wait count and no error, while the cursor and status are kept.
     */
    public void reassign(UUID foremanId) {
        this.foremanId = foremanId;
        waitTicks = 0;
        lastError = "";
    }

    public void advance() {
        // Clamped so the cursor never passes plan.size(); once placement is done, further calls
        // only clear the wait state.
        cursor = Math.min(plan.size(), cursor + 1);
        waitTicks = 0;
        lastError = "";
    }

    public void beginRevert() {
        status = ForemanJobStatus.REVERTING;
        clearProcessingClaim();
        // Reverting starts at the last placed entry: cursor 5 gives revertCursor 4, and cursor 0
        // gives -1, so revertFinished is true at once. Math.min guards a cursor above the plan
        // size.
        revertCursor = Math.min(cursor, plan.size()) - 1;
        conflicts = 0;
        waitTicks = 0;
        lastError = "";
    }

    /**
     * A true recorded argument counts a conflict; every call steps one entry back toward index 0.
     */
    public void advanceRevert(boolean recorded) {
        if (recorded) {
            conflicts++;
        }
        revertCursor--;
    }

    public boolean revertFinished() {
        return revertCursor < 0;
    }

    /**
     * Each call adds one to waitTicks, so the count measures how many consecutive checks found the
     * job still waiting.
     */
    public void waiting(ForemanJobStatus status, String error) {
        this.status = status;
        waitTicks++;
        lastError = error;
    }

    /**
     * Blocking zeroes waitTicks, so a later wait count starts fresh, while the error text stays
     * for display.
     */
    public void block(String error) {
        status = ForemanJobStatus.BLOCKED;
        lastError = error;
        waitTicks = 0;
    }

    public void clearWait() {
        waitTicks = 0;
        lastError = "";
    }

    /**
     * Positions are packed into longs, enums are written by their id field and status by its
     * name(); the plan is written last.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Owner", ownerId);
        tag.m_128362_("Foreman", foremanId);
        tag.m_128359_("WorkMode", workMode.id);
        tag.m_128359_("Blueprint", blueprintId.toString());
        tag.m_128359_("BlueprintName", blueprintName);
        tag.m_128359_("Specialty", specialty.id);
        tag.m_128359_("Hazard", hazardClass.id);
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128356_("Anchor", anchor.m_121878_());
        tag.m_128356_("Supply", supply.m_121878_());
        tag.m_128359_("Rotation", rotation.id);
        tag.m_128359_("Status", status.name());
        tag.m_128359_("SupplyMode", supplyMode.id);
        tag.m_128359_("SupplyStatus", supplyStatus);
        tag.m_128356_("SupplyStatusAt", supplyStatusAt);
        tag.m_128356_("ResourceZone", resourceZone.m_121878_());
        tag.m_128379_("ResourceZoneConfirmed", resourceZoneConfirmed);
        tag.m_128405_("ResourceFailures", resourceFailureCount);
        tag.m_128356_("ResourceRelocationRetryAt", resourceRelocationRetryAt);
        tag.m_128405_("CityEgressCleared", cityEgressCleared);
        tag.m_128379_("CityEgressAttempted", cityEgressAttempted);
        tag.m_128379_("CityEgressOccupancyRetried", cityEgressOccupancyRetried);
        tag.m_128379_("CityEgressCorridorRetried", cityEgressCorridorRetried);
        tag.m_128379_("CityEgressRecoveryRetried", cityEgressRecoveryRetried);
        tag.m_128379_("CityEgressShoreRetried", cityEgressShoreRetried);
        tag.m_128379_("CityEgressBudgetRetried", cityEgressBudgetRetried);
        tag.m_128379_("CityEgressSurfaceRetried", cityEgressSurfaceRetried);
        tag.m_128379_("CityEgressDescentRetried", cityEgressDescentRetried);
        tag.m_128379_("CityEgressWaypointRetried", cityEgressWaypointRetried);
        tag.m_128379_("CityBuildFootingRetried", cityBuildFootingRetried);
        tag.m_128379_("CityVegetationAccessRetried", cityVegetationAccessRetried);
        // A half-set claim is not written, so it comes back empty after load.
        if (processingStation != null && processingRecipe != null) {
            tag.m_128356_("ProcessingStation", processingStation.m_121878_());
            tag.m_128359_("ProcessingRecipe", processingRecipe.toString());
        }
        if (maintenanceTool != null) {
            tag.m_128359_("MaintenanceTool", maintenanceTool.toString());
        }
        tag.m_128405_("Cursor", cursor);
        tag.m_128405_("RevertCursor", revertCursor);
        tag.m_128405_("Conflicts", conflicts);
        tag.m_128405_("WaitTicks", waitTicks);
        tag.m_128359_("LastError", lastError);
        // Entries are written in plan order, and load rebuilds them in the same order so saved
        // cursors still point at the same blocks.
        ListTag entries = new ListTag();
        for (PlannedBlock block : plan) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", block.position().m_121878_());
            entry.m_128359_("Block", block.blockId().toString());
            entries.add(entry);
        }
        tag.m_128365_("Plan", entries);
        return tag;
    }

    /**
     * Throws IllegalArgumentException when the blueprint, dimension or any planned block id cannot
     * be parsed; other enum fields go through their fromId methods.
     */
    static BuildJob load(CompoundTag tag) {
        ResourceLocation blueprintId = requiredId(tag.m_128461_("Blueprint"), "blueprint");
        ResourceLocation dimensionId = requiredId(tag.m_128461_("Dimension"), "dimension");
        ArrayList<PlannedBlock> plan = new ArrayList<>();
        ListTag entries = tag.m_128437_("Plan", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            plan.add(new PlannedBlock(
                    BlockPos.m_122022_(entry.m_128454_("Pos")),
                    requiredId(entry.m_128461_("Block"), "planned block")));
        }
        // The private constructor sets QUOTED and an unconfirmed anchor zone; the lines after it
        // overwrite both from the tag.
        BuildJob job = new BuildJob(
                tag.m_128342_("Id"),
                tag.m_128342_("Owner"),
                tag.m_128342_("Foreman"),
                ForemanWorkMode.fromId(tag.m_128461_("WorkMode")),
                blueprintId,
                tag.m_128461_("BlueprintName"),
                ForemanSpecialty.fromId(tag.m_128461_("Specialty")),
                HazardClass.fromId(tag.m_128461_("Hazard")),
                ResourceKey.m_135785_(Registries.f_256858_, dimensionId),
                BlockPos.m_122022_(tag.m_128454_("Anchor")),
                BlockPos.m_122022_(tag.m_128454_("Supply")),
                BlueprintRotation.fromId(tag.m_128461_("Rotation")),
                plan);
        job.status = ForemanJobStatus.fromId(tag.m_128461_("Status"));
        job.supplyMode = ForemanSupplyMode.fromId(tag.m_128461_("SupplyMode"));
        // When the tag has no SupplyStatus, an autonomous job gets the planning message and a
        // manual job keeps the constructor's manual message.
        if (tag.m_128425_("SupplyStatus", 8)) {
            job.supplyStatus = tag.m_128461_("SupplyStatus");
        } else if (job.supplyMode == ForemanSupplyMode.AUTONOMOUS) {
            job.supplyStatus = "Autonomous supply is planning its next safe action.";
        }
        job.supplyStatusAt = Math.max(0L, tag.m_128454_("SupplyStatusAt"));
        // When the tag has no resource zone, the zone falls back to the anchor.
        job.resourceZone = tag.m_128425_("ResourceZone", 4)
                ? BlockPos.m_122022_(tag.m_128454_("ResourceZone"))
                : job.anchor;
        job.resourceZoneConfirmed = tag.m_128471_("ResourceZoneConfirmed");
        // These clamps match the runtime caps, so a corrupted tag cannot push the counters past
        // 10000 or 64.
        job.resourceFailureCount = Math.max(0, Math.min(10_000, tag.m_128451_("ResourceFailures")));
        job.resourceRelocationRetryAt = Math.max(0L, tag.m_128454_("ResourceRelocationRetryAt"));
        job.cityEgressCleared = Math.max(0, Math.min(64, tag.m_128451_("CityEgressCleared")));
        job.cityEgressAttempted = tag.m_128471_("CityEgressAttempted");
        job.cityEgressOccupancyRetried = tag.m_128471_("CityEgressOccupancyRetried");
        job.cityEgressCorridorRetried = tag.m_128471_("CityEgressCorridorRetried");
        job.cityEgressRecoveryRetried = tag.m_128471_("CityEgressRecoveryRetried");
        job.cityEgressShoreRetried = tag.m_128471_("CityEgressShoreRetried");
        job.cityEgressBudgetRetried = tag.m_128471_("CityEgressBudgetRetried");
        job.cityEgressSurfaceRetried = tag.m_128471_("CityEgressSurfaceRetried");
        job.cityEgressDescentRetried = tag.m_128471_("CityEgressDescentRetried");
        job.cityEgressWaypointRetried = tag.m_128471_("CityEgressWaypointRetried");
        job.cityBuildFootingRetried = tag.m_128471_("CityBuildFootingRetried");
        job.cityVegetationAccessRetried = tag.m_128471_("CityVegetationAccessRetried");
        // The claim is restored only when both keys exist and the recipe parses; otherwise the job
        // loads with no claim.
        if (tag.m_128425_("ProcessingStation", 4)
                && tag.m_128425_("ProcessingRecipe", 8)) {
            ResourceLocation recipe = ResourceLocation.m_135820_(tag.m_128461_("ProcessingRecipe"));
            if (recipe != null) {
                job.processingStation = BlockPos.m_122022_(tag.m_128454_("ProcessingStation"));
                job.processingRecipe = recipe;
            }
        }
        if (tag.m_128425_("MaintenanceTool", 8)) {
            job.maintenanceTool = ResourceLocation.m_135820_(tag.m_128461_("MaintenanceTool"));
        }
        // Cursors are clamped to the rebuilt plan: with 3 entries, a saved cursor of 7 becomes 3
        // and a saved revert cursor of 7 becomes 2, while anything below -1 becomes -1.
        job.cursor = Math.max(0, Math.min(plan.size(), tag.m_128451_("Cursor")));
        job.revertCursor = Math.max(-1, Math.min(plan.size() - 1, tag.m_128451_("RevertCursor")));
        job.conflicts = Math.max(0, tag.m_128451_("Conflicts"));
        job.waitTicks = Math.max(0, tag.m_128451_("WaitTicks"));
        job.lastError = tag.m_128461_("LastError");
        return job;
    }

    /**
     * Parses value and turns a failed parse into an exception whose message names the field and
     * shows the bad text.
     */
    private static ResourceLocation requiredId(String value, String field) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            throw new IllegalArgumentException("Invalid " + field + " id " + value);
        }
        return id;
    }
}
