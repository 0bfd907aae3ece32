package com.renvavel.tideforgeforemen;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class SettlementProgressionCoordinator {
    private static final Map<UUID, TerrainSession> TERRAIN = new HashMap<>();

    private static List<ForemanEntity> availableWorkers(ServerLevel level, UUID ownerId, BlockPos depot) {
        ForemenSavedData data = ForemenSavedData.get(level.m_7654_());
        Set<UUID> busy = new LinkedHashSet<>();
        // A busy job reserves its foreman plus the builder, engineer and defence foremen of its
        // spawn-shield project, so none of them is offered as available.
        for (BuildJob job : data.allJobs()) if (job.workerBusy()) {
            busy.add(job.foremanId());
            data.spawnShieldProjectForJob(job.id()).ifPresent(project -> {
                project.builderId().ifPresent(busy::add);
                project.engineerId().ifPresent(busy::add);
                project.defenseId().ifPresent(busy::add);
            });
        }
        // Sorting by UUID string makes the result independent of entity lookup order.
        return level.m_6443_(ForemanEntity.class, new AABB(depot).m_82400_(64.0),
                e -> e.m_6084_() && e.isOwnedBy(ownerId)
                && e.workMode() == ForemanWorkMode.SURVIVAL && !busy.contains(e.m_20148_()))
            .stream().sorted(Comparator.comparing(e -> e.m_20148_().toString())).toList();
    }

    /** Living survival foremen assigned to the job, sorted by UUID. */
    private static List<ForemanEntity> assignedJobWorkers(
            ServerLevel level,
            ForemenSavedData data,
            BuildJob job) {
        // Any null argument yields an empty list rather than failing.
        if (level == null || data == null || job == null) return List.of();
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        ids.add(job.foremanId());
        data.spawnShieldProjectForJob(job.id()).ifPresent(project -> {
            project.builderId().ifPresent(ids::add);
            project.engineerId().ifPresent(ids::add);
            project.defenseId().ifPresent(ids::add);
        });
        List<ForemanEntity> workers = new ArrayList<>();
        for (UUID id : ids) {
            // Ids that do not resolve to a live foreman with the job's owner in survival mode are
            // skipped.
            if (!(level.m_8791_(id) instanceof ForemanEntity worker) || !worker.m_6084_()
                    || !worker.isOwnedBy(job.ownerId())
                    || worker.workMode() != ForemanWorkMode.SURVIVAL) continue;
            workers.add(worker);
        }
        workers.sort(Comparator.comparing(worker -> worker.m_20148_().toString()));
        // The returned list is immutable.
        return List.copyOf(workers);
    }

    private static ForemanEntity replacementCityBuilder(ServerLevel level,
            ForemenSavedData data, BuildJob damaged, BlockPos destination) {
        if (level == null || data == null || damaged == null || destination == null) return null;
        Set<UUID> reserved = new LinkedHashSet<>();
        // The damaged job is left out of the reservation pass, so its own crew stays eligible as a
        // replacement.
        for (BuildJob job : data.allJobs()) if (!job.id().equals(damaged.id()) && job.workerBusy()) {
            reserved.add(job.foremanId());
            data.spawnShieldProjectForJob(job.id()).ifPresent(project -> {
                project.builderId().ifPresent(reserved::add);
                project.engineerId().ifPresent(reserved::add);
                project.defenseId().ifPresent(reserved::add);
            });
        }
        return data.foremenFor(damaged.ownerId()).stream()
                .map(record -> level.m_8791_(record.entityId()))
                .filter(ForemanEntity.class::isInstance)
                .map(ForemanEntity.class::cast)
                .filter(worker -> worker.m_6084_()
                        && worker.specialty() == ForemanSpecialty.BUILDER
                        && worker.workMode() == ForemanWorkMode.SURVIVAL
                        && worker.isOwnedBy(damaged.ownerId())
                        && !reserved.contains(worker.m_20148_()))
                .min(Comparator
                        .comparingDouble((ForemanEntity worker) ->
                                worker.m_20275_(destination.m_123341_() + 0.5,
                                        destination.m_123342_(), destination.m_123343_() + 0.5))
                        .thenComparing(worker -> worker.m_20148_().toString()))
                .orElse(null);
    }

    private static void observeStorage(ServerLevel level, CivilizationSavedData data,
            SettlementProgressRecord record, Container depot, long gameTime) {
        Map<ResourceLocation, Integer> inventory = new LinkedHashMap<>();
        // Counts from the depot and every nearby owned foreman are merged into one inventory
        // before the tier is judged.
        collect(inventory, depot);
        for (ForemanEntity worker : level.m_6443_(ForemanEntity.class,
                new AABB(record.depot()).m_82400_(64.0),
                candidate -> candidate.m_6084_() && candidate.isOwnedBy(record.sponsorId())))
            collect(inventory, worker.inventory());
        SettlementStorageTier tier = SettlementStorageTier.observed(inventory, true);
        // The storage tier only ever rises. A lower observation changes nothing, and only an
        // upgrade marks the data changed and re-checks the culture stage.
        if (tier.ordinal() > record.storageTier().ordinal()) {
            record.setStorageTier(tier, gameTime);
            updateCultureStage(level.m_7654_(), record, gameTime);
            data.changed();
        }
    }

    private static void collect(Map<ResourceLocation, Integer> counts, Container inventory) {
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Items with no registry key are not counted. The same item in several slots or
            // containers is summed.
            if (id != null) counts.merge(id, stack.m_41613_(), Integer::sum);
        }
    }

    /**
     * The result is 0 to 3: one point per tag present in the main hand or anywhere in the
     * inventory. Extra matching items add nothing.
     */
    private static int terrainToolScore(ForemanEntity worker) {
        int score = 0;
        boolean firstTool = worker.m_21205_().m_204117_(ItemTags.f_271207_);
        boolean secondTool = worker.m_21205_().m_204117_(ItemTags.f_271360_);
        boolean thirdTool = worker.m_21205_().m_204117_(ItemTags.f_271138_);
        for (int slot = 0; slot < worker.inventory().m_6643_(); slot++) {
            ItemStack stack = worker.inventory().m_8020_(slot);
            firstTool |= stack.m_204117_(ItemTags.f_271207_);
            secondTool |= stack.m_204117_(ItemTags.f_271360_);
            thirdTool |= stack.m_204117_(ItemTags.f_271138_);
        }
        if (firstTool) score++;
        if (secondTool) score++;
        if (thirdTool) score++;
        return score;
    }

    private static void updateCultureStage(MinecraftServer server,
            SettlementProgressRecord record, long gameTime) {
        MajorCityRecord city = CivilizationSavedData.get(server).city(record.cityId()).orElse(null);
        if (city == null) return;
        CultureSavedData cultures = CultureSavedData.get(server);
        CultureRecord culture = cultures.culture(city.cultureId()).orElse(null);
        if (culture == null) return;
        // The contact condition is met automatically when the culture kind does not require
        // contact. It must also hold together with spaceWitnessed.
        boolean contactions = !culture.kind().contactRequired() || culture.contacted();
        CultureStage next = SettlementProgressionPolicy.stageFor(record.completedBuildings(),
                record.storageTier(), contactions && cultures.spaceWitnessed());
        // The culture stage only advances, never regresses.
        if (next.ordinal() > culture.stage().ordinal())
            cultures.put(culture.withStageMilestone(next, gameTime,
                    "The chartered city completed real districts and reached "
                            + record.storageTier().displayName + "."));
    }

    private static BuildCategory categoryWanted(int cycle) {
        // A six-cycle rotation gives two of each category. For example cycle 7 maps to 1, giving
        // SURVIVAL, and cycle -1 maps to 5, giving INDUSTRY. floorMod only yields 0 to 5, so
        // default is never reached.
        return switch (Math.floorMod(cycle, 6)) {
            case 0, 2 -> BuildCategory.CIVIC;
            case 1, 4 -> BuildCategory.SURVIVAL;
            case 3, 5 -> BuildCategory.INDUSTRY;
            default -> BuildCategory.ALL;
        };
    }

    private static void releaseTerrain(ServerLevel level, UUID jobId) {
        // The session is removed before the null checks, so it is dropped even when the level is
        // null or the worker no longer resolves.
        TerrainSession session = TERRAIN.remove(jobId);
        if (level == null || session == null || session.workerId == null) return;
        if (level.m_8791_(session.workerId) instanceof ForemanEntity worker) {
            if (session.request != null)
                level.m_6801_(worker.m_19879_(), session.request.sourcePosition(), -1);
            worker.setWorking(false);
            worker.m_21573_().m_26573_();
            worker.clearProjectStaging();
            worker.clearCoordinatorActivity();
        }
    }

    private static boolean stageSurveyor(ServerLevel level, SurveySession session,
            List<ForemanEntity> workers, BlockPos projectCenter, BlockPos destination,
            long gameTime) {
        // Reuses the recorded surveyor while it is still in the list; otherwise picks the nearest
        // builder, then the nearest foreman of any specialty. Both minimums always succeed on a
        // non-empty list, so the get(0) fallback runs only when workers is empty, and it then
        // throws. Callers must therefore pass at least one worker.
        ForemanEntity worker = session.workerId == null ? null : workers.stream()
                .filter(candidate -> candidate.m_20148_().equals(session.workerId)).findFirst().orElse(null);
        if (worker == null) {
            worker = workers.stream().filter(candidate -> candidate.specialty() == ForemanSpecialty.BUILDER)
                    .min(Comparator
                    .comparingDouble(candidate -> candidate.m_20275_(destination.m_123341_() + 0.5,
                            destination.m_123342_(), destination.m_123343_() + 0.5)))
                    .orElseGet(() -> workers.stream().min(Comparator.comparingDouble(
                            candidate -> candidate.m_20275_(destination.m_123341_() + 0.5,
                                    destination.m_123342_(), destination.m_123343_() + 0.5))).orElse(workers.get(0)));
            session.workerId = worker.m_20148_();
        }
        session.prepareNavigationDestination(destination);
        worker.stageForProject(projectCenter, 64);
        BlockPos feet = worker.m_20183_();
        // In water, or fluid at the feet or in the three blocks beneath them.
        boolean deepWater = !(!worker.m_20072_() && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7495_()).m_76178_()
                && level.m_6425_(feet.m_6625_(2)).m_76178_()
                && level.m_6425_(feet.m_6625_(3)).m_76178_());
        // Shore escape applies only when the worker is in deep water and its feet are not a safe
        // stand. A stored shore target is kept while it stays safe. Choosing a new one restarts
        // its travel counter.
        if (deepWater && !ForemanSafety.isSafeStandPosition(level, feet)) {
            session.clearNavigationWaypoint();
            if (session.shoreTarget == null
                    || !ForemanSafety.isSafeStandPosition(level, session.shoreTarget)) {
                session.shoreTarget = findLoadedShoreline(level, worker);
                session.shoreTravelTicks = 0;
            }
            if (session.shoreTarget != null) {
                worker.m_21573_().m_26573_();
                worker.swimTowardNearbyFooting(session.shoreTarget, 1.0);
                worker.setWorking(true);
                // The activity deadline is 120 ticks past gameTime. The same value is used for
                // every surveying activity set here.
                worker.beginCoordinatorActivity(
                        ForemanCitizenActivity.SURVEYING,
                        session.shoreTarget,
                        gameTime + 100L + 20L);
                return true;
            }
        }
        BlockPos current = worker.m_20183_().m_7949_();
        if (session.navigationWaypoint != null) {
            BlockPos waypoint = session.navigationWaypoint;
            // On arrival the waypoint is remembered and movement stops. Control falls through so a
            // next stand is chosen in the same call.
            if (SettlementProgressionPolicy.surveyWaypointArrived(current, waypoint)) {
                session.rememberReachedWaypoint(waypoint);
                worker.m_21573_().m_26573_();
            } else {
                boolean waypointProgress = session.lastWaypointPosition != null
                        && !session.lastWaypointPosition.equals(current)
                        && ForemanSafety.isMeaningfulProgress(session.lastWaypointPosition,
                        current, session.navigationDestination);
                session.waypointStalledTicks = SettlementProgressionPolicy.surveyWaypointStallTicks(
                        session.lastWaypointPosition, current, session.waypointStalledTicks, 100);
                session.lastWaypointPosition = current;
                // Before rejecting a waypoint, this tries a direct one-block step when the
                // navigator reports m_26571_ and the stall count is under 200.
                if (worker.m_21573_().m_26571_()
                        && session.waypointStalledTicks < 200
                        && driveAdjacentSurveyStep(level, worker, current, waypoint)) {
                    worker.setWorking(true);
                    worker.beginCoordinatorActivity(
                            ForemanCitizenActivity.SURVEYING,
                            waypoint,
                            gameTime + 100L + 20L);
                    return true;
                }
                if (worker.m_21573_().m_26571_()
                        && waypointProgress) {
                    session.rememberProgressingWaypoint(waypoint);
                } else if (!worker.m_21573_().m_26571_()
                        && session.waypointStalledTicks < 200) {
                    worker.setWorking(true);
                    worker.beginCoordinatorActivity(
                            ForemanCitizenActivity.SURVEYING,
                            waypoint,
                            gameTime + 100L + 20L);
                    return true;
                }
                // After a failed waypoint it is rejected and navigation stops. The failure count
                // resets only when a new stand is navigated to, so three failures in a row end the
                // survey step with false.
                session.rejectNavigationWaypoint(waypoint);
                worker.m_21573_().m_26573_();
                if (session.consecutiveWaypointFailures >= 3) {
                    worker.setWorking(false);
                    worker.clearCoordinatorActivity();
                    return false;
                }
            }
        }
        // Previously rejected waypoints are passed in so a failed stand is never picked again.
        BlockPos stand = ForemanSafety.findProgressingSafeStandPosition(
                level, worker, destination, 8, 3, session.rejectedNavigationWaypoints, 2)
                .orElse(null);
        // This fallback search runs only while the m_123331_ result to the destination is at most
        // 144.0. Candidates with an m_123331_ result under 4.0 from the current block are dropped,
        // so the worker does not reselect where it stands.
        if (stand == null && worker.m_20183_().m_123331_(destination) <= 144.0)
            stand = ForemanSafety.findReachableSafeStandPosition(
                            level, worker, destination, 5, 8, 4)
                    .filter(candidate -> current.m_123331_(candidate) >= 4.0)
                    .filter(candidate -> !session.rejectedNavigationWaypoints.contains(candidate))
                    .orElse(null);
        // Advance in small, loaded safe waypoints.
        boolean navigated = stand != null && !worker.m_20183_().equals(stand)
                && worker.m_21573_().m_26519_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0.95);
        // The working flag mirrors whether navigation actually started this call.
        worker.setWorking(navigated);
        if (navigated) {
            session.navigationWaypoint = stand.m_7949_();
            session.lastWaypointPosition = current;
            session.waypointStalledTicks = 0;
            session.consecutiveWaypointFailures = 0;
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.SURVEYING,
                    stand,
                    gameTime + 100L + 20L);
        } else {
            session.consecutiveWaypointFailures++;
            worker.m_21573_().m_26573_();
            // Without a route, still show surveying toward the destination.
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.SURVEYING,
                    destination,
                    gameTime + 100L + 20L);
        }
        return navigated;
    }

    /**
     * Steps the foreman directly into an adjacent safe column, bypassing the
     * pathfinder.
     */
    private static boolean driveAdjacentSurveyStep(ServerLevel level,
            ForemanEntity worker,
            BlockPos current,
            BlockPos stand) {
        if (level == null || worker == null || current == null || stand == null
                || !SettlementProgressionPolicy.isAdjacentPhysicalStep(current, stand)
                || !ForemanSafety.isSafeStandPosition(level, stand)) {
            return false;
        }
        worker.m_21573_().m_26573_();
        return worker.walkTowardNearbyFooting(stand, 0.95);
    }

    /** Keeps a surveyor in water moving toward its chosen shoreline, giving up after a time limit. */
    private static boolean continueSurveyShoreTravel(ServerLevel level, SurveySession session,
            List<ForemanEntity> workers, long gameTime) {
        // Every path returns true. A missing session or shore target simply means there is no
        // shore travel to continue.
        if (level == null || session == null || session.shoreTarget == null) return true;
        ForemanEntity worker = session.workerId == null ? null : workers.stream()
                .filter(candidate -> candidate.m_20148_().equals(session.workerId)).findFirst().orElse(null);
        if (worker == null) {
            session.shoreTarget = null;
            session.shoreTravelTicks = 0;
            return true;
        }
        // Reaching safe footing ends shore travel and releases the worker, whatever the target
        // was.
        if (ForemanSafety.isSafeStandPosition(level, worker.m_20183_())) {
            session.shoreTarget = null;
            session.shoreTravelTicks = 0;
            worker.m_21573_().m_26573_();
            worker.setWorking(false);
            worker.clearCoordinatorActivity();
            return true;
        }
        // The 600-tick budget counts calls, not game time. The counter only advances while the
        // shore target is still safe, because the && short-circuits. The activity deadline is
        // gameTime + 20, since each call renews it.
        if (ForemanSafety.isSafeStandPosition(level, session.shoreTarget)
                && ++session.shoreTravelTicks <= 600
                && worker.swimTowardNearbyFooting(session.shoreTarget, 1.0)) {
            worker.setWorking(true);
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.SURVEYING,
                    session.shoreTarget,
                    gameTime + 20L);
            return true;
        }
        session.reject("loaded shoreline unreachable");
        session.shoreTarget = null;
        session.shoreTravelTicks = 0;
        worker.m_21573_().m_26573_();
        worker.setWorking(false);
        worker.clearCoordinatorActivity();
        return true;
    }

    /** Finds the nearest loaded safe land surface around the foreman. */
    static BlockPos findLoadedShoreline(ServerLevel level, ForemanEntity worker) {
        return findLoadedShoreline(level, worker, null);
    }

    /**
     * Finds loaded safe land around the foreman. Without an intended center the
     * nearest tile wins; with one, tiles that make progress toward it are preferred.
     */
    static BlockPos findLoadedShoreline(ServerLevel level, ForemanEntity worker, BlockPos intendedCenter) {
        if (level == null || worker == null || !worker.m_6084_()) return null;
        BlockPos origin = worker.m_20183_();
        List<BlockPos> legal = new ArrayList<>();
        // Scan loaded surface columns in growing square rings.
        for (int radius = 2; radius <= 64; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    BlockPos column = origin.m_7918_(x, 0, z);
                    if (!loaded(level, column)) continue;
                    int surfaceY = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(), column.m_123343_());
                    // Columns whose surface is more than 12 blocks above or below the foreman are
                    // never candidates.
                    if (Math.abs(surfaceY - origin.m_123342_()) > 12) continue;
                    BlockPos standing = new BlockPos(column.m_123341_(), surfaceY, column.m_123343_());
                    if (ForemanSafety.isSafeStandPosition(level, standing))
                        legal.add(standing.m_7949_());
                }
            }
            if (!legal.isEmpty() && intendedCenter == null) break;
        }
        List<BlockPos> directional = intendedCenter == null
                ? List.of()
                : legal.stream()
                        .filter(candidate -> ForemanProcurementPolicy.shorelineMakesProgress(
                                origin, candidate, intendedCenter))
                .toList();
        // When no legal tile makes progress toward the centre, this falls back to every legal tile
        // and uses the nearest-first ordering.
        List<BlockPos> candidates = directional.isEmpty() ? legal : directional;
        Comparator<BlockPos> comparator = intendedCenter == null || directional.isEmpty()
                ? Comparator.comparingDouble((BlockPos candidate) -> worker.m_20275_(
                candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5))
                        .thenComparingInt(candidate -> Math.abs(candidate.m_123342_() - origin.m_123342_()))
                        .thenComparingInt(Vec3i::m_123341_)
                        .thenComparingInt(Vec3i::m_123343_)
                : (leftShore, rightShore) ->
                        ForemanProcurementPolicy.compareForwardShoreline(
                                origin, intendedCenter, leftShore, rightShore);
        return candidates.stream()
                .min(comparator)
                .orElse(null);
    }

}
