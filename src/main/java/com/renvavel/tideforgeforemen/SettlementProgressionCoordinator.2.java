package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps a settlement's progress record in step with its physical build job. The two maps are
 * static, so every server in the process shares them and they start empty when the process starts.
 */
public final class SettlementProgressionCoordinator {
    private record ResourceReadiness(boolean ready, String message) {}
    private record ResourceAssignment(BlockPos center, String message) {}
    /**
     * Next server tick at which a relocation survey may run, keyed by job id. An entry is removed
     * only after a relocation succeeds.
     */
    private static final Map<UUID, Long> RELOCATION_RETRY_TICKS = new HashMap<>();
    private static final Map<UUID, String> RELOCATION_DIAGNOSTICS = new HashMap<>();

    /**
     * Returns true only when a replacement Builder takes over the job or the relocation branch
     * decides not to survey; every other path returns false.
     */
    private static boolean reconcileJob(MinecraftServer server,
                                        ServerLevel level,
                                        CivilizationSavedData data,
                                        SettlementProgressRecord record,
                                        MajorCityRecord major,
                                        long gameTime) {
        ForemenSavedData foremen = ForemenSavedData.get(server);
        // A missing job blocks the record; no other job is picked in its place.
        BuildJob job = record.activeJobId().flatMap(foremen::job).orElse(null);
        if (job == null) {
            record.update(SettlementProgressPhase.BLOCKED, gameTime,
                    "The linked physical build job is missing; no replacement job was guessed.");
            data.changed();
            return false;
        }

        // A replacement is looked up only when the job's foreman is absent.
        boolean present = foremen.foreman(job.foremanId()).isPresent();
        ForemanEntity missing = present
                ? null : replacementCityBuilder(level, foremen, job, record.depot());
        // The replacement is used below without a null check, so this branch must only be entered
        // when a replacement was found, which is the third argument.
        if (ForemanProcurementPolicy.mayReplaceMissingCityBuilder(
                job.status(), present, missing != null)) {
            UUID lost = job.foremanId();
            // Both coordinators drop their claims for this job id before it is reassigned, so no
            // claim from the lost worker carries over to the successor.
            ForemanProcurementCoordinator.releaseJob(server, job.id());
            ForemanDirector.releaseJob(job.id());
            job.reassign(missing.m_20148_());
            missing.stageForProject(record.depot(), 64);
            missing.setWorking(false);
            missing.clearCoordinatorActivity();
            job.updateSupplyStatus("Existing city Builder " + missing.m_7755_().getString()
                    + " succeeded missing worker " + lost
                    + "; the same physical job and inventory ledger were retained.", gameTime);
            record.update(SettlementProgressPhase.PROCURING, gameTime,
                    missing.m_7755_().getString() + " accepted the unfinished chartered build and is traveling "
                            + "from its real position.");
            foremen.changed();
            data.changed();
            return true;
        }

        switch (job.status()) {
            case COMPLETED -> {
                // Completion is recorded before the culture stage is recalculated from the same
                // record.
                record.completeBuilding(gameTime, job.blueprintName());
                updateCultureStage(server, record, gameTime);
                data.changed();
                return false;
            }
            // These statuses all report building progress as cursor over total.
            case RUNNING, WAITING_CHUNK, WAITING_FOREMAN -> {
                record.update(SettlementProgressPhase.BUILDING, gameTime,
                        "Foreman is placing accounted blocks: " + job.cursor() + "/" + job.total() + ".");
                data.changed();
                return false;
            }
            case WAITING_MATERIALS -> {
                List<ForemanEntity> cityForemen = assignedJobWorkers(level, foremen, job);
                if (ForemanProcurementPolicy.shouldRelocateCityResourceZone(
                        job.resourceFailureCount(),
                        job.cursor(),
                        job.processingStation().isPresent())) {
                    // The surveyor is the nearest living Builder owned by the job's owner,
                    // measured to the centre of the resource-zone block (x and z plus 0.5).
                    ForemanEntity surveyor = cityForemen.stream()
                            .filter(foreman -> foreman.specialty() == ForemanSpecialty.BUILDER)
                            .filter(foreman -> foreman.m_6084_() && foreman.isOwnedBy(job.ownerId()))
                            .min(Comparator.comparingDouble(foreman ->
                                    foreman.m_20275_(record.resourceZone().m_123341_() + 0.5D,
                                            record.resourceZone().m_123342_(),
                                            record.resourceZone().m_123343_() + 0.5D)))
                            .orElse(null);
                    // With no surveyor the distance is infinite. The distance checked against the
                    // approach radius is horizontal only.
                    double surveyorDistanceSq = surveyor == null ? Double.POSITIVE_INFINITY
                            : horizontalDistanceSqr(surveyor.m_20183_(), record.resourceZone());
                    final int RELOCATION_APPROACH_BLOCKS = 96;
                    boolean surveyorSafe = surveyor != null
                            && ForemanSafety.isSafeStandPosition(level, surveyor.m_20183_());
                    // This is the server tick count, separate from the gameTime argument. Each of
                    // the two survey gates compares against its own clock.
                    long gameTime2 = server.m_129921_();
                    long retryAtTick = RELOCATION_RETRY_TICKS.getOrDefault(job.id(), 0L);
                    // A survey runs only when both the saved game-time gate and the in-memory server-tick gate allow it.
                    boolean durableReady = ForemanProcurementPolicy.maySurveyCityResourceRelocation(
                            surveyor != null, surveyorSafe, surveyorDistanceSq,
                            RELOCATION_APPROACH_BLOCKS,
                            gameTime, job.resourceRelocationRetryAt());
                    boolean tickReady = ForemanProcurementPolicy.maySurveyCityResourceRelocation(
                            surveyor != null, surveyorSafe, surveyorDistanceSq,
                            RELOCATION_APPROACH_BLOCKS,
                            gameTime2, retryAtTick);
                    // The survey also advances both gates by 100 before choosing a camp, so a
                    // failed choice still waits 100 ticks on each clock. On success only the tick
                    // entry is removed; the saved delay set here still holds the next survey back.
                    if (durableReady && tickReady) {
                        RELOCATION_RETRY_TICKS.put(job.id(), gameTime2 + 100L);
                        job.delayResourceRelocationUntil(gameTime + 100L);
                        ResourceAssignment replacement = chooseRuntimeResourceRelocation(
                                level, job, record.depot(), record.resourceZone(), cityForemen);
                        if (replacement != null) {
                            BlockPos previous = record.resourceZone();
                            // Procurement for the job is released before the zone moves, so no
                            // gathering stays tied to the old camp. The record keeps its depot and
                            // the job's zone is set to match.
                            ForemanProcurementCoordinator.releaseJob(server, job.id());
                            record.relocate(record.depot(), replacement.center(), gameTime);
                            job.setResourceZone(replacement.center());
                            RELOCATION_RETRY_TICKS.remove(job.id());
                            job.updateSupplyStatus("City survey moved the exhausted work camp from "
                                    + previous.m_123344_() + " to " + replacement.center().m_123344_()
                                    + "; the same crew will walk there and mine real blocks.", gameTime);
                            record.update(SettlementProgressPhase.PROCURING, gameTime,
                                    "Surveyors selected a different loaded, path-proven resource camp after 3 failed source scans.");
                        } else {
                            // A rejected batch counts as another resource failure, and that count
                            // feeds the relocation test on later passes.
                            job.recordResourceFailure();
                            job.updateSupplyStatus("City survey rejected the current replacement-camp batch: "
                                    + RELOCATION_DIAGNOSTICS.getOrDefault(job.id(),
                                    "no legal physical source was reachable")
                                    + ". The following bounded batch is queued.", gameTime);
                            record.update(SettlementProgressPhase.PROCURING, gameTime,
                                    "Surveyors are continuing through distinct loaded resource camps without spawning materials.");
                        }
                        foremen.changed();
                        data.changed();
                        return false;
                    }
                    // When a gate holds, the waiting status is written and both delays are pushed
                    // forward only when the tick gate has elapsed. This limits these messages to
                    // one per 100 server ticks and marks only the foremen data changed.
                    if (gameTime2 >= retryAtTick) {
                        RELOCATION_RETRY_TICKS.put(job.id(), gameTime2 + 100L);
                        job.delayResourceRelocationUntil(gameTime + 100L);
                        job.updateSupplyStatus(surveyor == null
                                ? "City camp relocation is waiting for the assigned living Builder; no terrain is being scored."
                                : "The existing city Builder is physically approaching the loaded survey radius; "
                                        + "waiting is not counted as a failed camp.", gameTime);
                        foremen.changed();
                    }
                    return true;
                }
                ResourceReadiness readiness = sourceReadiness(level, job.remainingMaterials(), record.depot(),
                        record.resourceZone(), cityForemen);
                // Only a job with nothing placed and no processing station is retired when its
                // sources are not ready. A started job keeps procuring whatever the readiness
                // result.
                if (job.cursor() == 0 && job.processingStation().isEmpty() && !readiness.ready()) {
                    ForemanProcurementCoordinator.releaseJob(server, job.id());
                    job.setSupplyMode(ForemanSupplyMode.MANUAL);
                    job.setStatus(ForemanJobStatus.CANCELLED);
                    job.updateSupplyStatus("Retired before placement: " + readiness.message(), gameTime);
                    record.abandonUnstartedJob(job.id(), job.anchor(), gameTime,
                            "The unbuildable palette was retired before placement; surveyors are choosing a design backed by observed local sources.");
                    foremen.changed();
                    data.changed();
                    return false;
                }
                // The job's zone is set from the record on every pass, so a zone changed on the
                // record reaches the job here.
                job.setResourceZone(record.resourceZone());
                job.setSupplyMode(ForemanSupplyMode.AUTONOMOUS);
                record.update(SettlementProgressPhase.PROCURING, gameTime,
                        "Crew is sourcing the real bill: " + job.supplyStatus());
                foremen.changed();
                data.changed();
                return false;
            }
            case PAUSED, REVERTING -> {
                record.update(SettlementProgressPhase.PAUSED, gameTime,
                        "Build " + job.shortId() + " is " + job.status().name().toLowerCase() + ".");
                data.changed();
                return false;
            }
            case BLOCKED -> {
                boolean retryLegacyDirectRouteFailure =
                        ForemanProcurementPolicy.shouldRetryLegacyBuildRoute(true,
                                job.status(), job.cursor(), job.lastError());
                boolean retryLegacyFootingFault =
                        ForemanProcurementPolicy.shouldRetryLegacyBuildFooting(true,
                                job.status(), job.cursor(), job.cityBuildFootingRetried(), job.lastError());
                boolean retryTerrainFault =
                        ForemanProcurementPolicy.shouldBeginCityQuarryEgress(true,
                                job.status(), job.cursor(), job.cityEgressCleared(), job.cityEgressAttempted(),
                                job.cityEgressOccupancyRetried(), job.cityEgressCorridorRetried(),
                                job.cityEgressRecoveryRetried(), job.cityEgressShoreRetried(), job.lastError());
                boolean retryExpandedBudget =
                        ForemanProcurementPolicy.shouldRetryExpandedCityQuarryEgress(true, job.status(),
                                job.cursor(), job.cityEgressCleared(), job.cityEgressBudgetRetried(), job.lastError());
                boolean retrySurfacedRoute =
                        ForemanProcurementPolicy.shouldRetrySurfacedCityQuarryRoute(true, job.status(),
                                job.cursor(), job.cityEgressCleared(), job.cityEgressSurfaceRetried(),
                                job.lastError());
                boolean retryPinnedDescent =
                        ForemanProcurementPolicy.shouldRetryPinnedCityQuarryDescent(true, job.status(),
                                job.cursor(), job.cityEgressCleared(), job.cityEgressSurfaceRetried(),
                                job.cityEgressDescentRetried(), job.lastError());
                boolean retryBoundedFooting =
                        ForemanProcurementPolicy.shouldRetryAlternateCityQuarryFooting(true, job.status(),
                                job.cursor(), job.cityEgressCleared(), job.cityEgressDescentRetried(),
                                job.cityEgressWaypointRetried(), job.lastError());
                boolean retryVegetationAccess =
                        ForemanProcurementPolicy.shouldRetryCityVegetationAccess(true, job.status(),
                                job.cursor(), job.cityVegetationAccessRetried(), job.lastError());
        // A blocked builder counts only if it is loaded in this level as a ForemanEntity and
        // passes m_6084_.
        ForemanEntity blockedBuilder = level.m_8791_(job.foremanId()) instanceof ForemanEntity blockedForeman
                && blockedForeman.m_6084_() ? blockedForeman : null;
        boolean carryingFailedBatch = blockedBuilder != null && job.remainingMaterials().entrySet().stream()
                .anyMatch(need -> MaterialAccess.countInventory(blockedBuilder, need.getKey()) > 0);
        // Returning a carried batch is tested before any retry or retirement. It needs a live
        // builder holding at least one unit of a still-needed material.
        if (blockedBuilder != null && ForemanProcurementPolicy.shouldReturnFailedCarriedBatch(
                true, job.status(), job.cursor(), carryingFailedBatch,
                MaterialAccess.canInteract(level, blockedBuilder, job.supply()),
                job.cityEgressAttempted(), job.lastError())) {
            // The attempt is marked as used; cityEgressAttempted is an input to this policy, to
            // the egress ladder and to the retirement check.
            job.recordCityEgressAttempt();
            ForemanDirector.releaseJob(job.id());
            job.clearWait();
            job.setSupplyMode(ForemanSupplyMode.AUTONOMOUS);
            job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
            job.updateSupplyStatus("The gathered material batch is being physically returned from the quarry to the city depot.",
                    gameTime);
            record.update(SettlementProgressPhase.PROCURING, gameTime,
                    "The Builder is hauling its real gathered batch to the depot before continuing procurement.");
            foremen.changed();
            data.changed();
            return false;
        }
                if (!retryTerrainFault && !retryLegacyFootingFault && !retryLegacyDirectRouteFailure
                        && !retryExpandedBudget && !retrySurfacedRoute && !retryPinnedDescent
                        && !retryBoundedFooting && !retryVegetationAccess) {
                    // With no retry left, a site with nothing placed is cancelled and handed back
                    // to the record; any other blocked job is held for review.
                    if (ForemanProcurementPolicy.shouldRetireUnstartedCitySite(
                            true, job.status(), job.cursor(), job.processingStation().isPresent(), job.cityEgressAttempted(),
                            job.cityEgressOccupancyRetried(), job.cityEgressCorridorRetried(),
                            job.cityEgressRecoveryRetried(), job.cityEgressShoreRetried(), job.lastError())) {
                        ForemanProcurementCoordinator.releaseJob(server, job.id());
                        ForemanDirector.releaseJob(job.id());
                        // Carried cargo is recorded before the job is cancelled, and only for a
                        // loaded owner that passes m_6084_; otherwise null is passed.
                        recordCarriedCityCargo(record, job, level.m_8791_(job.foremanId())
                                instanceof ForemanEntity unstartedOwner && unstartedOwner.m_6084_()
                                ? unstartedOwner : null);
                        job.setSupplyMode(ForemanSupplyMode.MANUAL);
                        job.setStatus(ForemanJobStatus.CANCELLED);
                        job.updateSupplyStatus("Retired before placement after every bounded physical access route failed; carried inventory was preserved.", gameTime);
                        // The owner is stood down whenever it is a loaded ForemanEntity, without
                        // the m_6084_ test used for the cargo record.
                        if (level.m_8791_(job.foremanId()) instanceof ForemanEntity unstartedOwner) {
                            unstartedOwner.setWorking(false);
                            unstartedOwner.m_21573_().m_26573_();
                            unstartedOwner.clearCoordinatorActivity();
                            unstartedOwner.clearProjectStaging();
                        }
                        record.abandonUnstartedJob(job.id(), job.anchor(), gameTime,
                                "The unreachable zero-placement site was retired; surveyors are selecting a different loaded, physically reachable district.");
                        foremen.changed();
                        data.changed();
                        return false;
                    }
                    ForemanDirector.holdBlockedCityWorker(server, job);
                    record.update(SettlementProgressPhase.BLOCKED, gameTime,
                            "Build " + job.shortId() + " needs review: "
                                    + (job.lastError().isBlank() ? job.status().name() : job.lastError()));
                    data.changed();
                    return false;
                }
                // Several retries can apply in one pass; each records its own flag, but the status
                // message names only the first in the order tested below. The legacy direct-route
                // retry sets no flag of its own, so whether it fires again depends only on status,
                // cursor and the last error.
                if (retryLegacyFootingFault) job.recordCityBuildFootingRetry();
                // The egress retries climb a fixed ladder, recording the first stage not yet used:
                // attempt, then occupancy, corridor, recovery, shore. Once the first three retries
                // are recorded, every later terrain retry records the shore stage.
                if (retryTerrainFault) {
                    if (!job.cityEgressAttempted()) job.recordCityEgressAttempt();
                    else if (job.cityEgressOccupancyRetried()) {
                        if (job.cityEgressCorridorRetried()) {
                            if (job.cityEgressRecoveryRetried()) job.recordCityEgressShoreRetry();
                            else job.recordCityEgressRecoveryRetry();
                        } else job.recordCityEgressCorridorRetry();
                    } else job.recordCityEgressOccupancyRetry();
                }
                if (retryExpandedBudget) job.recordCityEgressBudgetRetry();
                if (retrySurfacedRoute) job.recordCityEgressSurfaceRetry();
                if (retryPinnedDescent) job.recordCityEgressDescentRetry();
                if (retryBoundedFooting) job.recordCityEgressWaypointRetry();
                if (retryVegetationAccess) job.recordCityVegetationAccessRetry();
                // The wait is cleared before the job goes back to RUNNING.
                job.clearWait();
                job.setStatus(ForemanJobStatus.RUNNING);
                record.update(SettlementProgressPhase.BUILDING, gameTime,
                        retryLegacyDirectRouteFailure
                                ? "Retrying one legacy direct-path failure with the bounded physical route."
                                : retryLegacyFootingFault
                                ? "Retrying the final build footing with collision-checked physical movement."
                                : retryExpandedBudget
                                ? "Retrying the partially built city's real survival stair under the expanded 48-cut ceiling."
                                : retrySurfacedRoute
                ? "The Builder reached the surface; replanning from its real footing to the city site."
                : retryPinnedDescent
                ? "Retrying the real quarry route with corrected one-block downhill movement."
                : retryBoundedFooting
                ? "Retrying the real quarry route with bounded alternate-footing replanning."
                : retryVegetationAccess
                ? "Walking loaded short legs to a visible build-site vegetation face."
                : "The Builder is opening a bounded real survival stair out of its city quarry.");
                foremen.changed();
                data.changed();
                return false;
            }
            case QUOTED -> {
                ForemanDirector.Validation validation = ForemanDirector.validateStart(server, job);
                // Starting needs a passing preflight and fewer than three other active jobs. A job
                // that fails only the job count falls through to the checks below.
                if (validation.valid() && foremen.activeJobCountExcluding(job.id()) < 3) {
                    // Procurement for the job is released once the job starts running.
                    ForemanProcurementCoordinator.releaseJob(server, job.id());
                    job.setStatus(ForemanJobStatus.RUNNING);
                    job.clearWait();
                    record.update(SettlementProgressPhase.BUILDING, gameTime,
                            "Charter-authorized ordinary shell started after a fresh world and inventory preflight.");
                    foremen.changed();
                    data.changed();
                    return false;
                }
                if (!validation.missing().isEmpty()) {
                    // The job takes the record's zone before the zone is checked, so an
                    // out-of-range zone is still copied onto the job when this path blocks.
                    job.setResourceZone(record.resourceZone());
                    if (!ForemanProcurementPolicy.validZone(job.anchor(), record.resourceZone())) { record.update(SettlementProgressPhase.BLOCKED, gameTime,
                            "The selected resource zone is not 24-256 blocks from this district; relocate it in the GUI."); data.changed(); return false; }
                    job.setSupplyMode(ForemanSupplyMode.AUTONOMOUS);
                    job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
                    record.update(SettlementProgressPhase.PROCURING, gameTime,
                            "Material bill entered real autonomous supply with " + validation.missing().size() + " missing item type(s).");
                    foremen.changed();
                    data.changed();
                    return false;
                }
                record.update(SettlementProgressPhase.BLOCKED, gameTime,
                        "Fresh start preflight failed: " + validation.message());
                data.changed();
                return false;
            }
            case CANCELLED, FAILED, REVERTED -> {
                record.update(SettlementProgressPhase.BLOCKED, gameTime,
                        "Build " + job.shortId() + " needs review: "
                                + (job.lastError().isBlank() ? job.status().name() : job.lastError()));
                data.changed();
                return false;
            }
            // Any other status returns without touching the record.
            default -> {
                return false;
            }
        }
    }

}
