package com.renvavel.tideforgeforemen;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class SettlementProgressionCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ResourceLocation, TerrainSource> TERRAIN_SOURCES = terrainSources();

    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {
    }

    private record TerrainAccess(BlockPos position, TerrainSource source, int depth) {
    }

    private static boolean selectSurfaceAccessCut(
            ServerLevel level,
            ForemanEntity worker,
            ForemanGatheringExecutor.WorkArea area,
            Map<BlockPos, TerrainSource> sources,
            TerrainSession session
    ) {
        Set<BlockPos> seen = new LinkedHashSet<>();
        List<TerrainAccess> candidates = new ArrayList<>();
        for (BlockPos source : sources.keySet()) {
            if (!loaded(level, source)) {
                continue;
            }
            // The MOTION_BLOCKING_NO_LEAVES heightmap value less one is the top blocking block of
            // this column, so leaves above it are ignored.
            int air = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, source.m_123341_(), source.m_123343_()) - 1;
            // Worked example: a source at y=60 under a column whose top is y=64 gives depth 4 and
            // is opened from y=64; a source at y=57 gives depth 7 and is skipped.
            int depth = air - source.m_123342_();
            // Only sources buried at most six blocks below the surface are opened from above.
            if (depth <= 0 || depth > 6) {
                continue;
            }
            BlockPos target = new BlockPos(source.m_123341_(), air, source.m_123343_());
            // Several buried sources in one column share the same top target, so only the first of
            // them adds a candidate.
            if (!seen.add(target)) {
                continue;
            }
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(level.m_8055_(target).m_60734_());
            TerrainSource replacement = TERRAIN_SOURCES.get(key);
            // The top block must itself be a known terrain source, because it is gathered as the
            // request's block and item.
            if (replacement != null) {
                candidates.add(new TerrainAccess(target, replacement, depth));
            }
        }
        // Shallowest cuts first, then the one nearest the worker; x and z break exact ties so the
        // order does not depend on map iteration.
        candidates.sort(Comparator
                .comparingInt(TerrainAccess::depth)
                .thenComparingDouble(access -> worker.m_20275_(
                        access.position().m_123341_() + 0.5D,
                        access.position().m_123342_(),
                        access.position().m_123343_() + 0.5D))
                .thenComparingInt(access -> access.position().m_123341_())
                .thenComparingInt(access -> access.position().m_123343_()));
        for (TerrainAccess candidate : candidates) {
            // Targets already marked unreachable are never retried in this selection.
            if (session.unreachableTargets.contains(candidate.position())) {
                continue;
            }
            // Every position except this target and the known buried sources is passed as an
            // allowed obstruction to the inspection.
            Predicate<BlockPos> allowedObstruction = position ->
                    !sources.containsKey(position) && !position.equals(candidate.position());
            ForemanGatheringExecutor.CandidateInspection inspection =
                    ForemanGatheringExecutor.inspectLoadedCandidate(
                            level,
                            worker,
                            area,
                            candidate.source().block(),
                            candidate.position(),
                            allowedObstruction
                    );
            if (!inspection.valid()) {
                // Only the last rejection reason is kept; if no candidate passes, it explains the
                // final failure.
                session.lastRejection = inspection.detail();
                continue;
            }
            // The tool comes from the state check at the target, but the last Request argument
            // depends only on whether the source defines a tool at all.
            Optional<ResourceLocation> tool = level.m_8055_(candidate.position()).m_60834_()
                    ? candidate.source().tool()
                    : Optional.empty();
            session.accessTarget = candidate.position().m_7949_();
            session.request = new ForemanGatheringExecutor.Request(
                    candidate.source().item(),
                    1,
                    candidate.source().block(),
                    candidate.position(),
                    tool,
                    candidate.source().tool().isEmpty()
            );
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            // Returning true after filling accessTarget, request and progress hands the cut to the
            // gathering step.
            session.lastRejection = "opening a " + candidate.depth() + "-block surface access cut";
            return true;
        }
        return false;
    }

    private static boolean selectApproachStairCut(
            ServerLevel level,
            ForemanEntity worker,
            ForemanGatheringExecutor.WorkArea area,
            BlockPos destination,
            Map<BlockPos, TerrainSource> sources,
            TerrainSession session
    ) {
        // At most 48 stair cuts per session, and none are planned unless the worker already stands
        // on a safe position.
        if (session.approachCuts >= 48
                || !ForemanSafety.isSafeStandPosition(level, worker.m_20183_())) {
            return false;
        }
        BlockPos standing = worker.m_20183_();
        // Plain walking steps are tried first, up to 96 of them; after that, only cuts are
        // considered.
        if (session.approachAdvanceSteps < 96) {
            // Prefer stepping up when the destination is higher, otherwise level or down.
            int[] preferredOffsets = destination.m_123342_() > standing.m_123342_()
                    ? new int[]{1, 0, -1}
                    : new int[]{0, -1, 1};
            for (BlockPos column : SettlementProgressionPolicy.approachAdvanceColumns(standing, destination)) {
                // In each column the first loaded, in-area, safe offset in preferred order wins,
                // and columns are tried in the order the policy returns them.
                for (int offset : preferredOffsets) {
                    BlockPos stand = column.m_7918_(0, offset, 0);
                    if (loaded(level, stand)
                            && SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), stand)
                            && ForemanSafety.isSafeStandPosition(level, stand)) {
                        session.approachStandTarget = stand.m_7949_();
                        session.approachStandTicks = 0;
                        session.approachAdvanceSteps++;
                        session.lastRejection = "walking a real one-block terrain step toward the district";
                        // Navigation is stopped so the worker heads for approachStandTarget rather
                        // than an older path.
                        worker.m_21573_().m_26573_();
                        return true;
                    }
                }
            }
        }
        // Each column adds two positions to cut, tried together across all columns.
        List<BlockPos> exposed = new ArrayList<>();
        for (BlockPos column : SettlementProgressionPolicy.approachAdvanceColumns(standing, destination)) {
            exposed.add(column.m_6630_(2));
            exposed.add(column.m_7494_());
        }
        // Positions horizontally nearest the destination come first, the higher of a pair before
        // the lower, with x and z breaking ties.
        exposed.sort(Comparator
                .comparingDouble((BlockPos position) -> horizontalDistanceSqr(position, destination))
                .thenComparing(Comparator.comparingInt(Vec3i::m_123342_).reversed())
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        for (BlockPos region : exposed) {
            if (!loaded(level, region)
                    || session.unreachableTargets.contains(region)
                    || !SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), region)) {
                continue;
            }
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(region).m_60734_());
            TerrainSource source = TERRAIN_SOURCES.get(blockId);
            if (source == null) {
                continue;
            }
            Predicate<BlockPos> allowedObstruction = position ->
                    !position.equals(region) && !sources.containsKey(position);
            ForemanGatheringExecutor.CandidateInspection inspection =
                    ForemanGatheringExecutor.inspectReachableLoadedCandidateForSurvey(
                            level,
                            worker,
                            area,
                            source.block(),
                            region,
                            allowedObstruction,
                            8
                    );
            if (!inspection.valid()) {
                session.lastRejection = inspection.detail();
                continue;
            }
            Optional<ResourceLocation> tool = level.m_8055_(region).m_60834_()
                    ? source.tool()
                    : Optional.empty();
            session.accessTarget = region.m_7949_();
            session.approachTarget = region.m_7949_();
            session.request = new ForemanGatheringExecutor.Request(
                    source.item(),
                    1,
                    source.block(),
                    region,
                    tool,
                    true
            );
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            session.lastRejection = "cutting a bounded physical stair toward the district";
            return true;
        }
        return false;
    }

    private static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        // Differences are taken in long so far-apart coordinates cannot overflow int.
        long dx = first.m_123341_() - (long) second.m_123341_();
        long dz = first.m_123343_() - (long) second.m_123343_();
        // Squares are formed in double because a difference near 4,000,000,000 squares to about
        // 1.6e19, past the long range.
        return dx * (double) dx + dz * (double) dz;
    }

    private static boolean deliverRecovered(
            ServerLevel level,
            CivilizationSavedData data,
            SettlementProgressRecord record,
            ForemanEntity worker,
            TerrainSession session,
            long gameTime
    ) {
        // The CLEARING status and save happen only on the first call of a delivery, not every
        // tick.
        boolean first = !session.deliveringRecovered;
        session.deliveringRecovered = true;
        if (first) {
            record.update(
                    SettlementProgressPhase.CLEARING,
                    gameTime,
                    "Builder is physically hauling recovered terrain to the real depot."
            );
            data.changed();
        }
        if (!MaterialAccess.canInteract(level, worker, record.depot())) {
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.HAULING,
                    record.depot(),
                    gameTime + 100L
            );
            worker.clearProjectStaging();
            boolean drownedAfterLiquidExcavation = worker.m_20072_()
                    || !level.m_6425_(worker.m_20183_()).m_76178_()
                    || !level.m_6425_(worker.m_20183_().m_7495_()).m_76178_();
            boolean onSafeBlock = ForemanSafety.isSafeStandPosition(level, worker.m_20183_());
            // Shore handling runs while a shoreline is being chased, or when the worker is in or
            // over liquid and not on a safe block.
            if (session.shoreTarget != null || drownedAfterLiquidExcavation && !onSafeBlock) {
                if (onSafeBlock) {
                    // Once on a safe block, shore and depot route state is dropped so the depot
                    // route is rebuilt from solid ground.
                    session.shoreTarget = null;
                    session.shoreTravelTicks = 0;
                    session.travelTicks = 0;
                    session.depotRoute.clear();
                    worker.m_21573_().m_26573_();
                } else {
                    if (session.shoreTarget == null
                            || !ForemanSafety.isSafeStandPosition(level, session.shoreTarget)) {
                        session.shoreTarget = findLoadedShoreline(level, worker);
                        session.shoreTravelTicks = 0;
                    }
                    BlockPos shoreline = session.shoreTarget;
                    if (shoreline != null
                            && ++session.shoreTravelTicks <= 1800
                            && worker.swimTowardNearbyFooting(shoreline, 1.0D)) {
                        worker.setWorking(true);
                        worker.beginCoordinatorActivity(
                                ForemanCitizenActivity.HAULING,
                                shoreline,
                                gameTime + 100L
                        );
                        // Logging only on ticks divisible by 100 keeps this once per five seconds.
                        if (gameTime % 100L == 0L) {
                            LOGGER.info(
                                    "City shore return {}: {} swimming {} -> shore {} -> depot {}",
                                    record.cityId(),
                                    worker.m_7755_().getString(),
                                    shortPos(worker.m_20183_()),
                                    shortPos(shoreline),
                                    shortPos(record.depot())
                            );
                        }
                        return true;
                    }
                    record.update(
                            SettlementProgressPhase.PAUSED,
                            gameTime,
                            "Recovered terrain remains with the Builder; no loaded physical shoreline is reachable."
                    );
                    data.changed();
                    session.shoreTarget = null;
                    session.shoreTravelTicks = 0;
                    session.retryAt = gameTime + 100L;
                    worker.m_21573_().m_26573_();
                    worker.setWorking(false);
                    return false;
                }
            }
            List<BlockPos> footings = MaterialAccess.interactionFootings(level, worker, record.depot(), 4, 6, 32);
            // travelTicks grows on every call that reaches here, so a trip longer than 1800 calls
            // pauses with the items still carried.
            if (footings.isEmpty() || ++session.travelTicks > 1800) {
                record.update(
                        SettlementProgressPhase.PAUSED,
                        gameTime,
                        "Recovered terrain remains in the Foreman's real inventory; the depot is unreachable."
                );
                data.changed();
                session.entryTarget = null;
                session.depotRoute.clear();
                session.travelTicks = 0;
                session.retryAt = gameTime + 100L;
                return false;
            }
            if (session.depotEgressing) {
                return continueDepotEgress(
                        level,
                        data,
                        record,
                        worker,
                        session,
                        footings,
                        gameTime
                );
            }
            if (session.depotRoute.isEmpty()) {
                // A direct path to one of the first eight footings is preferred as a one-step
                // route before the wider surface route search.
                for (int index = 0; index < Math.min(8, footings.size()); index++) {
                    BlockPos footing = footings.get(index);
                    Path direct = worker.m_21573_().m_7864_(footing, 0);
                    if (direct != null && direct.m_77403_()) {
                        session.depotRoute.add(footing.m_7949_());
                        break;
                    }
                }
                if (session.depotRoute.isEmpty()) {
                    ForemanSafety.findLoadedSurfaceRoute(
                            level,
                            worker,
                            footings,
                            64,
                            8_192
                    )
                            .ifPresent(session.depotRoute::addAll);
                }
                // A new route starts with no repath delay and no counted repath attempts.
                session.nextRepathAt = 0L;
                session.entryRepathAttempts = 0;
            }
            boolean reachedWaypoint = false;
            // Waypoints within 1.5 blocks (2.25 squared) are dropped, but the last one stays as
            // the final destination.
            while (session.depotRoute.size() > 1
                    && worker.m_20275_(
                    session.depotRoute.peekFirst().m_123341_() + 0.5D,
                    session.depotRoute.peekFirst().m_123342_(),
                    session.depotRoute.peekFirst().m_123343_() + 0.5D
            ) <= 2.25D) {
                session.depotRoute.removeFirst();
                reachedWaypoint = true;
            }
            if (reachedWaypoint) {
                session.entryRepathAttempts = 0;
                session.stalledTravelTicks = 0;
                session.nextRepathAt = 0L;
            }
            BlockPos waypoint = session.depotRoute.peekFirst();
            // An empty route means neither search found a way, so the worker switches to depot
            // egress.
            if (waypoint == null) {
                session.depotEgressing = true;
                session.travelTicks = 0;
                return continueDepotEgress(
                        level,
                        data,
                        record,
                        worker,
                        session,
                        footings,
                        gameTime
                );
            }
            session.entryTarget = waypoint;
            BlockPos current = worker.m_20183_();
            // Stalling counts consecutive calls spent in the same block position.
            if (current.equals(session.lastTravelPosition)) {
                session.stalledTravelTicks++;
            } else {
                session.lastTravelPosition = current.m_7949_();
                session.stalledTravelTicks = 0;
            }
            // A repath happens when navigation reports the check below or after 40 stalled calls,
            // and at most once every 40 ticks.
            if ((worker.m_21573_().m_26571_()
                    || session.stalledTravelTicks >= 40)
                    && gameTime >= session.nextRepathAt) {
                worker.m_21573_().m_26573_();
                // Three repaths without reaching a waypoint abandon the route and fall back to
                // egress with a fresh egress state.
                if (++session.entryRepathAttempts >= 3) {
                    session.depotRoute.clear();
                    session.entryTarget = null;
                    session.entryRepathAttempts = 0;
                    session.stalledTravelTicks = 0;
                    session.nextRepathAt = 0L;
                    session.depotEgressing = true;
                    session.depotEgressRoute.clear();
                    session.depotEgressSteps = 0;
                    return continueDepotEgress(
                            level,
                            data,
                            record,
                            worker,
                            session,
                            footings,
                            gameTime
                    );
                }
                boolean refreshed = worker.m_21573_().m_26519_(
                        waypoint.m_123341_() + 0.5D,
                        waypoint.m_123342_(),
                        waypoint.m_123343_() + 0.5D,
                        1.0D
                );
                // A failed repath clears the route so the next call rebuilds it.
                if (!refreshed) {
                    session.depotRoute.clear();
                    session.entryTarget = null;
                    session.entryRepathAttempts = 0;
                    session.retryAt = gameTime + 100L;
                } else {
                    session.nextRepathAt = gameTime + 40L;
                }
            }
            worker.setWorking(true);
            if (gameTime % 100L == 0L) {
                record.update(
                        SettlementProgressPhase.CLEARING,
                        gameTime,
                        "Builder is physically hauling recovered terrain to the real depot; "
                                + session.depotRoute.size() + " walking step(s) remain."
                );
                data.changed();
                LOGGER.info(
                        "City depot route {}: {} walking {} -> waypoint {} -> depot {}",
                        record.cityId(),
                        worker.m_7755_().getString(),
                        shortPos(worker.m_20183_()),
                        shortPos(waypoint),
                        shortPos(record.depot())
                );
            }
            return true;
        }
        worker.stageForProject(record.depot(), 12);
        worker.beginCoordinatorActivity(
                ForemanCitizenActivity.HAULING,
                record.depot(),
                gameTime + 100L
        );
        // Within interaction range all travel, shore and egress state is reset so a later trip
        // starts clean.
        session.entryTarget = null;
        session.depotRoute.clear();
        session.visitedWaypoints.clear();
        session.nextRepathAt = 0L;
        session.entryRepathAttempts = 0;
        session.stalledTravelTicks = 0;
        session.travelTicks = 0;
        session.shoreTarget = null;
        session.shoreTravelTicks = 0;
        session.depotEgressing = false;
        session.depotEgressTarget = null;
        session.depotStabilizeTarget = null;
        session.depotStandTicks = 0;
        session.depotEgressCuts = 0;
        session.depotEgressSteps = 0;
        session.depotEgressRoute.clear();
        // Recovered materials are delivered one id per call, in sorted key order, so the order is
        // the same every time.
        Map.Entry<ResourceLocation, Integer> pending = record.recoveredMaterials()
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).findFirst().orElse(null);
        // Nothing recorded means nothing left to deliver, which counts as success.
        if (pending == null) {
            return true;
        }
        int carried = MaterialAccess.countInventory(worker, pending.getKey());
        // The record is not settled against items the worker no longer holds; the settlement is
        // marked BLOCKED instead.
        if (carried <= 0) {
            record.update(
                    SettlementProgressPhase.BLOCKED,
                    gameTime,
                    "A recorded terrain delivery is no longer in the worker inventory; no replacement was fabricated."
            );
            data.changed();
            return false;
        }
        // Worked example: carrying 10 with 6 recorded moves 6; carrying 4 with 6 recorded moves 4
        // and leaves 2 recorded.
        int transfer = Math.min(carried, pending.getValue());
        int deposited = MaterialAccess.depositItem(
                level,
                record.depot(),
                worker,
                pending.getKey(),
                transfer
        );
        if (deposited <= 0) {
            record.update(
                    SettlementProgressPhase.PAUSED,
                    gameTime,
                    "The real depot is full; recovered terrain remains with the worker."
            );
            data.changed();
            return false;
        }
        // Only what the depot accepted is removed, so a partial deposit leaves the rest recorded
        // for the next call.
        record.removeRecovered(pending.getKey(), deposited);
        if (record.recoveredMaterials().isEmpty()) {
            // Unreachable targets and the retry delay are reset only after every recovered
            // material has been delivered.
            session.unreachableTargets.clear();
            session.retryAt = 0L;
            session.deliveringRecovered = false;
        }
        record.update(
                SettlementProgressPhase.CLEARING,
                gameTime,
                "Physically delivered " + deposited + "x " + pending.getKey() + " recovered from the site."
        );
        data.changed();
        return true;
    }

}
