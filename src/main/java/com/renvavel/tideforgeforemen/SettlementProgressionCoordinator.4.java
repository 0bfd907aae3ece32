package com.renvavel.tideforgeforemen;
import com.mojang.logging.LogUtils;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Drives terrain preparation for a settlement's pending plan. Per-city progress lives in TERRAIN,
 * keyed by city id and held in memory only; the record and data carry what must persist.
 */
public final class SettlementProgressionCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, TerrainSession> TERRAIN = new HashMap<>();

    /**
     * One planned position still to clear: the block expected there, the item recorded on harvest,
     * and the tool its harvest may require.
     */
    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {}

    /**
     * Returns true when the worker was given work for this tick; false when the record changed
     * phase, a cut finished, or nothing could proceed.
     */
    private static boolean preparePendingSite(MinecraftServer server, ServerLevel level, CivilizationSavedData data, SettlementProgressRecord record, MajorCityRecord city, long gameTime) {
        BlueprintDefinition blueprint = record.pendingBlueprintId().flatMap(BlueprintManager.INSTANCE::get).orElse(null);
        BlockPos rawAnchor = record.pendingAnchor().orElse(null);
        // A missing blueprint, a missing anchor or a plan not marked autonomousSafe all block the
        // record rather than pause it.
        if (blueprint == null || rawAnchor == null || !blueprint.autonomousSafe()) {
            record.update(SettlementProgressPhase.BLOCKED, gameTime, "The pending structural plan is unavailable.");
            data.changed();
            return false;
        }
        // Picks a worker of the plan's specialty: highest terrainToolScore first, then nearest by
        // the distance value to the anchor's block centre, then by id string so ties resolve the
        // same way every time.
        ForemanEntity worker = availableWorkers(level, record.sponsorId(), city.center()).stream()
                .filter(candidate -> candidate.specialty() == blueprint.specialty())
                .sorted(Comparator.comparingInt(SettlementProgressionCoordinator::terrainToolScore).reversed()
                        .thenComparingDouble(candidate -> candidate.m_20275_(
                                rawAnchor.m_123341_() + 0.5, rawAnchor.m_123342_(), rawAnchor.m_123343_() + 0.5))
                        .thenComparing(candidate -> candidate.m_20148_().toString()))
                .findFirst().orElse(null);
        if (worker == null) {
            record.update(SettlementProgressPhase.PAUSED, gameTime,
                    "The plan's " + blueprint.specialty().displayName + " is not alive and loaded near the city.");
            data.changed();
            return false;
        }
        worker.setWorkMode(ForemanWorkMode.SURVIVAL);
        TerrainSession session = TERRAIN.computeIfAbsent(record.cityId(), ignored -> new TerrainSession());
        session.workerId = worker.m_20148_();
        // Delivery intent comes from either the session flag or the intent stored in the record's
        // note.
        boolean delivering = session.deliveringRecovered || SettlementProgressionPolicy.persistedDeliveryIntent(record.note());
        // During a retry backoff the worker keeps a visible activity but does no work.
        if (gameTime < session.retryAt) {
            worker.beginCoordinatorActivity(delivering ? ForemanCitizenActivity.HAULING : ForemanCitizenActivity.MINING, delivering ? record.depot() : rawAnchor, gameTime + 100);
            return true;
        }
        if (delivering && !record.recoveredMaterials().isEmpty()) {
            return deliverRecovered(level, data, record, worker, session, gameTime);
        }
        BlueprintDefinition siteBlueprint;
        Map<BlockPos, TerrainSource> obstructions;
        // The cached survey is reused only while both blueprint id and anchor still match; any
        // change recomputes it.
        if (session.cachedSiteBlueprint != null
                && blueprint.id().equals(session.cachedBlueprintId)
                && rawAnchor.equals(session.cachedAnchor)
                && session.cachedObstructions != null) {
            siteBlueprint = session.cachedSiteBlueprint;
            obstructions = session.cachedObstructions;
        } else {
            siteBlueprint = autonomousSiteBlueprint(level, blueprint, rawAnchor);
            obstructions = siteBlueprint == null ? null : currentObstructions(level,
                    siteBlueprint.compile(rawAnchor, BlueprintRotation.NORTH), record.depot(), rawAnchor.m_123342_());
            if (siteBlueprint != null && obstructions != null) {
                session.cachedBlueprintId = blueprint.id();
                session.cachedAnchor = rawAnchor.m_7949_();
                session.cachedSiteBlueprint = siteBlueprint;
                // Map.copyOf stores an unmodifiable snapshot, and it throws on a null key or
                // value.
                session.cachedObstructions = Map.copyOf(obstructions);
                obstructions = session.cachedObstructions;
            }
        }
        if (siteBlueprint == null) {
            // Held materials are delivered before the site is given up; resurvey happens only with
            // nothing held.
            if (!record.recoveredMaterials().isEmpty()) {
                return deliverRecovered(level, data, record, worker, session, gameTime);
            }
            releaseTerrain(level, record.cityId());
            record.resurvey(gameTime, "The old district cannot receive a bounded supported foundation; choosing a buildable loaded site instead of quarrying another hill.");
            data.changed();
            return false;
        }
        if (obstructions == null) {
            record.update(SettlementProgressPhase.BLOCKED, gameTime, "The surveyed site gained a machine, structure, liquid, protected block, or unsupported obstruction.");
            data.changed();
            releaseTerrain(level, record.cityId());
            return false;
        }
        // Effectively final copy so the lambdas below can read it.
        Map<BlockPos, TerrainSource> plannedObstructions = obstructions;
        int recoveredTotal = record.recoveredMaterials().values().stream().mapToInt(Integer::intValue).sum();
        // 64 is the recovered-item total passed to the policy as its delivery threshold.
        if (SettlementProgressionPolicy.shouldDeliverRecovered(recoveredTotal, obstructions.isEmpty(), delivering, 64)) {
            return deliverRecovered(level, data, record, worker, session, gameTime);
        }
        if (obstructions.isEmpty()) {
            releaseTerrain(level, record.cityId());
            return createBuildJob(server, level, data, record, siteBlueprint, rawAnchor, worker, gameTime);
        }
        worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING, rawAnchor, gameTime + 100);
        record.update(SettlementProgressPhase.CLEARING, gameTime,
                "Preparing the district with real tools; " + obstructions.size() + " planned position(s) remain occupied.");
        data.changed();
        int radius = Math.min(24, 32);
        ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(record.sponsorId(),
                level.m_46472_(), rawAnchor, radius);
        // Outside the work area: handle shore escape, then waypoint travel, before any cutting.
        if (!SurvivalGatheringPolicy.insideWorkArea(rawAnchor, radius, worker.m_20183_())) {
            worker.clearProjectStaging();
            boolean seriouslySubmerged = !(!worker.m_20072_() && level.m_6425_(worker.m_20183_()).m_76178_()
                    && level.m_6425_(worker.m_20183_().m_7495_()).m_76178_());
            boolean safeAtSurface = ForemanSafety.isSafeStandPosition(level, worker.m_20183_());
            // Shore escape runs only while a shore target is active, or the worker is
            // seriouslySubmerged and not on a safe stand. Once safe, an active target is dropped
            // and navigation stopped.
            if (session.shoreTarget != null || (seriouslySubmerged && !safeAtSurface)) {
                if (safeAtSurface) {
                    boolean hadShoreTarget = session.shoreTarget != null;
                    session.shoreTarget = null;
                    if (hadShoreTarget) {
                        session.shoreTravelTicks = 0;
                        worker.m_21573_().m_26573_();
                    }
                } else {
                    if (session.shoreTarget == null
                            || !ForemanSafety.isSafeStandPosition(level, session.shoreTarget)) {
                        session.shoreTarget = findLoadedShoreline(level, worker);
                    }
                    // Swimming is capped at 600 calls. After that the code falls through to
                    // ordinary entry routing.
                    if (session.shoreTarget != null && ++session.shoreTravelTicks <= 600) {
                        BlockPos shore = session.shoreTarget;
                        worker.m_21573_().m_26573_();
                        worker.swimTowardNearbyFooting(shore, 1.0D);
                        worker.setWorking(true);
                        worker.beginCoordinatorActivity(ForemanCitizenActivity.SURVEYING,
                                shore, gameTime + 100);
                        return true;
                    }
                }
            }
            if (session.entryTarget == null || !ForemanSafety.isSafeStandPosition(level, session.entryTarget)) {
                // Prefers a reachable stand near the anchor and otherwise a progressing waypoint
                // that avoids visitedWaypoints.
                session.entryTarget = ForemanSafety.findReachableSafeStandPosition(level, worker, rawAnchor, 8, 12)
                        .orElseGet(() -> ForemanSafety.findProgressingSafeStandPosition(level, worker, rawAnchor,
                                8, 8, session.visitedWaypoints).orElse(null));
                session.nextRepathAt = 0L;
                session.entryRepathAttempts = 0;
            }
            BlockPos staging = session.entryTarget;
            // Waypoint travel has a budget of 600 calls. travelTicks is reset only when a waypoint
            // is reached or the worker is staged.
            if (staging != null && ++session.travelTicks <= 600) {
                if (worker.m_20275_(staging.m_123341_() + 0.5, staging.m_123342_(),
                        staging.m_123343_() + 0.5) <= 2.25D) {
                    session.visitedWaypoints.add(staging.m_7949_());
                    // Trims visitedWaypoints to 64 by removing whatever the iterator yields first.
                    while (session.visitedWaypoints.size() > 64) {
                        session.visitedWaypoints.remove(session.visitedWaypoints.iterator().next());
                    }
                    session.entryTarget = null;
                    session.travelTicks = 0;
                    session.nextRepathAt = 0L;
                    session.entryRepathAttempts = 0;
                    worker.m_21573_().m_26573_();
                    return true;
                }
                BlockPos here = worker.m_20183_();
                // Counts consecutive calls at the same block; a changed position resets the count.
                if (here.equals(session.lastTravelPosition)) {
                    session.stalledTravelTicks++;
                } else {
                    session.lastTravelPosition = here.m_7949_();
                    session.stalledTravelTicks = 0;
                }
                worker.setWorking(true);
                worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING, staging, gameTime + 100);
                // Re-path when navigation finishes or the worker stalls; after three
                // attempts the waypoint is marked visited and dropped.
                if ((worker.m_21573_().m_26571_() || session.stalledTravelTicks >= 40)
                        && gameTime >= session.nextRepathAt) {
                    worker.m_21573_().m_26573_();
                    if (++session.entryRepathAttempts >= 3) {
                        session.visitedWaypoints.add(staging.m_7949_());
                        while (session.visitedWaypoints.size() > 64) {
                            session.visitedWaypoints.remove(session.visitedWaypoints.iterator().next());
                        }
                        session.entryTarget = null;
                        session.entryRepathAttempts = 0;
                        session.stalledTravelTicks = 0;
                        // After a waypoint is abandoned, re-pathing waits 20 ticks.
                        session.nextRepathAt = gameTime + 20L;
                        return true;
                    }
                    boolean repathed = worker.m_21573_().m_26519_(staging.m_123341_() + 0.5,
                            staging.m_123342_(), staging.m_123343_() + 0.5, 1.0D);
                    if (!repathed) {
                        session.visitedWaypoints.add(staging.m_7949_());
                        session.entryTarget = null;
                        session.entryRepathAttempts = 0;
                    }
                    session.stalledTravelTicks = 0;
                    // At least 40 ticks pass between path requests to the same waypoint.
                    session.nextRepathAt = gameTime + 40L;
                }
                if (gameTime % 100 == 0) {
                    LOGGER.info("City route {}: {} walking {} -> waypoint {} -> district {}; tick={}, attempts={}, navigationDone={}",
                            record.cityId(), worker.m_7755_().getString(), shortPos(worker.m_20183_()),
                            shortPos(staging), shortPos(rawAnchor), session.travelTicks, session.entryRepathAttempts,
                            worker.m_21573_().m_26571_());
                }
                return true;
            }
            // With the travel budget spent or no waypoint found, deliver held materials first,
            // otherwise resurvey.
            if (!record.recoveredMaterials().isEmpty()) {
                session.travelTicks = 0;
                return deliverRecovered(level, data, record, worker, session, gameTime);
            }
            releaseTerrain(level, record.cityId());
            record.resurvey(gameTime, "The terrain worker at " + shortPos(worker.m_20183_())
                    + " could not physically enter district " + shortPos(rawAnchor)
                    + " (straight distance "
                    + Math.round(Math.sqrt(worker.m_20183_().m_123331_(rawAnchor)))
                    + "); selecting another loaded site.");
            data.changed();
            return false;
        }
        // The worker is inside the work area, so every travel and shore field is reset for the
        // next entry.
        worker.stageForProject(rawAnchor, radius);
        session.travelTicks = 0;
        session.entryTarget = null;
        session.shoreTarget = null;
        session.shoreTravelTicks = 0;
        session.visitedWaypoints.clear();
        session.nextRepathAt = 0L;
        session.entryRepathAttempts = 0;
        if (session.approachStandTarget != null) {
            BlockPos standTarget = session.approachStandTarget;
            if (worker.m_20183_().equals(standTarget)) {
                session.approachStandTarget = null;
                session.approachStandTicks = 0;
                worker.m_21573_().m_26573_();
            } else {
                // Approaching a stand target allows 100 calls. A new path is requested only once
                // the current navigation has finished.
                if (ForemanSafety.isSafeStandPosition(level, standTarget)
                        && ++session.approachStandTicks <= 100
                        && (!worker.m_21573_().m_26571_() || worker.m_21573_().m_26519_(
                                standTarget.m_123341_() + 0.5, standTarget.m_123342_(),
                                standTarget.m_123343_() + 0.5, 1.0D))) {
                    worker.setWorking(true);
                    worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING,
                            standTarget, gameTime + 20);
                    return true;
                }
                session.approachStandTarget = null;
                session.approachStandTicks = 0;
                worker.m_21573_().m_26573_();
            }
        }
        if (session.request == null) {
            // Inspect the highest obstructions first, at most eight new candidates per pass.
            Predicate<BlockPos> willStillStandAfterCut = candidate ->
                    !plannedObstructions.containsKey(candidate) && !candidate.equals(session.accessTarget);
            int evaluated = 0;
            for (Map.Entry<BlockPos, TerrainSource> candidateEntry : obstructions.entrySet().stream()
                    .sorted(Map.Entry.<BlockPos, TerrainSource>comparingByKey(
                            Comparator.comparingInt(BlockPos::m_123342_).reversed()
                                    .thenComparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_)))
                    .toList()) {
                // Positions already known to be unreachable are skipped without using any of the
                // eight inspections.
                if (session.unreachableTargets.contains(candidateEntry.getKey())) {
                    continue;
                }
                if (++evaluated > 8) {
                    break;
                }
                TerrainSource source = candidateEntry.getValue();
                ForemanGatheringExecutor.CandidateInspection inspection = ForemanGatheringExecutor.inspectLoadedCandidate(
                        level, worker, area, source.block(), candidateEntry.getKey(), willStillStandAfterCut);
                if (!inspection.valid()) {
                    session.unreachableTargets.add(candidateEntry.getKey());
                    session.lastRejection = inspection.detail();
                    continue;
                }
                // The tool is passed on only when the block state's m_60834_ check is true. The
                // last argument records whether the source defines no tool at all.
                Optional<ResourceLocation> tool = level.m_8055_(candidateEntry.getKey()).m_60834_()
                        ? source.tool() : Optional.empty();
                session.request = new ForemanGatheringExecutor.Request(source.item(), 1, source.block(),
                        candidateEntry.getKey(), tool, source.tool().isEmpty());
                session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
                session.accessTarget = null;
                break;
            }
            // Fallback order: first a surface access cut, then an approach stair cut.
            if (session.request == null) {
                selectSurfaceAccessCut(level, worker, area, obstructions, session);
            }
            if (session.request == null) {
                selectApproachStairCut(level, worker, area, rawAnchor, obstructions, session);
            }
            // A stair step can leave only a stand target to walk to, with no cut queued.
            if (session.request == null && session.approachStandTarget != null) {
                record.update(SettlementProgressPhase.CLEARING, gameTime,
                        "Builder is walking a bounded physical approach toward the surveyed district.");
                data.changed();
                return true;
            }
            if (session.request == null) {
                // Only when every remaining obstruction has been rejected is the site abandoned.
                // Otherwise the record blocks and waits for manual access.
                if (!session.unreachableTargets.isEmpty()
                        && session.unreachableTargets.containsAll(obstructions.keySet())) {
                    if (!record.recoveredMaterials().isEmpty()) {
                        return deliverRecovered(level, data, record, worker, session, gameTime);
                    }
                    releaseTerrain(level, record.cityId());
                    record.resurvey(gameTime, "The surveyed district had no safe work face ("
                            + session.lastRejection + "); selecting a different loaded site.");
                    data.changed();
                    return false;
                }
                record.update(SettlementProgressPhase.BLOCKED, gameTime,
                        "Occupied terrain has no exposed, reachable, permission-safe face. Widen access manually.");
                data.changed();
                return false;
            }
        }
        // Reads session.accessTarget on every test, so it reflects whatever the selection above
        // set.
        Predicate<BlockPos> terrainGuard = candidate -> !plannedObstructions.containsKey(candidate)
                && !candidate.equals(session.accessTarget);
        ForemanGatheringExecutor.StepResult result =
                ForemanGatheringExecutor.step(level, worker, area, session.request, session.progress, terrainGuard);
        worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING, session.request.sourcePosition(), gameTime + 100);
        // Work still in progress keeps its progress and keeps the worker busy.
        if (result.status() == ForemanGatheringExecutor.Status.MOVING
                || result.status() == ForemanGatheringExecutor.Status.MINING) {
            session.progress = result.progress();
            return true;
        }
        worker.m_21573_().m_26573_();
        worker.setWorking(false);
        if (result.status() == ForemanGatheringExecutor.Status.HARVESTED
                || result.status() == ForemanGatheringExecutor.Status.COMPLETE) {
            // Captured before the request is cleared below.
            BlockPos cutPosition = session.request.sourcePosition();
            boolean completedApproachStep = cutPosition.equals(session.approachTarget);
            for (ItemStack drop : result.harvested()) {
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(drop.m_41720_());
                // Unregistered items and empty stacks are not recorded.
                if (itemId != null && drop.m_41613_() > 0) {
                    record.addRecovered(itemId, drop.m_41613_());
                }
            }
            session.request = null;
            session.progress = null;
            session.accessTarget = null;
            session.approachTarget = null;
            if (completedApproachStep) {
                session.approachCuts++;
                // Stand on the newly opened face only if it brings the worker closer to the district.
                session.approachStandTarget = ForemanSafety.findSafeStandPosition(level, cutPosition, 1, 1)
                        .filter(candidate -> candidate.m_123331_(rawAnchor)
                                < worker.m_20183_().m_123331_(rawAnchor))
                        .orElse(null);
                session.approachStandTicks = 0;
            }
            // A finished cut changes the terrain. Retry delay and rejected positions are cleared,
            // and the survey is redone on the next call.
            session.retryAt = 0L;
            session.unreachableTargets.clear();
            session.invalidateSiteCache();
            data.changed();
            return false;
        }
        // A navigation failure marks only that position unreachable. The site is given up after
        // every obstruction fails, and then only if no stair cut can be chosen.
        if (result.status() == ForemanGatheringExecutor.Status.UNSAFE
                && isNavigationFailureDetail(result.detail())) {
            session.unreachableTargets.add(session.request.sourcePosition());
            session.request = null;
            session.progress = null;
            session.accessTarget = null;
            session.invalidateSiteCache();
            if (session.unreachableTargets.containsAll(obstructions.keySet())) {
                if (!record.recoveredMaterials().isEmpty()) {
                    return deliverRecovered(level, data, record, worker, session, gameTime);
                }
                if (selectApproachStairCut(level, worker, area, rawAnchor, obstructions, session)) {
                    session.retryAt = 0L;
                    data.changed();
                    return true;
                }
                releaseTerrain(level, record.cityId());
                record.resurvey(gameTime, "The surveyed district had no reachable work face; selecting a different loaded site.");
                data.changed();
            }
            return false;
        }
        session.request = null;
        session.progress = null;
        session.accessTarget = null;
        session.invalidateSiteCache();
        // NEED_TOOL and PERMISSION_DENIED block; any other stop pauses.
        record.update(result.status() == ForemanGatheringExecutor.Status.NEED_TOOL
                        || result.status() == ForemanGatheringExecutor.Status.PERMISSION_DENIED
                        ? SettlementProgressPhase.BLOCKED : SettlementProgressPhase.PAUSED,
                gameTime, "Terrain preparation stopped safely: " + result.detail());
        // NEED_TOOL waits 2,400 ticks (two minutes at 20 ticks per second); other stops wait 100.
        session.retryAt = gameTime + (result.status() == ForemanGatheringExecutor.Status.NEED_TOOL ? 2_400L : 100L);
        data.changed();
        return false;
    }
}
