package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class SettlementProgressionCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Walks the Builder and its recovered cargo back to the depot, cutting a bounded survival route where needed.
    private static boolean continueDepotEgress(ServerLevel level, CivilizationSavedData data,
            SettlementProgressRecord record, ForemanEntity foreman, TerrainSession session,
            List<BlockPos> footings, long now) {
        // Squared distances are compared, so this is a 48-block horizontal cap with no square
        // root. An empty or null footing list pauses as well.
        if (footings == null || footings.isEmpty()
                || horizontalDistanceSqr(foreman.m_20183_(), record.depot()) > 48.0D * 48.0D) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "Recovered terrain remains with the Builder; a bounded survival egress cannot reach the depot.");
            data.changed(); return false;
        }
        ForemanGatheringExecutor.WorkArea egressArea = new ForemanGatheringExecutor.WorkArea(
                record.sponsorId(), level.m_46472_(), record.depot(), 48);
        // Stabilization runs only while no cut is pending and no route is queued, and only if a
        // footing is already pinned or the Builder's current stand fails the safety check.
        if (session.request == null && session.depotEgressRoute.isEmpty()
                && (session.depotStabilizeTarget != null
                || !ForemanSafety.isSafeStandPosition(level, foreman.m_20183_()))) {
            BlockPos stabilizeFooting = session.depotStabilizeTarget;
            // The pinned footing is dropped and re-chosen if its chunk is not loaded, it stopped
            // being safe, or the Builder can no longer keep approaching it. Block coordinates
            // shifted right by 4 give chunk coordinates, since chunks are 16 blocks wide.
            if (stabilizeFooting == null || !level.m_7726_()
                    .m_5563_(stabilizeFooting.m_123341_() >> 4, stabilizeFooting.m_123343_() >> 4)
                    || !ForemanSafety.isSafeStandPosition(level, stabilizeFooting)
                    || (!foreman.m_20183_().equals(stabilizeFooting)
                    && !SettlementProgressionPolicy.canContinuePinnedFootingApproach(
                    foreman.m_20183_(), stabilizeFooting))) {
                stabilizeFooting = nearestAdjacentDepotFooting(
                        level, foreman, record.depot());
                session.depotStabilizeTarget = stabilizeFooting == null ? null : stabilizeFooting.m_7949_();
                session.depotStandTicks = 0;
            }
            if (stabilizeFooting == null) {
                record.update(SettlementProgressPhase.PAUSED, now,
                        "Recovered cargo remains with the Builder; no adjacent solid footing leaves the quarry ledge.");
                data.changed(); session.retryAt = now + 100L;
                foreman.m_21573_().m_26573_(); foreman.setWorking(false); return false;
            }
            if (!hasReachedFootingCenter(foreman, stabilizeFooting)) {
                session.depotEgressRoute.clear();
                // The pre-increment makes the first centering tick 1, which is what posts the
                // CLEARING message only once. Centering gets about 100 ticks before the
                // cargo-keeping pause.
                if (++session.depotStandTicks > 100
                        || !foreman.walkTowardNearbyFooting(stabilizeFooting, 1.0D)) {
                    record.update(SettlementProgressPhase.PAUSED, now,
                            "The Builder could not physically center itself on the adjacent quarry footing; cargo was retained.");
                    data.changed(); session.retryAt = now + 100L; session.depotStandTicks = 0;
                    session.depotStabilizeTarget = null;
                    foreman.m_21573_().m_26573_(); foreman.setWorking(false); return false;
                }
                foreman.setWorking(true);
                foreman.beginCoordinatorActivity(ForemanCitizenActivity.HAULING,
                        record.depot(), now + 100L);
                if (session.depotStandTicks == 1) {
                    record.update(SettlementProgressPhase.CLEARING, now,
                            "Builder is stepping fully onto adjacent solid quarry footing before hauling the real cargo.");
                    data.changed();
                }
                return true;
            }
            // Once centered on the footing, the egress planner starts from the real position.
            session.depotStabilizeTarget = null; session.depotStandTicks = 0;
            foreman.m_21573_().m_26573_(); foreman.setWorking(false);
        }
        session.depotStabilizeTarget = null;
        BlockPos selectedFooting = footings.stream().min(Comparator
                .comparingDouble(foreman.m_20183_()::m_123331_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_)).orElse(null);
        if (selectedFooting == null) return false;
        // Egress cuts go through the shared gathering step; harvested drops are recorded as recovered.
        if (session.depotEgressTarget != null && session.request != null) {
            BlockPos clearPos = session.depotEgressTarget;
            ForemanGatheringExecutor.StepResult mining = ForemanGatheringExecutor.step(
                    level, foreman, egressArea, session.request, session.progress, cell -> false);
            foreman.beginCoordinatorActivity(ForemanCitizenActivity.MINING,
                    clearPos, now + 100L);
            if (mining.status() == ForemanGatheringExecutor.Status.MOVING
                    || mining.status() == ForemanGatheringExecutor.Status.MINING) {
                session.progress = mining.progress(); return true;
            }
            foreman.m_21573_().m_26573_(); foreman.setWorking(false);
            if (mining.status() == ForemanGatheringExecutor.Status.HARVESTED
                    || mining.status() == ForemanGatheringExecutor.Status.COMPLETE) {
                for (ItemStack item : mining.harvested()) {
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item.m_41720_());
                    // Unregistered items and empty stacks are not recorded as recovered.
                    if (itemId != null && item.m_41613_() > 0) {
                        record.addRecovered(itemId, item.m_41613_());
                    }
                }
                // Every finished cut counts against the 24-cut budget checked below. Only that
                // counter persists; the request and progress are cleared.
                session.depotEgressCuts++;
                session.request = null; session.progress = null;
                session.depotEgressTarget = null; session.depotStandTicks = 0;
                record.update(SettlementProgressPhase.CLEARING, now,
                        "Builder cut one real survival block from a bounded stair back to the depot.");
                data.changed(); return true;
            }
            session.request = null; session.progress = null; session.depotEgressTarget = null;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The Builder kept every recovered item, but the safe depot egress stopped: "
                    + mining.detail());
            data.changed(); return false;
        }
        BlockPos actualFooting = foreman.m_20183_().m_7949_();
        // Route footings are consumed only once the Builder has reached their center.
        while (!session.depotEgressRoute.isEmpty()
                && hasReachedFootingCenter(foreman, session.depotEgressRoute.peekFirst())) {
            session.depotEgressRoute.removeFirst(); session.depotEgressSteps++;
            session.depotStandTicks = 0; foreman.m_21573_().m_26573_();
        }
        // Both budgets are checked before planning, so the planner always receives at least 1
        // remaining cut and 1 remaining step. For example, after 20 cuts and 90 steps it gets 4
        // and 6.
        if (session.depotEgressSteps >= 96) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The bounded survival egress exhausted 96 real walking steps; recovered cargo remains with the Builder.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        if (session.depotEgressCuts >= 24) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The 48-block survival egress limit was reached; recovered cargo remains with the Builder.");
            data.changed(); return false;
        }
        if (session.depotEgressRoute.isEmpty()) {
            Optional<CityQuarryEgressPlanner.Route> routePlan =
                    CityQuarryEgressPlanner.planToFootings(level, foreman, egressArea, footings,
                            cell -> false,
                            24 - session.depotEgressCuts,
                            96 - session.depotEgressSteps);
            CityQuarryEgressPlanner.Route route = routePlan.orElse(null);
            if (route == null || route.footings().isEmpty()) {
                record.update(SettlementProgressPhase.PAUSED, now,
                        "Recovered terrain remains with the Builder; no complete loaded permission-safe route reaches the depot.");
                data.changed(); session.retryAt = now + 100L;
                foreman.m_21573_().m_26573_(); foreman.setWorking(false); return false;
            }
            session.depotEgressRoute.addAll(route.footings());
            session.depotStandTicks = 0;
            record.update(SettlementProgressPhase.CLEARING, now,
                    "Builder planned a complete " + route.footings().size()
                    + "-step survival route to the depot requiring at most "
                    + route.requiredClears() + " real cut(s).");
            data.changed();
        }
        BlockPos next = session.depotEgressRoute.peekFirst();
        if (next == null) return true;
        // A transition without an obstruction can still lack takeoff headroom; that case replans
        // instead of cutting.
        Optional<CityQuarryEgressPlanner.Obstruction> transitionObstruction =
                CityQuarryEgressPlanner.firstTransitionObstruction(
                        level, foreman, actualFooting, next,
                        cell -> false);
        // No obstruction but an impassable transition means the takeoff lacks headroom, which
        // cutting cannot solve. The route is cleared so a later call replans.
        if (transitionObstruction.isEmpty()
                && !CityQuarryEgressPlanner.transitionPassable(level, actualFooting, next)) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The uphill depot step lost safe takeoff headroom; the Builder will replan without teleporting.");
            data.changed(); session.retryAt = now + 100L;
            foreman.m_21573_().m_26573_(); foreman.setWorking(false); return false;
        }
        // Once the transition is clear, the destination footing itself is checked for an
        // obstruction.
        if (transitionObstruction.isEmpty()) {
            transitionObstruction = CityQuarryEgressPlanner.firstObstruction(
                    level, foreman, next, cell -> false);
        }
        if (transitionObstruction.isPresent()) {
            CityQuarryEgressPlanner.Obstruction obstruction = transitionObstruction.orElseThrow();
            session.depotEgressTarget = obstruction.position().m_7949_();
            // A request for exactly one block. The cut is then carried out by the pending-cut
            // branch on later calls.
            session.request = new ForemanGatheringExecutor.Request(obstruction.dropItemId(), 1,
                    obstruction.blockId(), obstruction.position(),
                    obstruction.toolRuleId(), true);
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            record.update(SettlementProgressPhase.CLEARING, now,
                    "Builder is cutting one visible block from the planned survival route to the depot.");
            data.changed(); return true;
        }
        if (!ForemanSafety.isSafeStandPosition(level, next)) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The planned depot route changed; the Builder will replan from its real position.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        // Each route step gets about 100 ticks. The counter resets whenever a footing is consumed
        // or a route is planned.
        if (++session.depotStandTicks > 100) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            foreman.m_21573_().m_26573_();
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The Builder could not traverse the planned depot step; it will replan without teleporting.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        // Same, adjacent or pinned-approach steps are walked directly. Anything else uses
        // navigation, and a new path is issued only when navigation reports done (logged as
        // navigationDone) so a running path is not restarted every tick.
        boolean directMove = actualFooting.equals(next)
                || SettlementProgressionPolicy.isAdjacentPhysicalStep(actualFooting, next)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(actualFooting, next);
        // Logs only at ticks 1 and 80 to limit output; 80 falls before the 100-tick give-up.
        if (session.depotStandTicks == 1 || session.depotStandTicks == 80) {
            double nextCenterX = next.m_123341_() + 0.5D, nextCenterZ = next.m_123343_() + 0.5D;
            LOGGER.debug("Foreman depot egress {}: worker={} pos=({},{},{}) block={} next={} delta=({},{},{}) centerDistance={} onGround={} reached={} nearby={} navigationDone={} routeRemaining={}",
                    session.depotStandTicks, foreman.m_20148_(), foreman.m_20185_(), foreman.m_20186_(),
                    foreman.m_20189_(), actualFooting, next,
                    next.m_123341_() - actualFooting.m_123341_(), next.m_123342_() - actualFooting.m_123342_(),
                    next.m_123343_() - actualFooting.m_123343_(),
                    Math.sqrt((foreman.m_20185_() - nextCenterX) * (foreman.m_20185_() - nextCenterX)
                            + (foreman.m_20189_() - nextCenterZ) * (foreman.m_20189_() - nextCenterZ)),
                    foreman.m_20096_(), hasReachedFootingCenter(foreman, next), directMove,
                    foreman.m_21573_().m_26571_(), session.depotEgressRoute.size());
        }
        if (directMove) {
            foreman.m_21573_().m_26573_();
            foreman.walkTowardNearbyFooting(next, 1.0D);
        } else if (foreman.m_21573_().m_26571_()) {
            foreman.m_21573_().m_26519_(next.m_123341_() + 0.5D, next.m_123342_(), next.m_123343_() + 0.5D, 1.0D);
        }
        foreman.setWorking(true);
        foreman.beginCoordinatorActivity(ForemanCitizenActivity.HAULING,
                record.depot(), now + 100L);
        return true;
    }

    // Arrival is measured at the footing's horizontal center.
    private static boolean hasReachedFootingCenter(ForemanEntity foreman, BlockPos footing) {
        // A missing foreman or footing never counts as arrival.
        if (foreman == null || footing == null) return false;
        double centerX = footing.m_123341_() + 0.5D;
        double centerZ = footing.m_123343_() + 0.5D;
        double dx = foreman.m_20185_() - centerX, dz = foreman.m_20189_() - centerZ;
        // Passes the squared horizontal distance from the footing center. For example, an offset
        // of 0.3 and 0.4 gives 0.25.
        return SettlementProgressionPolicy.hasReachedFootingCenter(foreman.m_20183_(), footing,
                foreman.m_20096_(), dx * dx + dz * dz);
    }

    // Picks the loaded, stand-safe footing next to the Builder that lies closest to the anchor.
    private static BlockPos nearestAdjacentDepotFooting(
            ServerLevel level, ForemanEntity foreman, BlockPos anchor) {
        if (level == null || foreman == null || anchor == null) return null;
        BlockPos origin = foreman.m_20183_();
        java.util.ArrayList<BlockPos> candidates = new java.util.ArrayList<>();
        // Checks the 26 neighbours of the Builder's block, skipping the block itself.
        for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && y == 0 && z == 0) continue;
            BlockPos candidate = origin.m_7918_(x, y, z);
            if (!level.m_7726_().m_5563_(candidate.m_123341_() >> 4, candidate.m_123343_() >> 4)
                    || !SettlementProgressionPolicy.isAdjacentPhysicalStep(origin, candidate)
                    || !ForemanSafety.isSafeStandPosition(level, candidate)) continue;
            candidates.add(candidate.m_7949_());
        }
        // Closest to the anchor wins, then closest to the Builder, then lowest y, x and z, so ties
        // resolve the same way every time.
        return candidates.stream().min(Comparator.comparingDouble(anchor::m_123331_)
                .thenComparingDouble(origin::m_123331_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_)).orElse(null);
    }

    /**
     * Every path returns false, including after a job is linked. The outcome is carried by the
     * record phase and the stored job.
     */
    private static boolean createBuildJob(MinecraftServer server, ServerLevel level,
            CivilizationSavedData data, SettlementProgressRecord record,
            BlueprintDefinition blueprint, BlockPos origin, ForemanEntity foreman, long now) {
        if (!SettlementPlanningCoordinator.safeTargetVolume(
                level, blueprint, origin, BlueprintRotation.NORTH)) {
            record.update(SettlementProgressPhase.BLOCKED, now,
                    "Terrain changed after preparation; the crew refused to overwrite it.");
            data.changed();
            return false;
        }
        BuildJob job = new BuildJob(UUID.randomUUID(), record.sponsorId(), foreman.m_20148_(),
                ForemanWorkMode.SURVIVAL, blueprint, level.m_46472_(), origin,
                record.depot(), BlueprintRotation.NORTH);
        foreman.beginCoordinatorActivity(ForemanCitizenActivity.BUILDING,
                origin, now + 100L);
        job.setResourceZone(record.resourceZone());
        ForemanDirector.Validation validation = ForemanDirector.validateQuote(server, job);
        // An invalid quote with nothing missing is a hard failure. An invalid quote that lists
        // missing items goes to procurement instead.
        if (!validation.valid() && validation.missing().isEmpty()) {
            record.update(SettlementProgressPhase.BLOCKED, now,
                    "Build quote failed: " + validation.message());
            data.changed();
            return false;
        }
        if (validation.missing().isEmpty()) {
            job.setStatus(ForemanJobStatus.QUOTED);
            record.linkJob(job.id(), now, SettlementProgressPhase.SURVEYING,
                    "Physical shell quote is complete and awaiting the automatic fresh start preflight.");
        } else {
            // Procurement only starts when the resource zone passes validZone for this origin.
            // Otherwise the record is BLOCKED and no job is stored.
            if (!ForemanProcurementPolicy.validZone(origin, record.resourceZone())) {
                record.update(SettlementProgressPhase.BLOCKED, now,
                        "Resource zone must be 24-256 blocks from the new district before procurement can begin.");
                data.changed(); return false;
            }
            job.setStatus(ForemanJobStatus.WAITING_MATERIALS);
            job.setSupplyMode(ForemanSupplyMode.AUTONOMOUS);
            record.linkJob(job.id(), now, SettlementProgressPhase.PROCURING,
                    "Real material plan started with " + validation.missing().size() + " missing item type(s).");
        }
        // The job is stored only after the record has been linked to its id.
        ForemenSavedData.get(server).addJob(job);
        data.changed();
        return false;
    }

    private static List<BlockPos> surveyOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        // Ten square rings with radius 12 to 48 in steps of 4, sampled every 4 blocks. The top and
        // bottom rows include the corners and the side columns skip them, so no offset repeats.
        // Each ring yields 2×radius points: 24 at radius 12 and 600 in all.
        for (int radius = 12; radius <= 48; radius += 4) {
            for (int x = -radius; x <= radius; x += 4) {
                offsets.add(new BlockPos(x, 0, -radius));
                offsets.add(new BlockPos(x, 0, radius));
            }
            for (int z = -radius + 4; z <= radius - 4; z += 4) {
                offsets.add(new BlockPos(-radius, 0, z));
                offsets.add(new BlockPos(radius, 0, z));
            }
        }
        // An unmodifiable copy.
        return List.copyOf(offsets);
    }

    // Moves the survey cursor back by one candidate, wrapping to the previous site's last candidate.
    private static void rewindSurveyCursor(SurveySession survey, int candidateCount) {
        if (survey == null) return;
        // The count is clamped to at least 1, so wrapping never yields a negative candidate
        // offset.
        int candidates = Math.max(1, candidateCount);
        if (survey.candidateOffset == 0) {
            // Site offset stops at 0, so rewinding from the very start lands on the last candidate
            // of site 0.
            survey.siteOffset = Math.max(0, survey.siteOffset - 1);
            survey.candidateOffset = candidates - 1;
        } else {
            survey.candidateOffset--;
        }
    }

    private static boolean recordRetiredCityCargo(ServerLevel level, SettlementProgressRecord record,
            ForemenSavedData foremen, long now) {
        // Only looks for retired cargo while the record holds no recovered materials.
        if (level == null || record == null || foremen == null || !record.recoveredMaterials().isEmpty()) {
            return false;
        }
        // A retired city job can still hold real cargo in its Foreman's inventory; it is
        // returned before the next survey.
        for (BuildJob job : foremen.allJobs().stream()
                .sorted(Comparator.comparing(found -> found.id().toString())).toList()) {
            if (!job.ownerId().equals(record.sponsorId())
                    || !job.dimension().m_135782_().equals(record.dimension())
                    || !job.supply().equals(record.depot())
                    || !ForemanProcurementPolicy.isRetiredUnplacedCityCargo(job.status(),
                    job.cursor(), record.rejectedAnchors().contains(job.anchor()), job.supplyStatus())) {
                continue;
            }
            // Owner is null when the entity is absent, is not a ForemanEntity, or fails the
            // liveness check.
            ForemanEntity owner = level.m_8791_(job.foremanId()) instanceof ForemanEntity entity
                    && entity.m_6084_() ? entity : null;
            int returned = recordCarriedCityCargo(record, job, owner);
            if (returned > 0) {
                record.update(SettlementProgressPhase.CLEARING, now,
                        "A retired district's " + returned + " real carried block(s) are being returned before the next survey.");
                // Stops at the first job that returned cargo, and marks the foremen data changed
                // rather than the civilization data.
                foremen.changed(); return true;
            }
        }
        return false;
    }
}
