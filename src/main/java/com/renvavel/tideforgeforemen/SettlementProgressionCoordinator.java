package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

/**
 * Keeps a settlement's progress record in step with its physical build job. The two maps are
 * static, so every server in the process shares them and they start empty when the process starts.
 *
 * Drives terrain preparation for a settlement's pending plan. Per-city progress lives in TERRAIN,
 * keyed by city id and held in memory only; the record and data carry what must persist.
 *
 * Coordinates survey sessions, forced-chunk leases and resource-camp relocation for settlements.
 * All three maps live only in memory. AUTONOMY_TICKETS is rebuilt from Forge's persisted tickets
 * by validateAutonomyTickets.
 *
 * Static helpers that judge resource readiness around a settlement, plus the per-worker session
 * state for terrain work and site surveys.
 */
public final class SettlementProgressionCoordinator {

    /**
     * Maps a clearable terrain block to the item id used for its gathering request and an optional
     * tool rule; vegetation entries use the block's own id as the item and carry no tool, which
     * later marks their requests as tool-free.
     */
    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {}

    /**
     * One city's forced chunks as packed ChunkPos longs, kept with the dimension they were forced
     * in so that releaseAutonomyTickets unforces them in that same level even after the record
     * moves.
     */
    private record TicketLease(ResourceLocation dimension, Set<Long> chunks) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used three ways: the rotation slot in onServerTick is now / 100, surveys and planning run
     * only when now % 100 == 0, and an active job is reconciled at most once per 100 / 5 = 20
     * ticks after the record's last update.
     */
    private static final int PLANNING_INTERVAL = 100;
    private static final int CITY_WORK_RADIUS = 64;
    /**
     * Passed to SettlementProgressionPolicy.shouldDeliverRecovered with the summed recovered item
     * count, deciding when clearing pauses so the Builder hauls its cargo to the depot.
     */
    private static final int TERRAIN_DELIVERY_THRESHOLD = 64;
    /**
     * Deepest a buried obstruction may lie below the top heightmap block and still get a surface
     * access cut from above in selectSurfaceAccessCut; 0 or less, or more than 6, skips that
     * column.
     */
    private static final int MAX_TERRAIN_ACCESS_DEPTH = 6;
    /**
     * Cap on completed approach stair cuts per terrain session; selectApproachStairCut refuses
     * once approachCuts reaches 48, and the counter only resets when the session is dropped.
     */
    private static final int MAX_APPROACH_CUT_BLOCKS = 48;
    /**
     * Cap on one-block walking steps selectApproachStairCut may plan before it falls back to
     * cutting exposed blocks.
     */
    private static final int MAX_APPROACH_ADVANCE_STEPS = 96;
    /**
     * Cut budget for the depot egress planner; continueDepotEgress pauses once depotEgressCuts
     * reaches it and passes the remainder to CityQuarryEgressPlanner.
     */
    static final int MAX_DEPOT_EGRESS_CUT_BLOCKS = 24;
    /**
     * Walking-step budget for depot egress; each route footing reached counts one step, and the
     * remainder is passed to the planner.
     */
    static final int MAX_DEPOT_EGRESS_WALK_STEPS = 96;
    /**
     * Per-attempt budget, counted in calls, for shoreline swimming and entry travel in
     * preparePendingSite and for survey shore travel.
     */
    private static final int TRAVEL_TIMEOUT = 600;
    /**
     * Longer per-attempt budget for hauling recovered cargo back to the depot, applied both to
     * swimming toward a shore and to walking toward depot footings.
     */
    static final int DEPOT_TRAVEL_TIMEOUT = 1_800;
    /**
     * Retry delay after a NEED_TOOL stop: 20 * 120 = 2400 game ticks, against 100 for the other
     * stop statuses.
     */
    private static final int REQUIRED_TOOL_RETRY = 20 * 120;
    /**
     * Most design/site combinations surveyNext inspects in one planning pass; the cursor in
     * SurveySession carries over so the next pass resumes where this one stopped.
     */
    private static final int SURVEY_INSPECTIONS_PER_PASS = 24;
    /**
     * Largest vertical gap allowed between a worker and a survey anchor in safeApproach, and the
     * elevation bound passed to surveyFootprintTier when ranking offsets.
     */
    private static final int MAX_APPROACH_ELEVATION = 18;
    /**
     * safeApproach keeps only this many eligible workers after sorting, so a single worker (the
     * preferred one if in range) is tested per site.
     */
    private static final int MAX_SURVEY_ROUTE_WORKERS = 1;
    private static final int MAX_SURVEY_ROUTE_PATHS = 4;
    private static final int MAX_SURVEY_ROUTE_SITES_PER_PASS = 1;
    /**
     * Stall threshold compared with waypointStalledTicks in stageSurveyor; reaching it stops both
     * the adjacent-step drive and waiting on a running navigation.
     */
    private static final int SURVEY_WAYPOINT_STALL_TIMEOUT = 200;
    /**
     * Waypoint failure limit handed to retainSurveyRoute when deciding whether a pinned survey
     * route is kept.
     */
    private static final int MAX_SURVEY_WAYPOINT_FAILURES = 3;
    /**
     * At most eight obstructions, highest first, are tried as work faces when safeApproach proves
     * a site has a legal face.
     */
    private static final int MAX_SURVEY_WORK_FACES = 8;
    private static final int MAX_SURVEY_FACE_PATHS = 2;
    /**
     * Upper bound on candidate camps both generated and checked in chooseResourceAssignment.
     */
    private static final int MAX_RESOURCE_ZONE_CANDIDATES = 48;
    /**
     * Number of candidate camps chooseRuntimeResourceRelocation tests in one pass, split between
     * sensed and compass candidates.
     */
    private static final int RESOURCE_RELOCATION_CANDIDATES_PER_PASS = 3;
    /**
     * Ring radius scanned around the current zone for real source blocks in
     * runtimeSourceCenteredCandidates; rings 0..20 give 41 x 41 = 1681 columns.
     */
    private static final int RESOURCE_SOURCE_CENTER_SCAN_RADIUS = 20;
    /**
     * Depth scanned per column: from two above the heightmap down to twelve below it, 15 positions
     * in all.
     */
    private static final int RESOURCE_SOURCE_CENTER_VERTICAL_SCAN = 12;
    /**
     * Cap on block reads in the source-centred scan; at 15 reads per column it allows 800 columns,
     * so with every column loaded the scan stops during ring 14, since rings 0..13 already cover
     * 27 x 27 = 729 columns.
     */
    private static final int MAX_SOURCE_CENTER_INSPECTIONS = 12_000;
    /**
     * The source-centred scan returns as soon as it has this many distinct camps.
     */
    private static final int MAX_SOURCE_CENTER_CANDIDATES = 8;
    /**
     * Maximum route length passed to the loaded surface route search when proving the Builder can
     * walk to a relocated camp.
     */
    private static final int RESOURCE_RELOCATION_ROUTE_RANGE = 96;
    /**
     * findLoadedShoreline scans square rings from radius 2 up to this radius around the worker.
     */
    private static final int MAX_LOADED_SHORE_RADIUS = 64;
    /**
     * A shoreline column whose heightmap top differs from the worker's Y by more than 12 is
     * skipped.
     */
    private static final int MAX_LOADED_SHORE_VERTICAL = 12;
    /**
     * Hard cap on chunks one city may force; addChunkSquare and addActiveJobChunks stop adding
     * once the desired set is this big, and validateAutonomyTickets drops restored tickets above
     * it.
     */
    private static final int MAX_AUTONOMY_CHUNKS = 48;
    /**
     * Radius in chunks around each anchor point, so every forced anchor asks for a 3 x 3 square of
     * 9 chunks.
     */
    private static final int AUTONOMY_CHUNK_RADIUS = 1;
    /**
     * Compared with the result of BlockPos.m_123331_ in inspectSite and currentObstructions; read
     * as a squared distance, 16 excludes planned blocks within 4 blocks of the depot.
     */
    private static final long DEPOT_NO_BUILD_RADIUS_SQR = 16L;

    /**
     * Terrain-clearing state per city id, created in preparePendingSite or deliverRetiredCityCargo
     * and removed by releaseTerrain; memory only, so a restart starts clearing over from the
     * record's saved fields.
     */
    private static final Map<UUID, TerrainSession> TERRAIN = new HashMap<>();
    /**
     * Survey state per city id, created lazily by surveyNext and removed by releaseSurvey when a
     * site is chosen, cargo delivery starts, the survey runs out of offsets or the city is paused.
     */
    private static final Map<UUID, SurveySession> SURVEYS = new HashMap<>();
    /**
     * Chunks currently forced per city id, so later syncs can diff and release; rebuilt from
     * Forge's saved tickets in validateAutonomyTickets.
     */
    private static final Map<UUID, TicketLease> AUTONOMY_TICKETS = new HashMap<>();
    /**
     * In-memory server-tick gate for camp relocation per job id; paired with the job's saved
     * game-time gate so both must allow a survey.
     */
    private static final Map<UUID, Long> RELOCATION_RETRY_TICKS = new HashMap<>();
    /**
     * First failure reason per job id from the last relocation pass, read back into the job's
     * supply status when no camp is found.
     */
    private static final Map<UUID, String> RELOCATION_DIAGNOSTICS = new HashMap<>();
    /**
     * The 600 ring offsets built once by surveyOffsets; used whenever a session would otherwise
     * get no offsets.
     */
    private static final List<BlockPos> SURVEY_OFFSETS = surveyOffsets();
    /**
     * City kept selected across ticks while process keeps returning true; null lets onServerTick
     * pick by rotation.
     */
    private static UUID activeCityId;
    /**
     * Built after SURVEY_OFFSETS in declaration order; terrainSources reads no other static, so
     * the order does not matter here.
     */
    private static final Map<ResourceLocation, TerrainSource> TERRAIN_SOURCES = terrainSources();
    private SettlementProgressionCoordinator() {}

    /**
     * Runs once per server tick and advances exactly one enabled settlement, releasing every other
     * city's forced chunks so only the selected city holds tickets.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ignores the START phase so work happens once per tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        CivilizationSavedData data = CivilizationSavedData.get(server);
        long now = server.m_129783_().m_46467_();
        // Sorting by the city id string gives a stable order, so the rotation index below names
        // the same city for the same tick count.
        List<SettlementProgressRecord> enabled = data.settlementProgress().stream()
                .filter(SettlementProgressRecord::enabled)
                .sorted(Comparator.comparing(record -> record.cityId().toString())).toList();
        // With nothing enabled, every in-memory session and every forced chunk is dropped so no
        // worker is left driven and no chunk stays loaded.
        if (enabled.isEmpty()) { activeCityId = null; TERRAIN.clear();
            SURVEYS.clear();
            RELOCATION_RETRY_TICKS.clear();
            releaseAllAutonomyTickets(server); return; }
        // Sticky selection: the previous active city keeps running if still enabled; otherwise the
        // index is (now / 100) mod count, e.g. now = 250 with three records gives 2 mod 3 = index
        // 2.
        SettlementProgressRecord record = enabled.stream()
                .filter(candidate -> candidate.cityId().equals(activeCityId)).findFirst()
                .orElse(enabled.get(Math.floorMod((int) (now / PLANNING_INTERVAL),
                        enabled.size())));
        activeCityId = record.cityId();
        // Runs before process so a city switch first unforces the old city's chunks.
        retainOnlyAutonomyTickets(server, record.cityId());
        // A false result clears the selection so the next tick may rotate to another city.
        if (!process(server, data, record, now)) activeCityId = null;
    }

    /**
     * A job counts as chartered only when an enabled progress record is linked to its id and that
     * record's sponsor owns the job; a null server or job is never chartered.
     */
    public static boolean isCharteredJob(MinecraftServer server, BuildJob job) {
        return server != null && job != null
                && CivilizationSavedData.get(server).settlementProgressForJob(job.id())
                .filter(SettlementProgressRecord::enabled)
                .filter(record -> record.sponsorId().equals(job.ownerId())).isPresent();
    }

    /** True for a chartered job, or for a plan supplied from an enabled charter's depot within build range. */
    public static boolean isCharteredPlan(MinecraftServer server, BuildJob job) {
        if (server == null || job == null) return false;
        if (isCharteredJob(server, job)) return true;
        // Second path for jobs not linked to a record: any enabled charter by the same owner, in
        // the job's dimension, whose depot is the job's supply, and whose depot lies within build
        // range of the job anchor.
        return CivilizationSavedData.get(server).settlementProgress().stream()
                .filter(SettlementProgressRecord::enabled)
                .filter(record -> record.sponsorId().equals(job.ownerId()))
                .filter(record -> record.dimension().equals(job.dimension().m_135782_()))
                .filter(record -> record.depot().equals(job.supply()))
                .anyMatch(record -> SettlementProgressionPolicy.stockpileWithinBuildRange(
                        job.anchor(), record.depot(), true));
    }

    /**
     * Turns a charter on and revives a PAUSED linked job to QUOTED, so the next reconcile runs the
     * QUOTED fresh-start preflight instead of resuming blindly.
     */
    public static void enable(MinecraftServer server, SettlementProgressRecord record) {
        if (server == null || record == null) return;
        record.setEnabled(true, server.m_129783_().m_46467_(), "Charter enabled; the next loaded tick will run a fresh safety survey.");
        record.activeJobId().flatMap(ForemenSavedData.get(server)::job).ifPresent(job -> {
            if (job.status() == ForemanJobStatus.PAUSED) job.setStatus(ForemanJobStatus.QUOTED); });
        // Both saved-data holders are flagged because the job and the record live in different
        // stores.
        ForemenSavedData.get(server).changed();
        CivilizationSavedData.get(server).changed();
    }

    /**
     * Turns a charter off, stops its active job's autonomous supply and halts any worker, while
     * keeping the job and its inventory.
     */
    public static void pause(MinecraftServer server, SettlementProgressRecord record) {
        if (server == null || record == null) return;
        record.setEnabled(false, server.m_129783_().m_46467_(), "Sponsor paused the city program; real jobs and inventory were retained.");
        ForemenSavedData data = ForemenSavedData.get(server);
        record.activeJobId().flatMap(data::job).ifPresent(job -> {
            // Supply switches to MANUAL for every status so procurement stops even for jobs that
            // were waiting for materials.
            job.setSupplyMode(ForemanSupplyMode.MANUAL);
            // Only the three active statuses become PAUSED; QUOTED, WAITING_MATERIALS, BLOCKED and
            // terminal jobs keep their status.
            if (job.status() == ForemanJobStatus.RUNNING
                    || job.status() == ForemanJobStatus.WAITING_CHUNK
                    || job.status() == ForemanJobStatus.WAITING_FOREMAN) {
                job.setStatus(ForemanJobStatus.PAUSED);
            }
            // Procurement is released before the foreman is stopped so no gathering claim outlives
            // the pause.
            ForemanProcurementCoordinator.releaseJob(server, job.id());
            ServerLevel level = server.m_129880_(job.dimension());
            if (level != null && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                foreman.clearProjectStaging();
            }
        });
        // Sessions are released through the record's own dimension; releaseTerrain and
        // releaseSurvey still drop the map entry when that level is missing.
        ServerLevel resourceLevel = server.m_129880_(dimension(record.dimension()));
        releaseTerrain(resourceLevel, record.cityId());
        releaseSurvey(resourceLevel, record.cityId()); releaseAutonomyTickets(server, record.cityId());
        data.changed(); CivilizationSavedData.get(server).changed();
        // Clearing the selection lets onServerTick move on to another enabled city next tick.
        if (record.cityId().equals(activeCityId)) activeCityId = null;
    }

    /**
     * Runs one step for the selected record and returns true when the same city should stay
     * selected next tick (loading, surveying, travelling, or holding a relocation gate) and false
     * when rotation may move on.
     */
    private static boolean process(MinecraftServer server, CivilizationSavedData data, SettlementProgressRecord record, long now) {
        MajorCityRecord city = data.city(record.cityId()).orElse(null);
        // A city that moved to another dimension counts as missing, since every position in the
        // record is tied to the record's dimension.
        if (city == null || !city.dimension().equals(record.dimension())) {
            record.update(SettlementProgressPhase.BLOCKED, now, "The chartered major city no longer exists.");
            data.changed(); return false;
        }
        ServerLevel level = server.m_129880_(dimension(record.dimension()));
        // Checked before the level so a sponsor losing operator authority always pauses the
        // charter and drops its terrain session and tickets.
        if (!ForemanMutationAuthority.isOperator(server, record.sponsorId())) {
            record.update(SettlementProgressPhase.PAUSED, now, "The charter sponsor no longer has operator mutation authority.");
            data.changed();
            // Returns false so selection rotates away from a charter that cannot act.
            releaseTerrain(level, record.cityId()); releaseAutonomyTickets(server, record.cityId()); return false;
        }
        if (level == null) {
            record.update(SettlementProgressPhase.PAUSED, now, "The chartered dimension is unavailable.");
            data.changed(); releaseAutonomyTickets(server, record.cityId()); return false;
        }
        // Tickets are synced before the load check so the chunks the record needs are requested on
        // this very tick.
        syncAutonomyTickets(level, record, city);
        // Returns true while any key chunk loads, keeping this city selected so the freshly forced
        // chunks get time to arrive.
        if (!loaded(level, city.center()) || !loaded(level, record.depot()) || !loaded(level, record.resourceZone())) {
            record.update(SettlementProgressPhase.PAUSED, now, "The capped city work tickets are still loading the city, depot, or resource zone.");
            data.changed(); releaseTerrain(level, record.cityId()); return true;
        }
        // The depot must resolve to a container; messages name an unlocked vanilla barrel or
        // single chest as the expected kind.
        Container depot = MaterialAccess.container(level, record.depot());
        if (depot == null) {
            record.update(SettlementProgressPhase.BLOCKED, now, "The selected unlocked vanilla barrel or single chest is unavailable.");
            data.changed(); releaseTerrain(level, record.cityId()); return false;
        }
        // Runs every pass so a storage tier can rise even while a job is building.
        observeStorage(level, data, record, depot, now);
        if (record.activeJobId().isPresent()) {
            // Throttles reconciling to once per 20 ticks after the record's last update; returning
            // false here lets selection rotate in between.
            if (now - record.updatedGameTime() < PLANNING_INTERVAL / 5) return false;
            return reconcileJob(server, level, data, record, city, now);
        }
        // A pending site takes priority over cargo and surveys; its blueprint id and anchor were
        // stored by surveyNext.
        if (record.pendingBlueprintId().isPresent() && record.pendingAnchor().isPresent()) {
            return preparePendingSite(server, level, data, record, city, now);
        }
        // Empty recovered materials means no terrain cargo is recorded yet, so retired job cargo
        // is looked for first.
        if (record.recoveredMaterials().isEmpty()) {
            ForemenSavedData foremen = ForemenSavedData.get(server);
            // recordRetiredCityCargo fills recoveredMaterials from a retired job's carried
            // inventory; if it found any, the delivery starts at once.
            if (recordRetiredCityCargo(level, record, foremen, now)) {
                return deliverRetiredCityCargo(level, data, record, city, now);
            }
            // Active-route state is checked before the low-frequency planning gate.
            SurveySession active = SURVEYS.get(record.cityId());
            // A surveyor swimming to shore is driven every tick, not only on planning ticks, so it
            // does not drift between passes.
            if (active != null && active.shoreTarget != null) {
                return continueSurveyShoreTravel(
                        level, active, availableWorkers(level, record.sponsorId(), city.center()), now);
            }
            // Between planning ticks the city stays selected without doing work.
            if (now % PLANNING_INTERVAL != 0) return true;
            // Ordinary building is gated by the completed count and observed storage tier; when
            // refused, the record records a milestone naming either program completion or the next
            // storage goal.
            if (!SettlementProgressionPolicy.mayPlanOrdinaryBuilding(
                    record.completedBuildings(), record.storageTier())) {
                SettlementStorageTier next = SettlementProgressionPolicy.nextStorageGoal(record.completedBuildings());
                String reason = record.completedBuildings() >= SettlementProgressionPolicy.MAX_COMPLETED_BUILDINGS
                        ? "The eighteen-district structural program is complete; native mod systems remain player-controlled."
                        : "Progress waits for a real " + next.displayName + ". Foremen will not synthesize leather, string, metals, or diamonds.";
                record.update(SettlementProgressPhase.MILESTONE, now, reason); data.changed(); return false;
            }
            return surveyNext(level, data, record, city, now);
        }
        // Recorded cargo from terrain clearing or a retired job is delivered before any new
        // survey.
        return deliverRetiredCityCargo(level, data, record, city, now);
    }

    /**
     * Verdict plus the reason text that ends up in job and record statuses.
     */
    private record ResourceReadiness(boolean ready, String message) {}
    /**
     * Chosen camp centre plus the readiness summary that backed it.
     */
    private record ResourceAssignment(BlockPos center, String message) {}

    /**
     * Maps the linked job's status onto the record's phase, replaces a missing Builder, relocates
     * an exhausted resource camp, and retries or retires blocked jobs; most branches return false
     * so selection rotates, while waiting on a relocation gate returns true.
     */
    private static boolean reconcileJob(MinecraftServer server,
                                        ServerLevel level,
                                        CivilizationSavedData data,
                                        SettlementProgressRecord record,
                                        MajorCityRecord major,
                                        long gameTime) {
        ForemenSavedData foremen = ForemenSavedData.get(server);
        BuildJob job = record.activeJobId().flatMap(foremen::job).orElse(null);
        // A missing job is not recreated; the record blocks until an operator acts.
        if (job == null) {
            record.update(SettlementProgressPhase.BLOCKED, gameTime,
                    "The linked physical build job is missing; no replacement job was guessed.");
            data.changed();
            return false;
        }

        // missing holds a replacement Builder only when the job's own foreman record is gone;
        // otherwise no search runs.
        boolean present = foremen.foreman(job.foremanId()).isPresent();
        ForemanEntity missing = present
                ? null : replacementCityBuilder(level, foremen, job, record.depot());
        // The policy decides from status, presence and whether a replacement exists, so missing is
        // non-null whenever this branch is taken.
        if (ForemanProcurementPolicy.mayReplaceMissingCityBuilder(
                job.status(), present, missing != null)) {
            UUID lost = job.foremanId();
            // Claims held under the old worker are released from both coordinators before
            // reassignment so nothing keeps the lost worker's reservations.
            ForemanProcurementCoordinator.releaseJob(server, job.id());
            ForemanDirector.releaseJob(job.id());
            job.reassign(missing.m_20148_());
            // The replacement is staged around the depot with the 64-block city radius and left
            // idle; later ticks drive it from its current position.
            missing.stageForProject(record.depot(), CITY_WORK_RADIUS);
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
            // completeBuilding raises the completed count used by categoryWanted and the storage
            // gates, and the culture stage is recomputed from it.
            case COMPLETED -> {
                record.completeBuilding(gameTime, job.blueprintName());
                updateCultureStage(server, record, gameTime);
                data.changed();
                return false;
            }
            // Active statuses only refresh the progress text with the placement cursor over the
            // total.
            case RUNNING, WAITING_CHUNK, WAITING_FOREMAN -> {
                record.update(SettlementProgressPhase.BUILDING, gameTime,
                        "Foreman is placing accounted blocks: " + job.cursor() + "/" + job.total() + ".");
                data.changed();
                return false;
            }
            // Waiting jobs either trigger a camp relocation survey or keep autonomous supply
            // pointed at the record's zone.
            case WAITING_MATERIALS -> {
                List<ForemanEntity> cityForemen = assignedJobWorkers(level, foremen, job);
                // The relocation decision rests on the job's failure count, whether placement has
                // begun, and whether a processing station exists.
                if (ForemanProcurementPolicy.shouldRelocateCityResourceZone(
                        job.resourceFailureCount(),
                        job.cursor(),
                        job.processingStation().isPresent())) {
                    // The surveyor is the nearest living Builder owned by the job owner among the
                    // job's assigned workers, measured to the current resource zone.
                    ForemanEntity surveyor = cityForemen.stream()
                            .filter(foreman -> foreman.specialty() == ForemanSpecialty.BUILDER)
                            .filter(foreman -> foreman.m_6084_() && foreman.isOwnedBy(job.ownerId()))
                            .min(Comparator.comparingDouble(foreman ->
                                    foreman.m_20275_(record.resourceZone().m_123341_() + 0.5D,
                                            record.resourceZone().m_123342_(),
                                            record.resourceZone().m_123343_() + 0.5D)))
                            .orElse(null);
                    // Horizontal distance only, so a Builder straight above or below the zone
                    // still counts as close.
                    double surveyorDistanceSq = surveyor == null ? Double.POSITIVE_INFINITY
                            : horizontalDistanceSqr(surveyor.m_20183_(), record.resourceZone());
                    final int RELOCATION_APPROACH_BLOCKS = 96;
                    // A surveyor standing unsafely may not start a relocation survey.
                    boolean surveyorSafe = surveyor != null
                            && ForemanSafety.isSafeStandPosition(level, surveyor.m_20183_());
                    long serverTick = server.m_129921_();
                    // An absent entry reads as tick 0, so the in-memory gate is open the first
                    // time for each job.
                    long retryAtTick = RELOCATION_RETRY_TICKS.getOrDefault(job.id(), 0L);
                    // A survey runs only when both the saved game-time gate and the in-memory server-tick gate allow it.
                    boolean durableReady = ForemanProcurementPolicy.maySurveyCityResourceRelocation(
                            surveyor != null, surveyorSafe, surveyorDistanceSq,
                            RELOCATION_APPROACH_BLOCKS,
                            gameTime, job.resourceRelocationRetryAt());
                    boolean tickReady = ForemanProcurementPolicy.maySurveyCityResourceRelocation(
                            surveyor != null, surveyorSafe, surveyorDistanceSq,
                            RELOCATION_APPROACH_BLOCKS,
                            serverTick, retryAtTick);
                    // Both gates are moved 100 ticks ahead before searching, so a failed search
                    // waits at least that long before the next batch.
                    if (durableReady && tickReady) {
                        RELOCATION_RETRY_TICKS.put(job.id(), serverTick + 100L);
                        job.delayResourceRelocationUntil(gameTime + 100L);
                        ResourceAssignment replacement = chooseRuntimeResourceRelocation(
                                level, job, record.depot(), record.resourceZone(), cityForemen);
                        // Success moves the record and the job to the new camp and drops the
                        // in-memory gate so a later relocation is not held back by this one.
                        if (replacement != null) {
                            BlockPos previous = record.resourceZone();
                            // Procurement claims tied to the old camp are released before the zone
                            // changes.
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
                            // Each failed batch raises the failure count, which
                            // chooseRuntimeResourceRelocation turns into a rotation offset so the
                            // next batch tests different candidates.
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
                    // While gates are closed the waiting note is refreshed at most once per 100
                    // server ticks, and this wait is not counted as a failure.
                    if (serverTick >= retryAtTick) {
                        RELOCATION_RETRY_TICKS.put(job.id(), serverTick + 100L);
                        job.delayResourceRelocationUntil(gameTime + 100L);
                        job.updateSupplyStatus(surveyor == null
                                ? "City camp relocation is waiting for the assigned living Builder; no terrain is being scored."
                                : "The existing city Builder is physically approaching the loaded survey radius; "
                                        + "waiting is not counted as a failed camp.", gameTime);
                        foremen.changed();
                    }
                    // Returns true so the city stays selected while a relocation gate is pending.
                    return true;
                }
                // Readiness is judged for the job's remaining bill at the record's current zone
                // with the job's assigned workers' inventories counted.
                ResourceReadiness readiness = sourceReadiness(level, job.remainingMaterials(), record.depot(),
                        record.resourceZone(), cityForemen);
                // A job with no placed blocks and no processing station whose sources are not
                // ready is retired instead of waiting forever.
                if (job.cursor() == 0 && job.processingStation().isEmpty() && !readiness.ready()) {
                    ForemanProcurementCoordinator.releaseJob(server, job.id());
                    job.setSupplyMode(ForemanSupplyMode.MANUAL);
                    job.setStatus(ForemanJobStatus.CANCELLED);
                    job.updateSupplyStatus("Retired before placement: " + readiness.message(), gameTime);
                    // abandonUnstartedJob records the anchor among the rejected anchors, which
                    // surveyNext skips on later surveys.
                    record.abandonUnstartedJob(job.id(), job.anchor(), gameTime,
                            "The unbuildable palette was retired before placement; surveyors are choosing a design backed by observed local sources.");
                    foremen.changed();
                    data.changed();
                    return false;
                }
                // Keeping the job's zone equal to the record's guards against an out-of-date job
                // zone after a relocation.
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
            // Each retry flag asks the policy whether a particular recorded failure kind may be
            // retried once more given the job's recorded retry flags and last error text.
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
        // The job's foreman is used only if loaded as a ForemanEntity and passing the liveness
        // check.
        ForemanEntity blockedBuilder = level.m_8791_(job.foremanId()) instanceof ForemanEntity blockedForeman
                && blockedForeman.m_6084_() ? blockedForeman : null;
        // True when the Builder holds at least one item of any material the job still needs.
        boolean carryingFailedBatch = blockedBuilder != null && job.remainingMaterials().entrySet().stream()
                .anyMatch(need -> MaterialAccess.countInventory(blockedBuilder, need.getKey()) > 0);
        // A Builder carrying gathered material back from a failed egress is sent to
        // WAITING_MATERIALS so procurement hauls the batch to the depot; the egress attempt is
        // recorded first so this happens once per attempt as judged by the policy.
        if (blockedBuilder != null && ForemanProcurementPolicy.shouldReturnFailedCarriedBatch(
                true, job.status(), job.cursor(), carryingFailedBatch,
                MaterialAccess.canInteract(level, blockedBuilder, job.supply()),
                job.cityEgressAttempted(), job.lastError())) {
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
                // No retry applies: an unstarted site whose access routes are exhausted is
                // retired, otherwise the worker is held and the record blocked for review.
                if (!retryTerrainFault && !retryLegacyFootingFault && !retryLegacyDirectRouteFailure
                        && !retryExpandedBudget && !retrySurfacedRoute && !retryPinnedDescent
                        && !retryBoundedFooting && !retryVegetationAccess) {
                    if (ForemanProcurementPolicy.shouldRetireUnstartedCitySite(
                            true, job.status(), job.cursor(), job.processingStation().isPresent(), job.cityEgressAttempted(),
                            job.cityEgressOccupancyRetried(), job.cityEgressCorridorRetried(),
                            job.cityEgressRecoveryRetried(), job.cityEgressShoreRetried(), job.lastError())) {
                        ForemanProcurementCoordinator.releaseJob(server, job.id());
                        ForemanDirector.releaseJob(job.id());
                        // Cargo the owner still carries is copied into recoveredMaterials before
                        // cancelling, so a later pass hauls it to the depot instead of losing
                        // track of it.
                        recordCarriedCityCargo(record, job, level.m_8791_(job.foremanId())
                                instanceof ForemanEntity unstartedOwner && unstartedOwner.m_6084_()
                                ? unstartedOwner : null);
                        job.setSupplyMode(ForemanSupplyMode.MANUAL);
                        job.setStatus(ForemanJobStatus.CANCELLED);
                        job.updateSupplyStatus("Retired before placement after every bounded physical access route failed; carried inventory was preserved.", gameTime);
                        // The owner is stopped whether or not it passed the liveness check above.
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
                    // The director keeps the blocked worker held while the record shows the job's
                    // last error, or its status name when the error is blank.
                    ForemanDirector.holdBlockedCityWorker(server, job);
                    record.update(SettlementProgressPhase.BLOCKED, gameTime,
                            "Build " + job.shortId() + " needs review: "
                                    + (job.lastError().isBlank() ? job.status().name() : job.lastError()));
                    data.changed();
                    return false;
                }
                // Each consumed retry is recorded on the job; the policies read these flags on
                // later BLOCKED passes.
                if (retryLegacyFootingFault) job.recordCityBuildFootingRetry();
                // The terrain retry climbs one rung per pass: first attempt, then occupancy,
                // corridor, recovery and finally shore; e.g. with attempt and occupancy already
                // recorded but not corridor, this pass records the corridor retry.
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
                // The wait is cleared and the job put back to RUNNING so the director replans from
                // the Builder's real position.
                job.clearWait();
                job.setStatus(ForemanJobStatus.RUNNING);
                // The message follows a fixed precedence; when several flags hold, the first in
                // this chain names the retry.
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
                // Starts only when the fresh preflight passes and fewer than MAX_ACTIVE_JOBS other
                // jobs are active.
                ForemanDirector.Validation validation = ForemanDirector.validateStart(server, job);
                if (validation.valid() && foremen.activeJobCountExcluding(job.id()) < ForemanDirector.MAX_ACTIVE_JOBS) {
                    ForemanProcurementCoordinator.releaseJob(server, job.id());
                    job.setStatus(ForemanJobStatus.RUNNING);
                    job.clearWait();
                    record.update(SettlementProgressPhase.BUILDING, gameTime,
                            "Charter-authorized ordinary shell started after a fresh world and inventory preflight.");
                    foremen.changed();
                    data.changed();
                    return false;
                }
                // A preflight that only lacks materials moves the job into autonomous procurement,
                // provided the zone lies in the range validZone accepts for the anchor.
                if (!validation.missing().isEmpty()) {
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
                // Any other preflight failure blocks the record with the validator's message.
                record.update(SettlementProgressPhase.BLOCKED, gameTime,
                        "Fresh start preflight failed: " + validation.message());
                data.changed();
                return false;
            }
            // Terminal failures are not retried; the record blocks for review showing the last
            // error or status name.
            case CANCELLED, FAILED, REVERTED -> {
                record.update(SettlementProgressPhase.BLOCKED, gameTime,
                        "Build " + job.shortId() + " needs review: "
                                + (job.lastError().isBlank() ? job.status().name() : job.lastError()));
                data.changed();
                return false;
            }
            default -> {
                return false;
            }
        }
    }


    /**
     * complete is false when any cylinder column was unloaded; sourceReadiness then refuses
     * without consulting the planner.
     */
    private record ResourceSnapshot(Map<ResourceLocation, Integer> blocks, Map<ResourceLocation, Integer> items,
            boolean complete) {}


    /**
     * A surveyed anchor at its foundation height plus every planned position currently holding a
     * clearable terrain block.
     */
    private record SiteSurvey(BlockPos anchor, Map<BlockPos, TerrainSource> obstructions) {}

    /**
     * Plans the next district: filters designs by crew specialty, wanted category and resource
     * readiness, then walks ring offsets around the depot inspecting design/site pairs until one
     * has a legal work face and a reachable resource camp, which becomes the record's pending
     * site.
     */
    private static boolean surveyNext(
            ServerLevel level,
            CivilizationSavedData civilization,
            SettlementProgressRecord record,
            MajorCityRecord city,
            long gameTime) {
        // refreshSiteAccessPolicy reports whether it changed the record, and only then is the
        // record flagged.
        if (record.refreshSiteAccessPolicy(gameTime)) {
            civilization.changed();
        }
        // Workers are looked up within 64 blocks of the city centre and exclude foremen busy on
        // jobs or spawn-shield projects.
        List<ForemanEntity> workers = availableWorkers(level, record.sponsorId(), city.center());
        if (workers.isEmpty()) {
            record.update(SettlementProgressPhase.PAUSED, gameTime,
                    "No idle owner-bound survival Foreman is loaded within 64 blocks of the major city.");
            civilization.changed();
            return false;
        }
        // Design choice is limited to specialties present in the loaded crew.
        Set<ForemanSpecialty> specialties = new LinkedHashSet<>();
        workers.forEach(worker -> specialties.add(worker.specialty()));
        // The category comes from the completed count; if no design matches it, the category
        // filter is dropped.
        List<BlueprintDefinition> candidates = ProceduralBuildingCatalog.generated().stream()
                .filter(BlueprintDefinition::autonomousSafe)
                .filter(definition -> specialties.contains(definition.specialty()))
                .filter(definition -> categoryWanted(record.completedBuildings()).includes(definition.category()))
                .toList();
        if (candidates.isEmpty()) {
            candidates = ProceduralBuildingCatalog.generated().stream()
                    .filter(BlueprintDefinition::autonomousSafe)
                    .filter(definition -> specialties.contains(definition.specialty()))
                    .toList();
        }
        if (candidates.isEmpty()) {
            return false;
        }
        // The session is built once per city with offsets ranked by terrain and worker distance
        // around the depot; later passes reuse its cursor and rejection tally.
        SurveySession session = SURVEYS.computeIfAbsent(record.cityId(), key ->
                new SurveySession(orderedSurveyOffsets(level, record.depot(), record.resourceZone(), workers)));
        // Memoised by a copy of the material bill, so designs with identical bills share one
        // planner run; surveyable designs are used only when at least one exists.
        Map<Map<ResourceLocation, Integer>, Boolean> surveyablePlans = new HashMap<>();
        List<BlueprintDefinition> surveyable = candidates.stream()
                .filter(definition -> surveyablePlans.computeIfAbsent(
                        Map.copyOf(definition.materialCounts()),
                        ignored -> hasCompleteSurvivalPlan(definition)))
                .toList();
        if (!surveyable.isEmpty()) {
            candidates = surveyable;
        }
        List<ForemanEntity> surveyCrew = List.copyOf(workers);
        // The snapshot is cached in the session for 400 ticks, so readiness checks within one pass
        // and nearby passes share one cylinder scan.
        ResourceSnapshot snapshot = session.observeResources(
                level, record.depot(), record.resourceZone(), surveyCrew, gameTime);
        Map<Map<ResourceLocation, Integer>, Boolean> readyPlans = new HashMap<>();
        // Readiness is memoised by bill as well; no ready design pauses the record until the next
        // planning pass.
        List<BlueprintDefinition> materializable = candidates.stream()
                .filter(definition -> readyPlans.computeIfAbsent(
                        Map.copyOf(definition.materialCounts()),
                        ignored -> sourceReadiness(level, definition.materialCounts(), record.depot(), snapshot).ready()))
                .toList();
        if (materializable.isEmpty()) {
            record.update(SettlementProgressPhase.PAUSED, gameTime,
                    "No ordinary design has enough observed raw sources in the loaded resource zone; the crew refused to pretend an abstract recipe was obtainable.");
            civilization.changed();
            return false;
        }
        // The catalog ranks designs using a registry key looked up at the city centre
        // (minecraft:plains when absent), the centre's Y, and a seed of the city id hash plus the
        // completed count.
        List<BlueprintDefinition> surveyCandidates = ProceduralBuildingCatalog.recommended(
                materializable,
                level.m_204166_(city.center()).m_203543_()
                        .map(ResourceKey::m_135782_)
                        .orElse(new ResourceLocation("minecraft", "plains")),
                city.center().m_123342_(),
                city.id().hashCode() + record.completedBuildings());
        // The first district considers only designs with the smallest block count, and
        // candidateLimit below drops to one, so the first site search tests one design per offset.
        if (record.completedBuildings() == 0) {
            int smallest = surveyCandidates.stream()
                    .mapToInt(definition -> definition.blocks().size())
                    .min().orElse(0);
            surveyCandidates = surveyCandidates.stream()
                    .filter(definition -> definition.blocks().size() == smallest)
                    .toList();
        }
        // Rotation start: (completed * 17 + city hash) mod size, e.g. 2 completed, hash 5 and 4
        // designs give 39 mod 4 = 3, the fourth design.
        int rotation = Math.floorMod(
                record.completedBuildings() * 17 + city.id().hashCode(), surveyCandidates.size());
        // Number of designs tried per site offset before the cursor moves to the next offset.
        int candidateLimit = record.completedBuildings() == 0
                ? 1
                : Math.min(4, surveyCandidates.size());

        // A pinned survey route is followed until the worker arrives or retainSurveyRoute drops
        // it, in which case the cursor moves on and the pass continues below.
        if (session.routeTarget != null) {
            ForemanEntity routeWorker = session.workerId == null
                    ? null
                    : workers.stream()
                            .filter(worker -> worker.m_20148_().equals(session.workerId))
                            .findFirst().orElse(null);
            boolean arrived = routeWorker != null
                    && SettlementProgressionPolicy.surveyWaypointArrived(
                            routeWorker.m_20183_(), session.routeTarget);
            if (!arrived) {
                boolean routeActive = stageSurveyor(
                        level, session, workers, record.depot(), session.routeTarget, gameTime);
                boolean retained = SettlementProgressionPolicy.retainSurveyRoute(
                        routeActive,
                        session.consecutiveWaypointFailures,
                        session.routeTravelTicks,
                        MAX_SURVEY_WAYPOINT_FAILURES,
                        1800);
                // routeTravelTicks grows by 100 per pass because this runs on planning ticks;
                // retainSurveyRoute compares it with 1800.
                if (retained) {
                    session.routeTravelTicks += 100;
                    record.update(SettlementProgressPhase.SURVEYING, gameTime,
                            (routeActive
                                    ? "A Builder is physically walking toward the pinned survey face "
                                    : "The Builder is retrying the pinned survey face ")
                                    + shortPos(session.routeTarget)
                                    + ". "
                                    + session.rejectionSummary());
                    civilization.changed();
                    return true;
                }
                abandonSurveyRoute(level, session, workers, candidateLimit,
                        routeActive ? "survey route timed out" : "no physical survey step");
            }
        }

        // The lead is the Builder nearest the depot; one on unsafe footing is walked toward the
        // depot before any site is scored.
        ForemanEntity lead = workers.stream()
                .filter(worker -> worker.specialty() == ForemanSpecialty.BUILDER)
                .min(Comparator.comparingDouble(worker -> worker.m_20275_(
                        record.depot().m_123341_() + 0.5,
                        record.depot().m_123342_(),
                        record.depot().m_123343_() + 0.5)))
                .orElse(null);
        if (lead != null && !ForemanSafety.isSafeStandPosition(level, lead.m_20183_())) {
            session.workerId = lead.m_20148_();
            boolean active = stageSurveyor(level, session, workers, record.depot(), record.depot(), gameTime);
            record.update(SettlementProgressPhase.SURVEYING, gameTime, active
                    ? "A Builder is physically reaching safe shoreline before district route survey."
                    : "The city Builder is not on safe footing and no loaded shoreline route is available.");
            civilization.changed();
            return true;
        }

        // Inspects up to 24 design/site pairs; the cursor advances before inspecting so a rejected
        // pair is never retried in the same session, e.g. with candidateLimit 4 the order is site
        // 0 designs 0..3, then site 1.
        int inspected = 0;
        int legalCandidates = 0;
        while (session.siteOffset < session.offsets.size() && inspected < SURVEY_INSPECTIONS_PER_PASS) {
            BlueprintDefinition baseDesign = surveyCandidates.get(
                    (rotation + session.candidateOffset) % surveyCandidates.size());
            // Only workers whose specialty matches the design can become its crew.
            List<ForemanEntity> specialistCrew = workers.stream()
                    .filter(worker -> worker.specialty() == baseDesign.specialty())
                    .toList();
            BlockPos offset = session.offsets.get(session.siteOffset);
            BlockPos candidateAnchor = record.depot().m_121955_(offset);
            session.candidateOffset++;
            if (session.candidateOffset >= candidateLimit) {
                session.candidateOffset = 0;
                session.siteOffset++;
            }
            inspected++;
            SiteSurvey candidate = inspectSite(level, baseDesign, candidateAnchor, record.depot(), record.resourceZone(), session);
            if (candidate == null) {
                continue;
            }
            // Anchors retired earlier are skipped even though the inspection passed.
            if (record.rejectedAnchors().contains(candidate.anchor())) {
                session.reject("previously rejected district");
                continue;
            }
            // Without a specialist on safe footing the pass ends at once rather than burning
            // inspections.
            if (specialistCrew.stream().noneMatch(worker -> ForemanSafety.isSafeStandPosition(level, worker.m_20183_()))) {
                session.reject("surveyor reaching safe shoreline");
                break;
            }
            legalCandidates++;
            // The sponsor id fills safeApproach's owner parameter, used for the gathering work
            // area.
            if (safeApproach(level, candidate, specialistCrew, record.sponsorId(), session.workerId) == null) {
                session.reject("no legal work face");
                continue;
            }
            // A site with a legal face replaces any pinned route, so route state is reset here.
            session.routeTarget = null;
            session.routeTravelTicks = 0;
            session.clearNavigationRoute();
            // The executable design adds foundation columns; its bill is the one checked for a
            // camp, while the record stores only the base design id.
            BlueprintDefinition executableDesign = autonomousSiteBlueprint(level, baseDesign, candidate.anchor());
            ResourceAssignment resources = executableDesign == null ? null : chooseResourceAssignment(
                    level, executableDesign, candidate.anchor(), record.depot(),
                    record.resourceZone(), specialistCrew);
            // legalCandidates already counts this pair, so a site without a reachable camp ends
            // the pass.
            if (resources == null) {
                session.reject("no reachable source-backed resource camp");
                if (legalCandidates >= 1) {
                    break;
                }
                continue;
            }
            // A camp that differs from the current zone moves the record's zone with the depot
            // unchanged.
            if (!resources.center().equals(record.resourceZone())) {
                record.relocate(record.depot(), resources.center(), gameTime);
            }
            // Releasing the survey before storing the pending plan means the next process call
            // takes the preparePendingSite branch.
            releaseSurvey(level, record.cityId());
            record.pending(baseDesign.id(), candidate.anchor(), gameTime, candidate.obstructions().size());
            // The first specialist in UUID order leads, staged within 24 blocks of the anchor with
            // a 100-tick surveying activity.
            lead = specialistCrew.stream().findFirst().orElse(null);
            if (lead != null) {
                lead.beginCoordinatorActivity(ForemanCitizenActivity.SURVEYING, candidate.anchor(),
                        gameTime + 100L);
                lead.setWorking(true);
                lead.stageForProject(candidate.anchor(), 24);
            }
            civilization.changed();
            return true;
        }
        // Offsets remain, so the city stays selected and the progress text reports this pass's
        // inspection count and top rejections.
        if (session.siteOffset < session.offsets.size()) {
            boolean active = session.routeTarget != null
                    && stageSurveyor(level, session, workers, record.depot(),
                            session.routeTarget, gameTime);
            boolean retained = false;
            if (session.routeTarget != null) {
                retained = SettlementProgressionPolicy.retainSurveyRoute(
                        active,
                        session.consecutiveWaypointFailures,
                        session.routeTravelTicks,
                        MAX_SURVEY_WAYPOINT_FAILURES,
                        1800);
                if (retained) {
                    session.routeTravelTicks += 100;
                } else {
                    abandonSurveyRoute(level, session, workers, candidateLimit,
                            active ? "survey route timed out" : "no physical survey step");
                    active = false;
                }
            }
            record.update(SettlementProgressPhase.SURVEYING, gameTime,
                    "Guild surveyors checked " + inspected + " design/site combinations this pass; "
                            + (active ? "a Builder is walking the live survey route. "
                            : retained ? "the Builder is retrying the same audited route after a transient path miss. "
                            : "no candidate in this pass had a reachable survey route. ")
                            + session.rejectionSummary());
            civilization.changed();
            return true;
        }

        // All offsets used: the session is dropped so the next planning pass rebuilds a fresh
        // ordering and tally.
        releaseSurvey(level, record.cityId());
        record.update(SettlementProgressPhase.PAUSED, gameTime,
                "No loaded, protected-structure-safe district site was found beside the depot. " + session.rejectionSummary());
        civilization.changed();
        return false;
    }

    /**
     * Drops a pinned route: the cursor moves past the current pair, the reason is tallied,
     * navigation state is cleared and the assigned worker is stopped.
     */
    private static void abandonSurveyRoute(
            ServerLevel level, SurveySession session, List<ForemanEntity> workers,
            int candidateLimit, String rejection) {
        advanceSurveyCursor(session, candidateLimit);
        session.reject(rejection);
        session.routeTarget = null;
        session.routeTravelTicks = 0;
        session.clearNavigationRoute();
        ForemanEntity worker = session.workerId == null
                ? null
                : workers.stream()
                        .filter(candidate -> candidate.m_20148_().equals(session.workerId))
                        .findFirst().orElse(null);
        if (worker != null) {
            worker.m_21573_().m_26573_();
            worker.setWorking(false);
            worker.clearCoordinatorActivity();
        }
    }


    /**
     * Clears the pending site's terrain one block at a time, or hauls recovered blocks home, and
     * creates the build job once the footprint is clear; travel into the work area, shore escapes
     * and approach stairs are handled on the way.
     */
    private static boolean preparePendingSite(MinecraftServer server, ServerLevel level, CivilizationSavedData data, SettlementProgressRecord record, MajorCityRecord city, long gameTime) {
        BlueprintDefinition blueprint = record.pendingBlueprintId().flatMap(BlueprintManager.INSTANCE::get).orElse(null);
        BlockPos rawAnchor = record.pendingAnchor().orElse(null);
        if (blueprint == null || rawAnchor == null || !blueprint.autonomousSafe()) {
            record.update(SettlementProgressPhase.BLOCKED, gameTime, "The pending structural plan is unavailable.");
            data.changed();
            return false;
        }
        // The worker with the most of the three terrain tool kinds wins; ties go to the nearest to
        // the anchor, then the lowest UUID string.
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
        // The session survives between calls; workerId is updated each call so releaseTerrain
        // stops whichever worker last ran.
        TerrainSession session = TERRAIN.computeIfAbsent(record.cityId(), ignored -> new TerrainSession());
        session.workerId = worker.m_20148_();
        // The persisted note covers a restart, since the session flag lives only in memory.
        boolean delivering = session.deliveringRecovered || SettlementProgressionPolicy.persistedDeliveryIntent(record.note());
        // Before retryAt the worker only keeps its activity, hauling toward the depot or mining at
        // the anchor, and the city stays selected.
        if (gameTime < session.retryAt) {
            worker.beginCoordinatorActivity(delivering ? ForemanCitizenActivity.HAULING : ForemanCitizenActivity.MINING, delivering ? record.depot() : rawAnchor, gameTime + 100);
            return true;
        }
        if (delivering && !record.recoveredMaterials().isEmpty()) {
            return deliverRecovered(level, data, record, worker, session, gameTime);
        }
        BlueprintDefinition siteBlueprint;
        Map<BlockPos, TerrainSource> obstructions;
        // The cached plan is reused only for the same blueprint and anchor; any harvest or failure
        // clears it so the next call recomputes obstructions from the world.
        if (session.cachedSiteBlueprint != null
                && blueprint.id().equals(session.cachedBlueprintId)
                && rawAnchor.equals(session.cachedAnchor)
                && session.cachedObstructions != null) {
            siteBlueprint = session.cachedSiteBlueprint;
            obstructions = session.cachedObstructions;
        } else {
            siteBlueprint = autonomousSiteBlueprint(level, blueprint, rawAnchor);
            // currentObstructions gets the depot for its exclusion radius and the anchor's Y as
            // the supported foundation height.
            obstructions = siteBlueprint == null ? null : currentObstructions(level,
                    siteBlueprint.compile(rawAnchor, BlueprintRotation.NORTH), record.depot(), rawAnchor.m_123342_());
            if (siteBlueprint != null && obstructions != null) {
                session.cachedBlueprintId = blueprint.id();
                session.cachedAnchor = rawAnchor.m_7949_();
                session.cachedSiteBlueprint = siteBlueprint;
                session.cachedObstructions = Map.copyOf(obstructions);
                obstructions = session.cachedObstructions;
            }
        }
        // Without a buildable foundation the site is dropped; carried cargo is delivered first so
        // nothing stays stranded with the worker.
        if (siteBlueprint == null) {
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
        Map<BlockPos, TerrainSource> plannedObstructions = obstructions;
        // Sum of all recorded recovered item counts, compared with the 64 threshold to decide
        // whether to haul now.
        int recoveredTotal = record.recoveredMaterials().values().stream().mapToInt(Integer::intValue).sum();
        if (SettlementProgressionPolicy.shouldDeliverRecovered(recoveredTotal, obstructions.isEmpty(), delivering, TERRAIN_DELIVERY_THRESHOLD)) {
            return deliverRecovered(level, data, record, worker, session, gameTime);
        }
        // A clear footprint ends terrain work: the session is released and the build job created
        // from the foundation-extended design.
        if (obstructions.isEmpty()) {
            releaseTerrain(level, record.cityId());
            return createBuildJob(server, level, data, record, siteBlueprint, rawAnchor, worker, gameTime);
        }
        worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING, rawAnchor, gameTime + 100);
        record.update(SettlementProgressPhase.CLEARING, gameTime,
                "Preparing the district with real tools; " + obstructions.size() + " planned position(s) remain occupied.");
        data.changed();
        // A 24-block work area around the anchor bounds all gathering, stair and access cuts for
        // this site.
        int radius = Math.min(24, 32);
        ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(record.sponsorId(),
                level.m_46472_(), rawAnchor, radius);
        // Outside the work area the worker first travels; project staging is cleared so its own
        // roaming does not fight this routing.
        if (!SurvivalGatheringPolicy.insideWorkArea(rawAnchor, radius, worker.m_20183_())) {
            worker.clearProjectStaging();
            // Submerged means in water, or any fluid at the feet or the block below.
            boolean seriouslySubmerged = !(!worker.m_20072_() && level.m_6425_(worker.m_20183_()).m_76178_()
                    && level.m_6425_(worker.m_20183_().m_7495_()).m_76178_());
            boolean safeAtSurface = ForemanSafety.isSafeStandPosition(level, worker.m_20183_());
            // An existing shore target, or being submerged off safe ground, switches to swimming;
            // reaching safe ground clears the target and stops navigation.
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
                    // The shore target lasts 600 calls; past that it falls through to ordinary
                    // entry routing.
                    if (session.shoreTarget != null && ++session.shoreTravelTicks <= TRAVEL_TIMEOUT) {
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
            // An entry waypoint is picked with a reachable stand search near the anchor, or else a
            // progressing one that avoids already visited waypoints.
            if (session.entryTarget == null || !ForemanSafety.isSafeStandPosition(level, session.entryTarget)) {
                session.entryTarget = ForemanSafety.findReachableSafeStandPosition(level, worker, rawAnchor, 8, 12)
                        .orElseGet(() -> ForemanSafety.findProgressingSafeStandPosition(level, worker, rawAnchor,
                                8, 8, session.visitedWaypoints).orElse(null));
                session.nextRepathAt = 0L;
                session.entryRepathAttempts = 0;
            }
            BlockPos staging = session.entryTarget;
            // travelTicks counts calls toward this waypoint; over 600 the travel attempt is
            // abandoned.
            if (staging != null && ++session.travelTicks <= TRAVEL_TIMEOUT) {
                // Squared distance 2.25 means within 1.5 blocks; the waypoint is marked visited
                // and a fresh one is picked next call.
                if (worker.m_20275_(staging.m_123341_() + 0.5, staging.m_123342_(),
                        staging.m_123343_() + 0.5) <= 2.25D) {
                    session.visitedWaypoints.add(staging.m_7949_());
                    // Visited waypoints are capped at 64, evicting the oldest by insertion order.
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
                // Stall ticks count calls on which the worker's block position did not change.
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
                    // Three repath attempts mark the waypoint visited and wait 20 ticks before
                    // choosing another.
                    if (++session.entryRepathAttempts >= 3) {
                        session.visitedWaypoints.add(staging.m_7949_());
                        while (session.visitedWaypoints.size() > 64) {
                            session.visitedWaypoints.remove(session.visitedWaypoints.iterator().next());
                        }
                        session.entryTarget = null;
                        session.entryRepathAttempts = 0;
                        session.stalledTravelTicks = 0;
                        session.nextRepathAt = gameTime + 20L;
                        return true;
                    }
                    boolean repathed = worker.m_21573_().m_26519_(staging.m_123341_() + 0.5,
                            staging.m_123342_(), staging.m_123343_() + 0.5, 1.0D);
                    // A refused path marks the waypoint visited so the next pick avoids it.
                    if (!repathed) {
                        session.visitedWaypoints.add(staging.m_7949_());
                        session.entryTarget = null;
                        session.entryRepathAttempts = 0;
                    }
                    session.stalledTravelTicks = 0;
                    session.nextRepathAt = gameTime + 40L;
                }
                // Logs route progress once every 100 game ticks.
                if (gameTime % 100 == 0) {
                    LOGGER.info("City route {}: {} walking {} -> waypoint {} -> district {}; tick={}, attempts={}, navigationDone={}",
                            record.cityId(), worker.m_7755_().getString(), shortPos(worker.m_20183_()),
                            shortPos(staging), shortPos(rawAnchor), session.travelTicks, session.entryRepathAttempts,
                            worker.m_21573_().m_26571_());
                }
                return true;
            }
            // Travel failed; carried cargo goes home first, otherwise the site is resurveyed with
            // the straight-line distance in the note.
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
        // Inside the work area: the worker is staged on the anchor and every travel field is reset
        // so later travel starts clean.
        worker.stageForProject(rawAnchor, radius);
        session.travelTicks = 0;
        session.entryTarget = null;
        session.shoreTarget = null;
        session.shoreTravelTicks = 0;
        session.visitedWaypoints.clear();
        session.nextRepathAt = 0L;
        session.entryRepathAttempts = 0;
        // After an approach cut the worker is walked onto the opened stand for up to 100 calls
        // before more cutting.
        if (session.approachStandTarget != null) {
            BlockPos standTarget = session.approachStandTarget;
            if (worker.m_20183_().equals(standTarget)) {
                session.approachStandTarget = null;
                session.approachStandTicks = 0;
                worker.m_21573_().m_26573_();
            } else {
                // Continues while the stand stays safe within 100 calls and navigation is still
                // running or accepts a new path; otherwise the stand is dropped.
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
        // No active cut: pick a direct obstruction, then a surface access cut, then an approach
        // stair step or cut, in that order.
        if (session.request == null) {
            // Inspect the highest obstructions first, at most eight new candidates per pass.
            Predicate<BlockPos> willStillStandAfterCut = candidate ->
                    !plannedObstructions.containsKey(candidate) && !candidate.equals(session.accessTarget);
            int evaluated = 0;
            // Highest obstructions come first, then lowest X and Z, so clearing runs top-down in a
            // fixed order.
            for (Map.Entry<BlockPos, TerrainSource> candidateEntry : obstructions.entrySet().stream()
                    .sorted(Map.Entry.<BlockPos, TerrainSource>comparingByKey(
                            Comparator.comparingInt(BlockPos::m_123342_).reversed()
                                    .thenComparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_)))
                    .toList()) {
                if (session.unreachableTargets.contains(candidateEntry.getKey())) {
                    continue;
                }
                // At most eight candidates are inspected per call; the occupied-by-entity case
                // undoes its count below.
                if (++evaluated > 8) {
                    break;
                }
                TerrainSource source = candidateEntry.getValue();
                ForemanGatheringExecutor.CandidateInspection inspection = ForemanGatheringExecutor.inspectLoadedCandidate(
                        level, worker, area, source.block(), candidateEntry.getKey(), willStillStandAfterCut);
                if (!inspection.valid()) {
                    // A source with a living entity over it is only occupied, not unreachable: it is
                    // inspected again on each pass, outside the eight, until the entity moves on.
                    if (!inspection.detail().contains("supports a living entity")) {
                        session.unreachableTargets.add(candidateEntry.getKey());
                    } else {
                        evaluated--;
                    }
                    session.lastRejection = inspection.detail();
                    continue;
                }
                // The tool rule is attached only when the block-state check at that position
                // holds; the last argument marks tool-free sources.
                Optional<ResourceLocation> tool = level.m_8055_(candidateEntry.getKey()).m_60834_()
                        ? source.tool() : Optional.empty();
                session.request = new ForemanGatheringExecutor.Request(source.item(), 1, source.block(),
                        candidateEntry.getKey(), tool, source.tool().isEmpty());
                session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
                session.accessTarget = null;
                break;
            }
            // No direct face: open a surface cut above a buried obstruction, then try an approach
            // stair.
            if (session.request == null) {
                selectSurfaceAccessCut(level, worker, area, obstructions, session);
            }
            if (session.request == null) {
                selectApproachStairCut(level, worker, area, rawAnchor, obstructions, session);
            }
            // An approach stand was chosen rather than a cut, so the worker walks it next call.
            if (session.request == null && session.approachStandTarget != null) {
                record.update(SettlementProgressPhase.CLEARING, gameTime,
                        "Builder is walking a bounded physical approach toward the surveyed district.");
                data.changed();
                return true;
            }
            if (session.request == null) {
                // Every obstruction is unreachable: deliver cargo, then resurvey; a partial set
                // blocks the record for manual widening instead.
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
        // Guards the executor's safety checks: planned obstructions and the access target may be
        // disturbed, anything else must stay standing.
        Predicate<BlockPos> terrainGuard = candidate -> !plannedObstructions.containsKey(candidate)
                && !candidate.equals(session.accessTarget);
        ForemanGatheringExecutor.StepResult result =
                ForemanGatheringExecutor.step(level, worker, area, session.request, session.progress, terrainGuard);
        worker.beginCoordinatorActivity(ForemanCitizenActivity.MINING, session.request.sourcePosition(), gameTime + 100);
        // Movement and mining return true so the city stays selected mid-cut.
        if (result.status() == ForemanGatheringExecutor.Status.MOVING
                || result.status() == ForemanGatheringExecutor.Status.MINING) {
            session.progress = result.progress();
            return true;
        }
        worker.m_21573_().m_26573_();
        worker.setWorking(false);
        // A harvest records each drop with its count into recoveredMaterials, since the items are
        // in the worker's inventory and must reach the depot.
        if (result.status() == ForemanGatheringExecutor.Status.HARVESTED
                || result.status() == ForemanGatheringExecutor.Status.COMPLETE) {
            BlockPos cutPosition = session.request.sourcePosition();
            boolean completedApproachStep = cutPosition.equals(session.approachTarget);
            for (ItemStack drop : result.harvested()) {
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(drop.m_41720_());
                if (itemId != null && drop.m_41613_() > 0) {
                    record.addRecovered(itemId, drop.m_41613_());
                }
            }
            session.request = null;
            session.progress = null;
            session.accessTarget = null;
            session.approachTarget = null;
            // A finished approach cut counts toward the 48-cut cap and, if a safe stand is beside
            // it, walks the worker on when that stand is nearer the anchor.
            if (completedApproachStep) {
                session.approachCuts++;
                // Stand on the newly opened face only if it brings the worker closer to the district.
                session.approachStandTarget = ForemanSafety.findSafeStandPosition(level, cutPosition, 1, 1)
                        .filter(candidate -> candidate.m_123331_(rawAnchor)
                                < worker.m_20183_().m_123331_(rawAnchor))
                        .orElse(null);
                session.approachStandTicks = 0;
            }
            // The world changed, so the retry delay, unreachable set and site cache are reset and
            // obstructions recomputed next call.
            session.retryAt = 0L;
            session.unreachableTargets.clear();
            session.invalidateSiteCache();
            data.changed();
            return false;
        }
        // Only navigation failures mark the source unreachable; other UNSAFE details fall to the
        // stop handling below.
        if (result.status() == ForemanGatheringExecutor.Status.UNSAFE
                && isNavigationFailureDetail(result.detail())) {
            session.unreachableTargets.add(session.request.sourcePosition());
            session.request = null;
            session.progress = null;
            session.accessTarget = null;
            session.invalidateSiteCache();
            // When every obstruction is unreachable, cargo is delivered first, then an approach
            // stair is tried, and only then is the site resurveyed.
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
        // Other stops clear the cut; NEED_TOOL and PERMISSION_DENIED block the record, everything
        // else pauses it, and NEED_TOOL retries after 2400 ticks instead of 100.
        session.request = null;
        session.progress = null;
        session.accessTarget = null;
        session.invalidateSiteCache();
        record.update(result.status() == ForemanGatheringExecutor.Status.NEED_TOOL
                        || result.status() == ForemanGatheringExecutor.Status.PERMISSION_DENIED
                        ? SettlementProgressPhase.BLOCKED : SettlementProgressPhase.PAUSED,
                gameTime, "Terrain preparation stopped safely: " + result.detail());
        session.retryAt = gameTime + (result.status() == ForemanGatheringExecutor.Status.NEED_TOOL ? REQUIRED_TOOL_RETRY : 100L);
        data.changed();
        return false;
    }


    /**
     * A terrain block at the top of a column over a buried obstruction, with how far that
     * obstruction lies below it.
     */
    private record TerrainAccess(BlockPos position, TerrainSource source, int depth) {
    }

    /**
     * Picks one surface block to cut above a buried obstruction so the obstruction gets an exposed
     * face; sets the session's request and access target and returns true, or false when none
     * inspects as valid.
     */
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
            // The column top is the heightmap height minus one; e.g. heightmap 70 over a source at
            // Y 66 gives top 69 and depth 3, within the six-block limit.
            int air = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, source.m_123341_(), source.m_123343_()) - 1;
            int depth = air - source.m_123342_();
            // Only sources buried at most six blocks below the surface are opened from above.
            if (depth <= 0 || depth > MAX_TERRAIN_ACCESS_DEPTH) {
                continue;
            }
            BlockPos target = new BlockPos(source.m_123341_(), air, source.m_123343_());
            // Several buried sources in one column share one top block, which is tried once.
            if (!seen.add(target)) {
                continue;
            }
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(level.m_8055_(target).m_60734_());
            TerrainSource replacement = TERRAIN_SOURCES.get(key);
            // Only top blocks listed in TERRAIN_SOURCES can be cut; others leave that column
            // without access.
            if (replacement != null) {
                candidates.add(new TerrainAccess(target, replacement, depth));
            }
        }
        // Shallowest cuts first, then nearest to the worker, then lowest X and Z.
        candidates.sort(Comparator
                .comparingInt(TerrainAccess::depth)
                .thenComparingDouble(access -> worker.m_20275_(
                        access.position().m_123341_() + 0.5D,
                        access.position().m_123342_(),
                        access.position().m_123343_() + 0.5D))
                .thenComparingInt(access -> access.position().m_123341_())
                .thenComparingInt(access -> access.position().m_123343_()));
        for (TerrainAccess candidate : candidates) {
            // Targets recorded unreachable are skipped, but a failed inspection here does not add
            // to that set.
            if (session.unreachableTargets.contains(candidate.position())) {
                continue;
            }
            // The cut may disturb planned obstructions and itself but nothing else.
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
                session.lastRejection = inspection.detail();
                continue;
            }
            Optional<ResourceLocation> tool = level.m_8055_(candidate.position()).m_60834_()
                    ? candidate.source().tool()
                    : Optional.empty();
            // accessTarget tells preparePendingSite's guards this non-footprint block may be
            // removed.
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
            session.lastRejection = "opening a " + candidate.depth() + "-block surface access cut";
            return true;
        }
        return false;
    }

    /**
     * Walks or cuts one step toward the district when direct faces are unreachable: a safe
     * one-block advance is preferred, else an exposed terrain block on the advance columns is cut.
     */
    private static boolean selectApproachStairCut(
            ServerLevel level,
            ForemanEntity worker,
            ForemanGatheringExecutor.WorkArea area,
            BlockPos destination,
            Map<BlockPos, TerrainSource> sources,
            TerrainSession session
    ) {
        // Refused after 48 approach cuts or while the worker itself stands unsafely.
        if (session.approachCuts >= MAX_APPROACH_CUT_BLOCKS
                || !ForemanSafety.isSafeStandPosition(level, worker.m_20183_())) {
            return false;
        }
        BlockPos standing = worker.m_20183_();
        if (session.approachAdvanceSteps < MAX_APPROACH_ADVANCE_STEPS) {
            // Prefer stepping up when the destination is higher, otherwise level or down.
            int[] preferredOffsets = destination.m_123342_() > standing.m_123342_()
                    ? new int[]{1, 0, -1}
                    : new int[]{0, -1, 1};
            // The first loaded, in-area, safe stand on the policy's advance columns becomes the
            // walk target, counting one advance step.
            for (BlockPos column : SettlementProgressionPolicy.approachAdvanceColumns(standing, destination)) {
                for (int offset : preferredOffsets) {
                    BlockPos stand = column.m_7918_(0, offset, 0);
                    if (loaded(level, stand)
                            && SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), stand)
                            && ForemanSafety.isSafeStandPosition(level, stand)) {
                        session.approachStandTarget = stand.m_7949_();
                        session.approachStandTicks = 0;
                        session.approachAdvanceSteps++;
                        session.lastRejection = "walking a real one-block terrain step toward the district";
                        worker.m_21573_().m_26573_();
                        return true;
                    }
                }
            }
        }
        // Two positions above each advance column are considered for cutting.
        List<BlockPos> exposed = new ArrayList<>();
        for (BlockPos column : SettlementProgressionPolicy.approachAdvanceColumns(standing, destination)) {
            exposed.add(column.m_6630_(2));
            exposed.add(column.m_7494_());
        }
        // Positions nearest the destination horizontally come first, and among equals the higher
        // one, so the stair is opened from the top.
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
            // The survey inspection also requires the worker can reach a footing, with 8 as its
            // reach argument.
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
            // approachTarget makes the harvest branch count this cut as an approach step.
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

    /**
     * Horizontal squared distance ignoring Y; widening to long before subtracting avoids int
     * overflow on far-apart coordinates, e.g. (3,_,4) to (0,_,0) gives 25.
     */
    private static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long dx = first.m_123341_() - (long) second.m_123341_();
        long dz = first.m_123343_() - (long) second.m_123343_();
        return dx * (double) dx + dz * (double) dz;
    }

    /**
     * Hauls recovered cargo to the depot one material per call: swims ashore if submerged, walks a
     * planned route, falls back to depot egress, and when in reach deposits and subtracts what was
     * deposited.
     */
    private static boolean deliverRecovered(
            ServerLevel level,
            CivilizationSavedData data,
            SettlementProgressRecord record,
            ForemanEntity worker,
            TerrainSession session,
            long gameTime
    ) {
        // The first call of a delivery writes the hauling note that persistedDeliveryIntent reads
        // after a restart.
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
        // Out of reach of the depot means still travelling; in reach skips to the deposit at the
        // end.
        if (!MaterialAccess.canInteract(level, worker, record.depot())) {
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.HAULING,
                    record.depot(),
                    gameTime + 100L
            );
            worker.clearProjectStaging();
            // Being in water or having fluid at the feet or below after cutting switches to shore
            // handling.
            boolean drownedAfterLiquidExcavation = worker.m_20072_()
                    || !level.m_6425_(worker.m_20183_()).m_76178_()
                    || !level.m_6425_(worker.m_20183_().m_7495_()).m_76178_();
            boolean onSafeBlock = ForemanSafety.isSafeStandPosition(level, worker.m_20183_());
            // A shore target already set, or being submerged off safe ground, keeps the worker
            // swimming; reaching safe ground clears the shore and depot route.
            if (session.shoreTarget != null || drownedAfterLiquidExcavation && !onSafeBlock) {
                if (onSafeBlock) {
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
                    // Swimming lasts at most 1800 calls and only while swimTowardNearbyFooting
                    // accepts the target.
                    if (shoreline != null
                            && ++session.shoreTravelTicks <= DEPOT_TRAVEL_TIMEOUT
                            && worker.swimTowardNearbyFooting(shoreline, 1.0D)) {
                        worker.setWorking(true);
                        worker.beginCoordinatorActivity(
                                ForemanCitizenActivity.HAULING,
                                shoreline,
                                gameTime + 100L
                        );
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
                    // No reachable shoreline: pause, forget the target and wait 100 ticks; the
                    // cargo stays in the worker's inventory.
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
            // Candidate footings from which the depot can be used; none, or more than 1800 travel
            // calls, pauses with a 100-tick wait.
            List<BlockPos> footings = MaterialAccess.interactionFootings(level, worker, record.depot(), 4, 6, 32);
            if (footings.isEmpty() || ++session.travelTicks > DEPOT_TRAVEL_TIMEOUT) {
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
            // Once egress has begun, later calls go straight to it rather than replanning a walk.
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
            // A new route tries direct navigation to the first eight footings, keeping the first
            // accepted; otherwise a loaded surface route (limits 64 and 8192) is searched.
            if (session.depotRoute.isEmpty()) {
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
                session.nextRepathAt = 0L;
                session.entryRepathAttempts = 0;
            }
            boolean reachedWaypoint = false;
            // Reached waypoints within 1.5 blocks are popped but the last one is kept, since it is
            // the depot footing itself.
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
            // No route at all switches to the egress planner, which can cut a way out.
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
            if (current.equals(session.lastTravelPosition)) {
                session.stalledTravelTicks++;
            } else {
                session.lastTravelPosition = current.m_7949_();
                session.stalledTravelTicks = 0;
            }
            if ((worker.m_21573_().m_26571_()
                    || session.stalledTravelTicks >= 40)
                    && gameTime >= session.nextRepathAt) {
                worker.m_21573_().m_26573_();
                // Three failed repaths clear the walk route and hand over to egress with its step
                // count reset.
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
                // A refused path clears the route so it is rebuilt after the 100-tick wait.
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
            // Progress text and a log line are written once every 100 game ticks.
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
        // In reach: all travel, shore and egress state is reset so the next trip starts clean.
        worker.stageForProject(record.depot(), 12);
        worker.beginCoordinatorActivity(
                ForemanCitizenActivity.HAULING,
                record.depot(),
                gameTime + 100L
        );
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
        // Materials are deposited in ascending id order, one id per call.
        Map.Entry<ResourceLocation, Integer> pending = record.recoveredMaterials()
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).findFirst().orElse(null);
        if (pending == null) {
            return true;
        }
        int carried = MaterialAccess.countInventory(worker, pending.getKey());
        // The recorded amount must exist in the inventory; otherwise the record blocks instead of
        // crediting items that are gone.
        if (carried <= 0) {
            record.update(
                    SettlementProgressPhase.BLOCKED,
                    gameTime,
                    "A recorded terrain delivery is no longer in the worker inventory; no replacement was fabricated."
            );
            data.changed();
            return false;
        }
        // Deposits the smaller of carried and recorded, e.g. 40 carried against 64 recorded moves
        // up to 40 and leaves the rest recorded.
        int transfer = Math.min(carried, pending.getValue());
        int deposited = MaterialAccess.depositItem(
                level,
                record.depot(),
                worker,
                pending.getKey(),
                transfer
        );
        // Nothing accepted means the depot is full; the cargo remains with the worker.
        if (deposited <= 0) {
            record.update(
                    SettlementProgressPhase.PAUSED,
                    gameTime,
                    "The real depot is full; recovered terrain remains with the worker."
            );
            data.changed();
            return false;
        }
        // Only the deposited amount is removed, so a partial deposit leaves the remainder for the
        // next call.
        record.removeRecovered(pending.getKey(), deposited);
        // Delivery ends when nothing is recorded: the unreachable set and retry delay reset and
        // the delivery flag clears.
        if (record.recoveredMaterials().isEmpty()) {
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


    // Walks the Builder and its recovered cargo back to the depot, cutting a bounded survival route where needed.
    private static boolean continueDepotEgress(ServerLevel level, CivilizationSavedData data,
            SettlementProgressRecord record, ForemanEntity foreman, TerrainSession session,
            List<BlockPos> footings, long now) {
        // Refuses beyond 48 blocks horizontally from the depot, since the egress area below is 48
        // blocks around the depot.
        if (footings == null || footings.isEmpty()
                || horizontalDistanceSqr(foreman.m_20183_(), record.depot()) > 48.0D * 48.0D) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "Recovered terrain remains with the Builder; a bounded survival egress cannot reach the depot.");
            data.changed(); return false;
        }
        ForemanGatheringExecutor.WorkArea egressArea = new ForemanGatheringExecutor.WorkArea(
                record.sponsorId(), level.m_46472_(), record.depot(), 48);
        // Before planning, an unsafe or mid-stabilising Builder is first stepped fully onto an
        // adjacent safe footing so planning starts from solid ground.
        if (session.request == null && session.depotEgressRoute.isEmpty()
                && (session.depotStabilizeTarget != null
                || !ForemanSafety.isSafeStandPosition(level, foreman.m_20183_()))) {
            BlockPos stabilizeFooting = session.depotStabilizeTarget;
            // The stored footing is dropped when its chunk is unloaded, it is unsafe, or the
            // Builder can no longer continue a pinned approach to it.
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
                // Centring lasts 100 calls and needs walkTowardNearbyFooting to accept; failure
                // pauses with the cargo kept.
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
                // The stepping note is written only on the first centring call.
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
                // Egress cuts also yield items, so they are added to recoveredMaterials and
                // delivered with the rest.
                for (ItemStack item : mining.harvested()) {
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item.m_41720_());
                    if (itemId != null && item.m_41613_() > 0) {
                        record.addRecovered(itemId, item.m_41613_());
                    }
                }
                session.depotEgressCuts++;
                session.request = null; session.progress = null;
                session.depotEgressTarget = null; session.depotStandTicks = 0;
                record.update(SettlementProgressPhase.CLEARING, now,
                        "Builder cut one real survival block from a bounded stair back to the depot.");
                data.changed(); return true;
            }
            // A failed egress cut keeps all cargo and pauses with the executor's detail.
            session.request = null; session.progress = null; session.depotEgressTarget = null;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The Builder kept every recovered item, but the safe depot egress stopped: "
                    + mining.detail());
            data.changed(); return false;
        }
        // The Builder's current block is the start for transition checks.
        BlockPos actualFooting = foreman.m_20183_().m_7949_();
        // Route footings are consumed only once the Builder has reached their center.
        while (!session.depotEgressRoute.isEmpty()
                && hasReachedFootingCenter(foreman, session.depotEgressRoute.peekFirst())) {
            session.depotEgressRoute.removeFirst(); session.depotEgressSteps++;
            session.depotStandTicks = 0; foreman.m_21573_().m_26573_();
        }
        // Pauses with a 100-tick retry once 96 egress footings have been reached.
        if (session.depotEgressSteps >= MAX_DEPOT_EGRESS_WALK_STEPS) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The bounded survival egress exhausted 96 real walking steps; recovered cargo remains with the Builder.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        // Pauses once 24 egress cuts are spent; no retry delay is set here.
        if (session.depotEgressCuts >= MAX_DEPOT_EGRESS_CUT_BLOCKS) {
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The 48-block survival egress limit was reached; recovered cargo remains with the Builder.");
            data.changed(); return false;
        }
        // A route is planned with the remaining budgets, e.g. after 5 cuts and 30 steps the
        // planner may use 19 cuts and 66 steps.
        if (session.depotEgressRoute.isEmpty()) {
            Optional<CityQuarryEgressPlanner.Route> routePlan =
                    CityQuarryEgressPlanner.planToFootings(level, foreman, egressArea, footings,
                            cell -> false,
                            MAX_DEPOT_EGRESS_CUT_BLOCKS - session.depotEgressCuts,
                            MAX_DEPOT_EGRESS_WALK_STEPS - session.depotEgressSteps);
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
        // The route was just filled or already holds footings, so this only guards an empty
        // planner result.
        if (next == null) return true;
        // A transition without an obstruction can still lack takeoff headroom; that case replans
        // instead of cutting.
        Optional<CityQuarryEgressPlanner.Obstruction> transitionObstruction =
                CityQuarryEgressPlanner.firstTransitionObstruction(
                        level, foreman, actualFooting, next,
                        cell -> false);
        if (transitionObstruction.isEmpty()
                && !CityQuarryEgressPlanner.transitionPassable(level, actualFooting, next)) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The uphill depot step lost safe takeoff headroom; the Builder will replan without teleporting.");
            data.changed(); session.retryAt = now + 100L;
            foreman.m_21573_().m_26573_(); foreman.setWorking(false); return false;
        }
        // With a clear transition, an obstruction at the next footing itself is cut next.
        if (transitionObstruction.isEmpty()) {
            transitionObstruction = CityQuarryEgressPlanner.firstObstruction(
                    level, foreman, next, cell -> false);
        }
        // One block is cut per request; its drop item, block and tool rule come from the planner.
        if (transitionObstruction.isPresent()) {
            CityQuarryEgressPlanner.Obstruction obstruction = transitionObstruction.orElseThrow();
            session.depotEgressTarget = obstruction.position().m_7949_();
            session.request = new ForemanGatheringExecutor.Request(obstruction.dropItemId(), 1,
                    obstruction.blockId(), obstruction.position(),
                    obstruction.toolRuleId(), true);
            session.progress = ForemanGatheringExecutor.Progress.fresh(session.request);
            record.update(SettlementProgressPhase.CLEARING, now,
                    "Builder is cutting one visible block from the planned survival route to the depot.");
            data.changed(); return true;
        }
        // A next footing that became unsafe discards the route so it is replanned from the
        // Builder's real position.
        if (!ForemanSafety.isSafeStandPosition(level, next)) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The planned depot route changed; the Builder will replan from its real position.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        // 100 calls on one step without reaching it discards the route and waits 100 ticks.
        if (++session.depotStandTicks > 100) {
            session.depotEgressRoute.clear(); session.depotStandTicks = 0;
            foreman.m_21573_().m_26573_();
            record.update(SettlementProgressPhase.PAUSED, now,
                    "The Builder could not traverse the planned depot step; it will replan without teleporting.");
            data.changed(); session.retryAt = now + 100L; return false;
        }
        // Adjacent or pinned-approach steps are driven by direct walking; other steps use ordinary
        // navigation, started only when the previous one finished.
        boolean directMove = actualFooting.equals(next)
                || SettlementProgressionPolicy.isAdjacentPhysicalStep(actualFooting, next)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(actualFooting, next);
        // Debug details are logged on the first and eightieth call for the step.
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
        if (foreman == null || footing == null) return false;
        double centerX = footing.m_123341_() + 0.5D;
        double centerZ = footing.m_123343_() + 0.5D;
        double dx = foreman.m_20185_() - centerX, dz = foreman.m_20189_() - centerZ;
        return SettlementProgressionPolicy.hasReachedFootingCenter(foreman.m_20183_(), footing,
                foreman.m_20096_(), dx * dx + dz * dz);
    }

    // Picks the loaded, stand-safe footing next to the Builder that lies closest to the anchor.
    private static BlockPos nearestAdjacentDepotFooting(
            ServerLevel level, ForemanEntity foreman, BlockPos anchor) {
        // Considers the 26 blocks around the Builder; each must be loaded, an adjacent physical
        // step and safe to stand on.
        if (level == null || foreman == null || anchor == null) return null;
        BlockPos origin = foreman.m_20183_();
        java.util.ArrayList<BlockPos> candidates = new java.util.ArrayList<>();
        for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && y == 0 && z == 0) continue;
            BlockPos candidate = origin.m_7918_(x, y, z);
            if (!level.m_7726_().m_5563_(candidate.m_123341_() >> 4, candidate.m_123343_() >> 4)
                    || !SettlementProgressionPolicy.isAdjacentPhysicalStep(origin, candidate)
                    || !ForemanSafety.isSafeStandPosition(level, candidate)) continue;
            candidates.add(candidate.m_7949_());
        }
        // Nearest to the anchor wins, then nearest to the Builder, then lowest Y, X and Z.
        return candidates.stream().min(Comparator.comparingDouble(anchor::m_123331_)
                .thenComparingDouble(origin::m_123331_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_)).orElse(null);
    }

    /**
     * Creates and registers the build job for a cleared site after a volume safety check and a
     * quote; it always returns false so selection may rotate while the job waits its first
     * reconcile.
     */
    private static boolean createBuildJob(MinecraftServer server, ServerLevel level,
            CivilizationSavedData data, SettlementProgressRecord record,
            BlueprintDefinition blueprint, BlockPos origin, ForemanEntity foreman, long now) {
        // The target volume is rechecked because the world may have changed since the last
        // clearing step.
        if (!SettlementPlanningCoordinator.safeTargetVolume(
                level, blueprint, origin, BlueprintRotation.NORTH)) {
            record.update(SettlementProgressPhase.BLOCKED, now,
                    "Terrain changed after preparation; the crew refused to overwrite it.");
            data.changed();
            return false;
        }
        // Jobs use a random id, survival mode, the foreman that cleared the site, the depot as
        // supply and NORTH rotation.
        BuildJob job = new BuildJob(UUID.randomUUID(), record.sponsorId(), foreman.m_20148_(),
                ForemanWorkMode.SURVIVAL, blueprint, level.m_46472_(), origin,
                record.depot(), BlueprintRotation.NORTH);
        foreman.beginCoordinatorActivity(ForemanCitizenActivity.BUILDING,
                origin, now + 100L);
        job.setResourceZone(record.resourceZone());
        ForemanDirector.Validation validation = ForemanDirector.validateQuote(server, job);
        // An invalid quote with nothing missing is a real failure; an invalid one with missing
        // items continues into procurement.
        if (!validation.valid() && validation.missing().isEmpty()) {
            record.update(SettlementProgressPhase.BLOCKED, now,
                    "Build quote failed: " + validation.message());
            data.changed();
            return false;
        }
        // With nothing missing the job is QUOTED and reconcileJob's QUOTED preflight starts it.
        if (validation.missing().isEmpty()) {
            job.setStatus(ForemanJobStatus.QUOTED);
            record.linkJob(job.id(), now, SettlementProgressPhase.SURVEYING,
                    "Physical shell quote is complete and awaiting the automatic fresh start preflight.");
        } else {
            // Procurement needs a zone validZone accepts for this origin; otherwise the record
            // blocks and the job is never added.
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
        // The job is added only after linkJob, so the record never points at a job that was not
        // stored.
        ForemenSavedData.get(server).addJob(job);
        data.changed();
        return false;
    }

    /**
     * Builds square rings of offsets around the depot at radii 12, 16, ..., 48 on a 4-block grid;
     * each ring of radius r holds 2r offsets (24 at radius 12), 600 in total, with Y always 0.
     */
    private static List<BlockPos> surveyOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        for (int radius = 12; radius <= 48; radius += 4) {
            for (int x = -radius; x <= radius; x += 4) {
                offsets.add(new BlockPos(x, 0, -radius));
                offsets.add(new BlockPos(x, 0, radius));
            }
            // Side edges skip the corners already added by the top and bottom edges.
            for (int z = -radius + 4; z <= radius - 4; z += 4) {
                offsets.add(new BlockPos(-radius, 0, z));
                offsets.add(new BlockPos(radius, 0, z));
            }
        }
        return List.copyOf(offsets);
    }

    // Moves the survey cursor back by one candidate, wrapping to the previous site's last candidate.
    private static void rewindSurveyCursor(SurveySession survey, int candidateCount) {
        if (survey == null) return;
        int candidates = Math.max(1, candidateCount);
        if (survey.candidateOffset == 0) {
            survey.siteOffset = Math.max(0, survey.siteOffset - 1);
            survey.candidateOffset = candidates - 1;
        } else {
            survey.candidateOffset--;
        }
    }

    /**
     * Scans this sponsor's jobs in id order for a retired, unplaced job whose cargo is still
     * carried, and records the first one with cargo so it is returned before the next survey.
     */
    private static boolean recordRetiredCityCargo(ServerLevel level, SettlementProgressRecord record,
            ForemenSavedData foremen, long now) {
        // Only runs when no cargo is recorded, so each batch is recorded once.
        if (level == null || record == null || foremen == null || !record.recoveredMaterials().isEmpty()) {
            return false;
        }
        // A retired city job can still hold real cargo in its Foreman's inventory; it is
        // returned before the next survey.
        for (BuildJob job : foremen.allJobs().stream()
                .sorted(Comparator.comparing(found -> found.id().toString())).toList()) {
            // Jobs must match the sponsor, dimension and depot, and the policy must judge them
            // retired, unplaced city cargo.
            if (!job.ownerId().equals(record.sponsorId())
                    || !job.dimension().m_135782_().equals(record.dimension())
                    || !job.supply().equals(record.depot())
                    || !ForemanProcurementPolicy.isRetiredUnplacedCityCargo(job.status(),
                    job.cursor(), record.rejectedAnchors().contains(job.anchor()), job.supplyStatus())) {
                continue;
            }
            ForemanEntity owner = level.m_8791_(job.foremanId()) instanceof ForemanEntity entity
                    && entity.m_6084_() ? entity : null;
            int returned = recordCarriedCityCargo(record, job, owner);
            if (returned > 0) {
                record.update(SettlementProgressPhase.CLEARING, now,
                        "A retired district's " + returned + " real carried block(s) are being returned before the next survey.");
                foremen.changed(); return true;
            }
        }
        return false;
    }

    /**
     * Copies the entity's carried amount of each still-needed material into recoveredMaterials,
     * capped by the job's remaining need and clamping negative needs to zero; returns the total
     * copied.
     */
    private static int recordCarriedCityCargo(SettlementProgressRecord record, BuildJob job, ForemanEntity entity) {
        if (record == null || job == null || entity == null || !entity.m_6084_()) return 0;
        int carried = 0;
        for (var material : job.remainingMaterials().entrySet()) {
            int take = Math.min(Math.max(0, material.getValue()), MaterialAccess.countInventory(entity, material.getKey()));
            if (take <= 0) continue;
            record.addRecovered(material.getKey(), take);
            carried += take;
        }
        return carried;
    }

    /**
     * Finds a Builder carrying recorded cargo and routes it through deliverRecovered using a
     * terrain session marked as delivering.
     */
    private static boolean deliverRetiredCityCargo(
            ServerLevel level, CivilizationSavedData data, SettlementProgressRecord record,
            MajorCityRecord city, long tick) {
        // The Builder carrying the most recorded cargo is chosen, counting per id at most the
        // recorded amount; ties go to the largest UUID string.
        ForemanEntity entity = availableWorkers(level, record.sponsorId(), city.center()).stream()
                .filter(worker -> worker.specialty() == ForemanSpecialty.BUILDER)
                .filter(worker -> record.recoveredMaterials().entrySet().stream()
                        .anyMatch(stored -> MaterialAccess.countInventory(worker, stored.getKey()) > 0))
                .max(Comparator.<ForemanEntity>comparingInt(worker -> record.recoveredMaterials().entrySet().stream()
                        .mapToInt(stored -> Math.min(stored.getValue(),
                                MaterialAccess.countInventory(worker, stored.getKey()))).sum())
                        .thenComparing(worker -> worker.m_20148_().toString()))
                .orElse(null);
        if (entity == null) {
            record.update(SettlementProgressPhase.PAUSED, tick, "Retired city cargo is recorded, but its living loaded Builder is unavailable; nothing was fabricated.");
            data.changed();
            return false;
        }
        // The survey is released because this worker is now needed for hauling.
        releaseSurvey(level, record.cityId());
        entity.setWorkMode(ForemanWorkMode.SURVIVAL);
        TerrainSession terrain = TERRAIN.computeIfAbsent(record.cityId(), ignored -> new TerrainSession());
        terrain.workerId = entity.m_20148_();
        terrain.deliveringRecovered = true;
        return deliverRecovered(level, data, record, entity, terrain, tick);
    }

    /**
     * Moves to the next design for the current site, or to the next site after candidateCount
     * designs; counts below 1 act as 1.
     */
    private static void advanceSurveyCursor(SurveySession survey, int candidateCount) {
        if (survey == null) return;
        survey.candidateOffset++;
        if (survey.candidateOffset >= Math.max(1, candidateCount)) {
            survey.candidateOffset = 0;
            survey.siteOffset++;
        }
    }

    /** Orders survey offsets by footprint tier, then support span and worker distance. */
    private static List<BlockPos> orderedSurveyOffsets(
            ServerLevel level, BlockPos center, BlockPos zone, List<ForemanEntity> workers) {
        // Without a level, centre or workers the fixed ring order is used unchanged.
        if (level == null || center == null || workers == null || workers.isEmpty()) return SURVEY_OFFSETS;
        // Workers' Y values are passed to the tier policy together with the elevation limit.
        List<Integer> prohibited = workers.stream().map(worker -> worker.m_20183_().m_123342_()).toList();
        // Ranked by tier, then support span, then nearest worker, then Manhattan offset size, then
        // X and Z.
        return SURVEY_OFFSETS.stream()
                .map(offset -> surveyOffsetRank(level, center, zone, workers, prohibited, offset))
                .sorted(Comparator.comparingInt(SurveyOffsetRank::tier)
                        .thenComparingInt(SurveyOffsetRank::supportSpan)
                        .thenComparingDouble(SurveyOffsetRank::workerDistance)
                        .thenComparingInt(rank -> Math.abs(rank.offset().m_123341_()) + Math.abs(rank.offset().m_123343_()))
                        .thenComparingInt(rank -> rank.offset().m_123341_())
                        .thenComparingInt(rank -> rank.offset().m_123343_()))
                .map(SurveyOffsetRank::offset)
                .toList();
    }

    /**
     * Scores one offset by sampling a 7 x 7 block of heightmap columns around the candidate
     * anchor.
     */
    private static SurveyOffsetRank surveyOffsetRank(
            ServerLevel level, BlockPos center, BlockPos zone, List<ForemanEntity> workers,
            List<Integer> prohibited, BlockPos offset) {
        BlockPos anchor = center.m_121955_(offset);
        List<Integer> heights = new ArrayList<>(49);
        boolean loaded = true;
        boolean alignmentSafe = true;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos column = anchor.m_7918_(dx, 0, dz);
            // Any unloaded column marks the offset unloaded and unaligned.
            if (!loaded(level, column)) { loaded = false; alignmentSafe = false; continue; }
            int support = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.m_123341_(), column.m_123343_());
            heights.add(support);
            if (!ForemanSafety.isSafeStandPosition(level, new BlockPos(column.m_123341_(), support, column.m_123343_())))
                alignmentSafe = false;
        }
        // A foundation height is computed only when all 49 columns were sampled.
        OptionalInt supportY = loaded && heights.size() == 49 ? SettlementProgressionPolicy.foundationY(heights) : OptionalInt.empty();
        BlockPos proposal = supportY.isPresent() ? new BlockPos(anchor.m_123341_(), supportY.getAsInt(), anchor.m_123343_()) : anchor;
        int tier = SettlementProgressionPolicy.surveyFootprintTier(
                loaded, alignmentSafe,
                supportY.isPresent() && SettlementProgressionPolicy.insideCityRadius(center, proposal)
                        && ForemanProcurementPolicy.validZone(proposal, zone),
                supportY, prohibited, MAX_APPROACH_ELEVATION);
        // Span is highest minus lowest sampled height; e.g. heights between 64 and 67 give 3; no
        // samples give Integer.MAX_VALUE so the offset sorts last within its tier.
        int support = heights.isEmpty() ? Integer.MAX_VALUE
                : heights.stream().mapToInt(Integer::intValue).max().orElse(0)
                        - heights.stream().mapToInt(Integer::intValue).min().orElse(0);
        // Without a foundation height the worker's own Y is used, so only horizontal distance
        // counts.
        double distance = workers.stream().mapToDouble(worker -> worker.m_20275_(
                anchor.m_123341_() + 0.5D, supportY.isPresent() ? supportY.getAsInt() : worker.m_20186_(), anchor.m_123343_() + 0.5D))
                .min().orElse(Double.POSITIVE_INFINITY);
        return new SurveyOffsetRank(offset.m_7949_(), tier, support, distance);
    }

    private static String shortPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Proves one worker can reach a legal footing for the site: an empty site needs only a
     * reachable stand near the anchor, otherwise one of up to eight highest obstructions must have
     * a reachable face.
     */
    private static SurveyApproach safeApproach(
            ServerLevel level, SiteSurvey survey, List<ForemanEntity> workers, UUID cityId, UUID preferred) {
        if (survey == null || workers == null || workers.isEmpty() || cityId == null) return null;
        BlockPos anchor = survey.anchor();
        Comparator<ForemanEntity> order = Comparator.<ForemanEntity>comparingDouble(worker -> worker.m_20275_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D)).thenComparing(worker -> worker.m_20148_().toString());
        // Workers more than 18 blocks above or below the anchor are excluded; the preferred worker
        // sorts first, then nearest, then UUID.
        var eligible = workers.stream()
                .filter(worker -> Math.abs(anchor.m_123342_() - worker.m_20183_().m_123342_()) <= MAX_APPROACH_ELEVATION)
                .sorted(Comparator.<ForemanEntity>comparingInt(worker -> worker.m_20148_().equals(preferred) ? 0 : 1)
                        .thenComparing(order))
                .limit(MAX_SURVEY_ROUTE_WORKERS)
                .toList();
        if (eligible.isEmpty()) return null;
        ForemanEntity worker = eligible.get(0);
        int leveling = Math.min(24, 32);
        if (survey.obstructions().isEmpty())
            return ForemanSafety.findReachableSafeStandPosition(level, worker, anchor, 8, 12, 4)
                    .map(footing -> new SurveyApproach(worker, footing)).orElse(null);
        ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(cityId, level.m_46472_(), anchor, leveling);
        // The survey check allows any site obstruction to be disturbed, but nothing outside the
        // site.
        Predicate<BlockPos> wholeSiteClear = pos -> !survey.obstructions().containsKey(pos);
        for (var obstacle : survey.obstructions().entrySet().stream()
                .sorted(Comparator.<Map.Entry<BlockPos, TerrainSource>>comparingInt(entry -> entry.getKey().m_123342_()).reversed()
                        .thenComparingInt(entry -> entry.getKey().m_123341_())
                        .thenComparingInt(entry -> entry.getKey().m_123343_()))
                .limit(MAX_SURVEY_WORK_FACES).toList()) {
            var inspection = ForemanGatheringExecutor.inspectReachableLoadedCandidateForSurvey(
                    level, worker, area, obstacle.getValue().block(), obstacle.getKey(), wholeSiteClear, 4);
            if (inspection.valid() && inspection.footing() != null)
                return new SurveyApproach(worker, inspection.footing());
        }
        return null;
    }

    /**
     * Checks one design at one anchor and returns the site at its foundation height with its
     * obstructions, or null after tallying a rejection reason in the session.
     */
    private static SiteSurvey inspectSite(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor, BlockPos city, BlockPos zone, SurveySession survey) {
        if (!loaded(level, anchor)) return reject(survey, "unloaded footprint");
        List<FoundationColumn> columns = foundationColumns(level, base, anchor);
        if (columns == null) return reject(survey, "unloaded or incomplete foundation");
        // The foundation height comes from the surface heights of the design's ground-layer
        // columns; empty means supports would exceed six blocks.
        OptionalInt supportY = SettlementProgressionPolicy.foundationY(columns.stream().map(FoundationColumn::surfaceY).toList());
        if (supportY.isEmpty()) return reject(survey, "foundation support depth exceeds six blocks");
        BlockPos proposal = new BlockPos(anchor.m_123341_(), supportY.getAsInt(), anchor.m_123343_());
        // The anchor at foundation height must lie inside the city radius and in the range
        // validZone accepts for the current zone.
        if (!SettlementProgressionPolicy.insideCityRadius(city, proposal) || !ForemanProcurementPolicy.validZone(proposal, zone))
            return reject(survey, "outside city or resource limits");
        BlueprintDefinition blueprint = autonomousSiteBlueprint(level, base, proposal, columns);
        if (blueprint == null) return reject(survey, "foundation supports are unsafe or incomplete");
        List<PlannedBlock> plan = blueprint.compile(proposal, BlueprintRotation.NORTH);
        // Planned positions count as support for blocks above them.
        Set<BlockPos> plannedSupports = plan.stream().map(block -> block.position().m_7949_()).collect(Collectors.toSet());
        Map<BlockPos, TerrainSource> obstructions = new LinkedHashMap<>();
        for (PlannedBlock planned : plan) {
            BlockPos pos = planned.position();
            // Every planned position must be loaded, pass the level's bounds and border checks,
            // and lie outside the depot's exclusion radius.
            if (!loaded(level, pos) || level.m_151570_(pos) || !level.m_6857_().m_61937_(pos) || pos.m_123331_(city) <= DEPOT_NO_BUILD_RADIUS_SQR)
                return reject(survey, "bounds or depot exclusion");
            // Blocks at or below the foundation height need solid ground or a planned block
            // directly under them.
            if (pos.m_123342_() <= proposal.m_123342_() && !safeFoundation(level, pos.m_7495_()) && !plannedSupports.contains(pos.m_7495_()))
                return reject(survey, "unsupported foundation");
            BlockState state = level.m_8055_(pos);
            // Positions that need no clearing are skipped.
            if (state.m_60795_()) continue;
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            TerrainSource source = TERRAIN_SOURCES.get(blockId);
            // A non-null m_7702_ result or a block not in TERRAIN_SOURCES rejects the whole site
            // as protected or non-terrain.
            if (level.m_7702_(pos) != null || source == null) return reject(survey, "protected or non-terrain block");
            if (!safeTerrainEnvelope(level, pos)) return reject(survey, "unsafe terrain neighbor");
            obstructions.put(pos.m_7949_(), source);
            // The site is rejected once the obstructions exceed the policy's per-site block limit.
            if (obstructions.size() > SettlementProgressionPolicy.MAX_TERRAIN_BLOCKS_PER_SITE)
                return reject(survey, "terrain cut exceeds 192 blocks");
        }
        return new SiteSurvey(proposal, Map.copyOf(obstructions));
    }

    /**
     * Convenience overload that samples foundation columns itself; null when any is unloaded.
     */
    private static BlueprintDefinition autonomousSiteBlueprint(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor) {
        List<FoundationColumn> columns = foundationColumns(level, base, anchor);
        return columns == null ? null : autonomousSiteBlueprint(level, base, anchor, columns);
    }

    /**
     * Builds the executable design: the base blocks plus foundation blocks filling each ground
     * column from its surface up to the anchor level, using the column's own block id.
     */
    private static BlueprintDefinition autonomousSiteBlueprint(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor, List<FoundationColumn> columns) {
        if (columns == null || columns.isEmpty()) return null;
        OptionalInt supportY = SettlementProgressionPolicy.foundationY(columns.stream().map(FoundationColumn::surfaceY).toList());
        // The anchor must already sit at the computed foundation height.
        if (supportY.isEmpty() || supportY.getAsInt() != anchor.m_123342_()) return null;
        List<BlueprintDefinition.RelativeBlock> blocks = new ArrayList<>();
        for (FoundationColumn column : columns) {
            OptionalInt support = SettlementProgressionPolicy.foundationSupportDepth(anchor.m_123342_(), column.surfaceY());
            if (support.isEmpty()) return null;
            // The ground block under each column's fill must be a safe foundation.
            if (!safeFoundation(level, new BlockPos(anchor.m_123341_() + column.x(), column.surfaceY() - 1, anchor.m_123343_() + column.z()))) return null;
            // Fills depth-many blocks below the ground layer, e.g. depth 3 adds relative Y -3, -2
            // and -1.
            for (int y = -support.getAsInt(); y < 0; y++)
                blocks.add(new BlueprintDefinition.RelativeBlock(column.x(), y, column.z(), column.blockId()));
        }
        blocks.addAll(base.blocks());
        try {
            return BlueprintDefinition.create(base.id(), base.displayName(),
                    base.description() + " Includes a surveyed, accounted terrain foundation.",
                    base.specialty(), base.category(), base.hazardClass(), base.requiredMods(),
                    base.checklist(), blocks);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Reads the heightmap surface of every column under the design's Y = 0 blocks.
     */
    private static List<FoundationColumn> foundationColumns(
            ServerLevel level, BlueprintDefinition definition, BlockPos anchor) {
        List<FoundationColumn> columns = new ArrayList<>();
        for (var block : definition.blocks()) {
            if (block.y() != 0) continue;
            BlockPos column = new BlockPos(anchor.m_123341_() + block.x(), anchor.m_123342_(), anchor.m_123343_() + block.z());
            if (!loaded(level, column)) return null;
            columns.add(new FoundationColumn(block.x(), block.z(), block.blockId(), level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_())));
        }
        // Null for no ground layer as well as unloaded chunks, so both reject the site.
        return columns.isEmpty() ? null : List.copyOf(columns);
    }

    /**
     * A cut block is allowed only when all six neighbours are loaded, free of fluid, have no block
     * entity and are not hazard or technology blocks, and the block above is not a FallingBlock.
     */
    private static boolean safeTerrainEnvelope(ServerLevel level, BlockPos position) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = position.m_121945_(direction);
            if (!loaded(level, neighbor) || !level.m_6425_(neighbor).m_76178_()) return false;
            BlockState state = level.m_8055_(neighbor);
            if (state.m_155947_() || level.m_7702_(neighbor) != null) return false;
            if (SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(
                    ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) return false;
        }
        return !(level.m_8055_(position.m_7494_()).m_60734_() instanceof FallingBlock);
    }

    /**
     * Tallies the reason and returns null so callers can return it in one expression.
     */
    private static SiteSurvey reject(SurveySession survey, String reason) {
        if (survey != null) survey.reject(reason);
        return null;
    }

    /**
     * Re-reads the footprint against the live world for an already chosen site; null means the
     * site turned unsafe or unclearable, an empty map means it is clear.
     */
    private static Map<BlockPos, TerrainSource> currentObstructions(
            ServerLevel level, List<PlannedBlock> plan, BlockPos anchor, int supportY) {
        Map<BlockPos, TerrainSource> obstructions = new LinkedHashMap<>();
        Set<BlockPos> plannedSupports = plan.stream().map(block -> block.position().m_7949_()).collect(Collectors.toSet());
        for (PlannedBlock planned : plan) {
            BlockPos position = planned.position();
            // The anchor parameter receives the depot, so it is the exclusion radius check.
            if (!loaded(level, position) || position.m_123331_(anchor) <= DEPOT_NO_BUILD_RADIUS_SQR) return null;
            if (position.m_123342_() <= supportY && !safeFoundation(level, position.m_7495_()) && !plannedSupports.contains(position.m_7495_())) return null;
            if (level.m_8055_(position).m_60795_()) continue;
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(position).m_60734_());
            TerrainSource source = TERRAIN_SOURCES.get(blockId);
            if (source == null || level.m_7702_(position) != null) return null;
            obstructions.put(position.m_7949_(), source);
            if (obstructions.size() > SettlementProgressionPolicy.MAX_TERRAIN_BLOCKS_PER_SITE) return null;
        }
        return obstructions;
    }

    /**
     * Ground must be loaded, hold no block entity or fluid, and pass the state's face check
     * against Direction.UP.
     */
    private static boolean safeFoundation(ServerLevel level, BlockPos position) {
        if (!loaded(level, position) || level.m_7702_(position) != null || !level.m_6425_(position).m_76178_()) return false;
        return level.m_8055_(position).m_60783_(level, position, Direction.UP);
    }

    private record SurveyApproach(ForemanEntity worker, BlockPos footing) {
        /**
         * Footing is normalised through m_7949_ whenever given.
         */
        private SurveyApproach {
            footing = footing == null ? null : footing.m_7949_();
        }
    }
    private record FoundationColumn(int x, int z, ResourceLocation blockId, int surfaceY) {}
    private record SurveyOffsetRank(BlockPos offset, int tier, int supportSpan, double workerDistance) {}


    /**
     * Loaded survival foremen of the owner within 64 blocks of the given point that are not busy
     * on a job or spawn-shield project, sorted by UUID string.
     */
    private static List<ForemanEntity> availableWorkers(ServerLevel level, UUID ownerId, BlockPos depot) {
        ForemenSavedData data = ForemenSavedData.get(level.m_7654_());
        Set<UUID> busy = new LinkedHashSet<>();
        // Busy jobs mark their foreman and every member of an attached spawn-shield project.
        for (BuildJob job : data.allJobs()) if (job.workerBusy()) {
            busy.add(job.foremanId());
            data.spawnShieldProjectForJob(job.id()).ifPresent(project -> {
                project.builderId().ifPresent(busy::add);
                project.engineerId().ifPresent(busy::add);
                project.defenseId().ifPresent(busy::add);
            });
        }
        return level.m_6443_(ForemanEntity.class, new AABB(depot).m_82400_(CITY_WORK_RADIUS),
                e -> e.m_6084_() && e.isOwnedBy(ownerId)
                && e.workMode() == ForemanWorkMode.SURVIVAL && !busy.contains(e.m_20148_()))
            .stream().sorted(Comparator.comparing(e -> e.m_20148_().toString())).toList();
    }

    /** Living survival foremen assigned to the job, sorted by UUID. */
    private static List<ForemanEntity> assignedJobWorkers(
            ServerLevel level,
            ForemenSavedData data,
            BuildJob job) {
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
            if (!(level.m_8791_(id) instanceof ForemanEntity worker) || !worker.m_6084_()
                    || !worker.isOwnedBy(job.ownerId())
                    || worker.workMode() != ForemanWorkMode.SURVIVAL) continue;
            workers.add(worker);
        }
        workers.sort(Comparator.comparing(worker -> worker.m_20148_().toString()));
        return List.copyOf(workers);
    }

    /**
     * Finds the nearest owned survival Builder not reserved by another busy job; workers on the
     * damaged job stay eligible.
     */
    private static ForemanEntity replacementCityBuilder(ServerLevel level,
            ForemenSavedData data, BuildJob damaged, BlockPos destination) {
        if (level == null || data == null || damaged == null || destination == null) return null;
        Set<UUID> reserved = new LinkedHashSet<>();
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

    /**
     * Counts items in the depot and in the inventories of all living owned foremen near the depot,
     * and raises the record's storage tier when the counted inventory reaches a higher one.
     */
    private static void observeStorage(ServerLevel level, CivilizationSavedData data,
            SettlementProgressRecord record, Container depot, long gameTime) {
        Map<ResourceLocation, Integer> inventory = new LinkedHashMap<>();
        collect(inventory, depot);
        for (ForemanEntity worker : level.m_6443_(ForemanEntity.class,
                new AABB(record.depot()).m_82400_(CITY_WORK_RADIUS),
                candidate -> candidate.m_6084_() && candidate.isOwnedBy(record.sponsorId())))
            collect(inventory, worker.inventory());
        SettlementStorageTier tier = SettlementStorageTier.observed(inventory, true);
        // The tier only rises; a drop in stock never lowers it.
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
            if (id != null) counts.merge(id, stack.m_41613_(), Integer::sum);
        }
    }

    /**
     * Counts how many of three item tags are matched by the held item or any inventory slot,
     * giving 0..3.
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

    /**
     * Advances the city's culture stage from the completed count and storage tier; space
     * witnessing counts only when the culture needs no contact or was contacted.
     */
    private static void updateCultureStage(MinecraftServer server,
            SettlementProgressRecord record, long gameTime) {
        MajorCityRecord city = CivilizationSavedData.get(server).city(record.cityId()).orElse(null);
        if (city == null) return;
        CultureSavedData cultures = CultureSavedData.get(server);
        CultureRecord culture = cultures.culture(city.cultureId()).orElse(null);
        if (culture == null) return;
        boolean contactions = !culture.kind().contactRequired() || culture.contacted();
        CultureStage next = SettlementProgressionPolicy.stageFor(record.completedBuildings(),
                record.storageTier(), contactions && cultures.spaceWitnessed());
        // Stages only move forward.
        if (next.ordinal() > culture.stage().ordinal())
            cultures.put(culture.withStageMilestone(next, gameTime,
                    "The chartered city completed real districts and reached "
                            + record.storageTier().displayName + "."));
    }

    /**
     * Six-step category cycle by completed count: 0 and 2 civic, 1 and 4 survival, 3 and 5
     * industry; e.g. 7 maps to 1, survival.
     */
    private static BuildCategory categoryWanted(int cycle) {
        return switch (Math.floorMod(cycle, 6)) {
            case 0, 2 -> BuildCategory.CIVIC;
            case 1, 4 -> BuildCategory.SURVIVAL;
            case 3, 5 -> BuildCategory.INDUSTRY;
            default -> BuildCategory.ALL;
        };
    }

    /**
     * Removes the city's terrain session and, if its worker is loaded, clears any shown block
     * progress at the active source with -1 and stops the worker.
     */
    private static void releaseTerrain(ServerLevel level, UUID jobId) {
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

    /**
     * Moves the survey worker one waypoint toward a destination, handling deep water, adjacent
     * steps and stalled navigation; true means movement is active.
     */
    private static boolean stageSurveyor(ServerLevel level, SurveySession session,
            List<ForemanEntity> workers, BlockPos projectCenter, BlockPos destination,
            long gameTime) {
        ForemanEntity worker = session.workerId == null ? null : workers.stream()
                .filter(candidate -> candidate.m_20148_().equals(session.workerId)).findFirst().orElse(null);
        // Without a remembered worker, the Builder nearest the destination is chosen, else the
        // nearest worker of any kind.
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
        // A new destination clears the old waypoint state.
        session.prepareNavigationDestination(destination);
        worker.stageForProject(projectCenter, CITY_WORK_RADIUS);
        BlockPos feet = worker.m_20183_();
        // In water, or fluid at the feet or in the three blocks beneath them.
        boolean deepWater = !(!worker.m_20072_() && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7495_()).m_76178_()
                && level.m_6425_(feet.m_6625_(2)).m_76178_()
                && level.m_6425_(feet.m_6625_(3)).m_76178_());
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
            // Arrival clears the waypoint and failure count and drops it from the rejected set.
            if (SettlementProgressionPolicy.surveyWaypointArrived(current, waypoint)) {
                session.rememberReachedWaypoint(waypoint);
                worker.m_21573_().m_26573_();
            } else {
                boolean waypointProgress = session.lastWaypointPosition != null
                        && !session.lastWaypointPosition.equals(current)
                        && ForemanSafety.isMeaningfulProgress(session.lastWaypointPosition,
                        current, session.navigationDestination);
                // Stall ticks advance by 100 per call without movement, since this runs on
                // planning ticks.
                session.waypointStalledTicks = SettlementProgressionPolicy.surveyWaypointStallTicks(
                        session.lastWaypointPosition, current, session.waypointStalledTicks, 100);
                session.lastWaypointPosition = current;
                // With navigation finished and not stalled out, a direct step to an adjacent safe
                // waypoint is tried.
                if (worker.m_21573_().m_26571_()
                        && session.waypointStalledTicks < SURVEY_WAYPOINT_STALL_TIMEOUT
                        && driveAdjacentSurveyStep(level, worker, current, waypoint)) {
                    worker.setWorking(true);
                    worker.beginCoordinatorActivity(
                            ForemanCitizenActivity.SURVEYING,
                            waypoint,
                            gameTime + 100L + 20L);
                    return true;
                }
                // Finished navigation that still made real progress records the waypoint so it is
                // not picked again, without counting a failure.
                if (worker.m_21573_().m_26571_()
                        && waypointProgress) {
                    session.rememberProgressingWaypoint(waypoint);
                } else if (!worker.m_21573_().m_26571_()
                        && session.waypointStalledTicks < SURVEY_WAYPOINT_STALL_TIMEOUT) {
                    worker.setWorking(true);
                    worker.beginCoordinatorActivity(
                            ForemanCitizenActivity.SURVEYING,
                            waypoint,
                            gameTime + 100L + 20L);
                    return true;
                }
                // Otherwise the waypoint is rejected and counted; three failures in a row stop the
                // worker.
                session.rejectNavigationWaypoint(waypoint);
                worker.m_21573_().m_26573_();
                if (session.consecutiveWaypointFailures >= 3) {
                    worker.setWorking(false);
                    worker.clearCoordinatorActivity();
                    return false;
                }
            }
        }
        BlockPos stand = ForemanSafety.findProgressingSafeStandPosition(
                level, worker, destination, 8, 3, session.rejectedNavigationWaypoints, 2)
                .orElse(null);
        // Within 12 blocks (144 squared) of the destination, a nearby stand at least 2 blocks away
        // that was not rejected is used instead.
        if (stand == null && worker.m_20183_().m_123331_(destination) <= 144.0)
            stand = ForemanSafety.findReachableSafeStandPosition(
                            level, worker, destination, 5, 8, 4)
                    .filter(candidate -> current.m_123331_(candidate) >= 4.0)
                    .filter(candidate -> !session.rejectedNavigationWaypoints.contains(candidate))
                    .orElse(null);
        // Advance in small, loaded safe waypoints.
        boolean navigated = stand != null && !worker.m_20183_().equals(stand)
                && worker.m_21573_().m_26519_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0.95);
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
            // No waypoint counts a failure, but the activity still points at the destination.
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
        // Only an adjacent, safe stand is driven directly.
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
        // Always returns true so the city stays selected; it only drives or ends the swim.
        if (level == null || session == null || session.shoreTarget == null) return true;
        ForemanEntity worker = session.workerId == null ? null : workers.stream()
                .filter(candidate -> candidate.m_20148_().equals(session.workerId)).findFirst().orElse(null);
        if (worker == null) {
            session.shoreTarget = null;
            session.shoreTravelTicks = 0;
            return true;
        }
        // Reaching safe ground ends the swim.
        if (ForemanSafety.isSafeStandPosition(level, worker.m_20183_())) {
            session.shoreTarget = null;
            session.shoreTravelTicks = 0;
            worker.m_21573_().m_26573_();
            worker.setWorking(false);
            worker.clearCoordinatorActivity();
            return true;
        }
        // Swimming continues while the shore is safe, within 600 calls and accepted by
        // swimTowardNearbyFooting.
        if (ForemanSafety.isSafeStandPosition(level, session.shoreTarget)
                && ++session.shoreTravelTicks <= TRAVEL_TIMEOUT
                && worker.swimTowardNearbyFooting(session.shoreTarget, 1.0)) {
            worker.setWorking(true);
            worker.beginCoordinatorActivity(
                    ForemanCitizenActivity.SURVEYING,
                    session.shoreTarget,
                    gameTime + 20L);
            return true;
        }
        // A failed swim is tallied as a rejection and the worker stopped.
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
        // Only loaded columns within 12 blocks vertically with a safe stand on top count.
        if (level == null || worker == null || !worker.m_6084_()) return null;
        BlockPos origin = worker.m_20183_();
        List<BlockPos> legal = new ArrayList<>();
        // Scan loaded surface columns in growing square rings.
        for (int radius = 2; radius <= MAX_LOADED_SHORE_RADIUS; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only the ring's edge is tested, so each column is checked once.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    BlockPos column = origin.m_7918_(x, 0, z);
                    if (!loaded(level, column)) continue;
                    int surfaceY = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(), column.m_123343_());
                    if (Math.abs(surfaceY - origin.m_123342_()) > MAX_LOADED_SHORE_VERTICAL) continue;
                    BlockPos standing = new BlockPos(column.m_123341_(), surfaceY, column.m_123343_());
                    if (ForemanSafety.isSafeStandPosition(level, standing))
                        legal.add(standing.m_7949_());
                }
            }
            // Without a direction the first ring with hits ends the scan; with one, all rings up
            // to 64 are scanned.
            if (!legal.isEmpty() && intendedCenter == null) break;
        }
        List<BlockPos> directional = intendedCenter == null
                ? List.of()
                : legal.stream()
                        .filter(candidate -> ForemanProcurementPolicy.shorelineMakesProgress(
                                origin, candidate, intendedCenter))
                .toList();
        // Directional candidates are used when any exist; otherwise any legal tile, nearest first.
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





    /**
     * Removes the city's survey session and, if its worker is loaded, stops it.
     */
    private static void releaseSurvey(ServerLevel level, UUID cityId) {
        SurveySession session = SURVEYS.remove(cityId);
        if (session == null || session.workerId == null || level == null) return;
        if (level.m_8791_(session.workerId) instanceof ForemanEntity worker) {
            worker.setWorking(false);
            worker.m_21573_().m_26573_();
            worker.clearProjectStaging();
            worker.clearCoordinatorActivity();
        }
    }

    /**
     * Chunk coordinates come from an arithmetic shift, so X = -1 maps to chunk -1.
     */
    private static boolean loaded(ServerLevel level, BlockPos position) {
        return level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }

    /**
     * Rebuilds AUTONOMY_TICKETS from Forge's saved entity tickets for this level, dropping tickets
     * for missing, disabled, wrong-dimension, non-operator or oversized leases.
     */
    public static void validateAutonomyTickets(
            ServerLevel level,
            ForgeChunkManager.TicketHelper tickets
    ) {
        CivilizationSavedData saved = CivilizationSavedData.get(level.m_7654_());
        ResourceLocation dimension = level.m_46472_().m_135782_();
        // Iterates a copy because removeAllTickets changes the helper's map.
        for (var ticket : new LinkedHashMap<>(tickets.getEntityTickets()).entrySet()) {
            var record = saved.settlementProgress(ticket.getKey()).orElse(null);
            if (record == null
                    || !record.enabled()
                    || !record.dimension().equals(dimension)
                    || !ForemanMutationAuthority.isOperator(
                            level.m_7654_(),
                            record.sponsorId()
                    )
                    || ticket.getValue().getSecond().size() > MAX_AUTONOMY_CHUNKS) {
                tickets.removeAllTickets(ticket.getKey());
                AUTONOMY_TICKETS.remove(ticket.getKey());
                continue;
            }
            LinkedHashSet<Long> loadedChunks = new LinkedHashSet<>();
            // The second set of each ticket pair is the one kept as the lease.
            ticket.getValue().getSecond().forEach(loadedChunks::add);
            AUTONOMY_TICKETS.put(
                    ticket.getKey(),
                    new TicketLease(dimension, loadedChunks)
            );
        }
    }

    /**
     * Computes the chunks the city needs now, unforces ones no longer needed and forces new ones,
     * then stores the lease.
     */
    private static void syncAutonomyTickets(
            ServerLevel level,
            SettlementProgressRecord record,
            MajorCityRecord city
    ) {
        // Order sets priority under the 48-chunk cap: city centre, depot, zone, pending anchor,
        // active job, its foreman, then nearby foremen in UUID order.
        LinkedHashSet<Long> desired = new LinkedHashSet<>();
        addChunkSquare(desired, city.center());
        addChunkSquare(desired, record.depot());
        addChunkSquare(desired, record.resourceZone());
        record.pendingAnchor().ifPresent(anchor -> addChunkSquare(desired, anchor));
        record.activeJobId()
                .flatMap(ForemenSavedData.get(level.m_7654_())::job)
                .ifPresent(active -> {
                    addActiveJobChunks(desired, active);
                    if (level.m_8791_(active.foremanId()) instanceof ForemanEntity activeForeman
                            && activeForeman.m_6084_()
                            && activeForeman.isOwnedBy(record.sponsorId())) {
                        addChunkSquare(desired, activeForeman.m_20183_());
                    }
                });
        level.m_6443_(
                        ForemanEntity.class,
                        new AABB(city.center()).m_82400_(CITY_WORK_RADIUS),
                        foreman -> foreman.m_6084_()
                                && foreman.isOwnedBy(record.sponsorId())
                )
                .stream()
                .sorted(Comparator.comparing(
                        foreman -> foreman.m_20148_().toString()
                ))
                .forEach(foreman -> addChunkSquare(
                        desired,
                        foreman.m_20183_()
                ));

        TicketLease existing = AUTONOMY_TICKETS.get(record.cityId());
        ResourceLocation dimension = level.m_46472_().m_135782_();
        // A lease from another dimension is released first so it is unforced in its own level.
        if (existing != null && !existing.dimension().equals(dimension)) {
            releaseAutonomyTickets(level.m_7654_(), record.cityId());
            existing = null;
        }
        Set<Long> current = existing == null
                ? Set.of()
                : existing.chunks();
        // Only chunks leaving the set are unforced and only new chunks forced, so unchanged chunks
        // are never toggled.
        for (Long encoded : current) {
            if (desired.contains(encoded)) continue;
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    record.cityId(),
                    chunk.f_45578_,
                    chunk.f_45579_,
                    false,
                    true
            );
        }
        for (Long encoded : desired) {
            if (current.contains(encoded)) continue;
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    record.cityId(),
                    chunk.f_45578_,
                    chunk.f_45579_,
                    true,
                    true
            );
        }
        AUTONOMY_TICKETS.put(
                record.cityId(),
                new TicketLease(dimension, Set.copyOf(desired))
        );
    }

    // Adds the 3x3 chunk square around a position; a city never forces more than 48 chunks.
    private static void addChunkSquare(LinkedHashSet<Long> target, BlockPos position) {
        // Adds up to 9 chunks, stopping as soon as the set holds 48; e.g. centre, depot and zone
        // in different areas need 27.
        if (position == null || target.size() >= MAX_AUTONOMY_CHUNKS) return;
        int centerX = position.m_123341_() >> 4;
        int centerZ = position.m_123343_() >> 4;
        for (int z = -AUTONOMY_CHUNK_RADIUS; z <= AUTONOMY_CHUNK_RADIUS; z++) {
            for (int x = -AUTONOMY_CHUNK_RADIUS; x <= AUTONOMY_CHUNK_RADIUS; x++) {
                if (target.size() >= MAX_AUTONOMY_CHUNKS) return;
                target.add(ChunkPos.m_45589_(centerX + x, centerZ + z));
            }
        }
    }

    /**
     * Adds the anchor's square and then one chunk per planned block until the cap.
     */
    private static void addActiveJobChunks(
            LinkedHashSet<Long> target,
            BuildJob active
    ) {
        if (active == null || target.size() >= MAX_AUTONOMY_CHUNKS) return;
        addChunkSquare(target, active.anchor());
        for (PlannedBlock block : active.plan()) {
            if (target.size() >= MAX_AUTONOMY_CHUNKS) return;
            BlockPos position = block.position();
            target.add(ChunkPos.m_45589_(
                    position.m_123341_() >> 4,
                    position.m_123343_() >> 4
            ));
        }
    }

    /**
     * Releases every lease except the retained city's; iterates a copy because release removes
     * entries.
     */
    private static void retainOnlyAutonomyTickets(
            MinecraftServer server,
            UUID retainedCityId
    ) {
        for (UUID cityId : List.copyOf(AUTONOMY_TICKETS.keySet())) {
            if (!cityId.equals(retainedCityId)) {
                releaseAutonomyTickets(server, cityId);
            }
        }
    }

    private static void releaseAllAutonomyTickets(MinecraftServer server) {
        for (UUID cityId : List.copyOf(AUTONOMY_TICKETS.keySet())) {
            releaseAutonomyTickets(server, cityId);
        }
    }

    /**
     * Removes the lease and unforces its chunks in the lease's dimension; a missing level leaves
     * nothing to unforce.
     */
    private static void releaseAutonomyTickets(
            MinecraftServer server,
            UUID cityId
    ) {
        TicketLease lease = AUTONOMY_TICKETS.remove(cityId);
        if (lease == null || server == null) return;
        ServerLevel level = server.m_129880_(dimension(lease.dimension()));
        if (level == null) return;
        for (Long encoded : lease.chunks()) {
            ChunkPos chunk = new ChunkPos(encoded);
            ForgeChunkManager.forceChunk(
                    level,
                    "tideforge_foremen",
                    cityId,
                    chunk.f_45578_,
                    chunk.f_45579_,
                    false,
                    true
            );
        }
    }

    /**
     * Empty bills count as incomplete.
     */
    static boolean hasCompleteSurvivalPlan(BlueprintDefinition blueprint) {
        return blueprint != null
                && !blueprint.materialCounts().isEmpty()
                && ProcurementPlanner.plan(
                blueprint.materialCounts(),
                Map.of(),
                ForemanProcurementCatalogs.SURVIVAL_V1
        ).complete();
    }

    /**
     * Finds a camp for a new site: the current zone, then each crew member's position and axis
     * points 4..24 blocks away, checked for zone range, loading, source readiness and physical
     * reach.
     */
    private static ResourceAssignment chooseResourceAssignment(
            ServerLevel level,
            BlueprintDefinition blueprint,
            BlockPos selectedZone,
            BlockPos depot,
            BlockPos observedBlock,
            List<ForemanEntity> members
    ) {
        if (level == null
                || blueprint == null
                || selectedZone == null
                || depot == null
                || members == null
                || members.isEmpty()) {
            return null;
        }

        LinkedHashSet<BlockPos> sources = new LinkedHashSet<>();
        if (observedBlock != null) sources.add(observedBlock.m_7949_());

        for (ForemanEntity member : members) {
            sources.add(member.m_20183_().m_7949_());

            // One member gives itself plus 24 axis points; generation stops at 48 candidates.
            for (
                    int distance = 4;
                    distance <= 24
                            && sources.size() < MAX_RESOURCE_ZONE_CANDIDATES;
                    distance += 4
            ) {
                sources.add(member.m_20183_().m_7918_(distance, 0, 0));
                sources.add(member.m_20183_().m_7918_(-distance, 0, 0));
                sources.add(member.m_20183_().m_7918_(0, 0, distance));
                sources.add(member.m_20183_().m_7918_(0, 0, -distance));
            }
        }

        int checked = 0;
        for (BlockPos source : sources) {
            if (++checked > MAX_RESOURCE_ZONE_CANDIDATES) {
                break;
            }
            // The first parameter receives the candidate anchor, so validZone bounds the camp's
            // distance from the district.
            if (!ForemanProcurementPolicy.validZone(selectedZone, source)
                    || !loaded(level, source)) {
                continue;
            }

            ResourceReadiness readiness = sourceReadiness(
                    level,
                    blueprint.materialCounts(),
                    depot,
                    source,
                    members
            );
            if (!readiness.ready()) continue;

            boolean physicallyReachable = false;
            // Reachable means a member is within 10 blocks or a loaded surface route reaches the
            // camp's 10-block area.
            for (ForemanEntity member : members) {
                if (SurvivalGatheringPolicy.insideWorkArea(
                        source,
                        10,
                        member.m_20183_()
                ) || ForemanSafety.findLoadedSurfaceRouteToArea(
                        level,
                        member,
                        source,
                        10,
                        12,
                        96,
                        16_384
                ).isPresent()) {
                    physicallyReachable = true;
                    break;
                }
            }
            if (physicallyReachable) {
                return new ResourceAssignment(
                        source.m_7949_(),
                        readiness.message()
                );
            }
        }
        return null;
    }

    /**
     * Chooses a new camp for an exhausted job from source-centred and compass candidates; at the
     * reconcileJob call the first position is the depot and the second the current zone.
     */
    private static ResourceAssignment chooseRuntimeResourceRelocation(
            ServerLevel level,
            BuildJob job,
            BlockPos selectedZone,
            BlockPos depot,
            List<ForemanEntity> members
    ) {
        if (level == null
                || job == null
                || selectedZone == null
                || depot == null
                || members == null
                || members.isEmpty()) {
            return null;
        }

        // The Builder nearest the second position is the one whose reach is tested.
        ForemanEntity builder = members.stream()
                .filter(member -> member.specialty() == ForemanSpecialty.BUILDER)
                .filter(member -> member.m_6084_() && member.isOwnedBy(job.ownerId()))
                .min(Comparator.comparingDouble(member -> member.m_20275_(
                        depot.m_123341_() + 0.5,
                        depot.m_123342_(),
                        depot.m_123343_() + 0.5
                )))
                .orElse(null);
        if (builder == null) return null;

        // Sensed candidates inside the Builder's 10-block area come first, then by vertical gap,
        // then distance.
        List<BlockPos> sensedCandidates = runtimeSourceCenteredCandidates(
                        level,
                        job,
                        selectedZone,
                        depot,
                        members,
                        builder
                ).stream()
                .sorted(Comparator.comparingInt((BlockPos position) ->
                                SurvivalGatheringPolicy.insideWorkArea(
                                        position,
                                        10,
                                        builder.m_20183_()
                                ) ? 0 : 1)
                        .thenComparingInt(position -> Math.abs(
                                position.m_123342_() - builder.m_20183_().m_123342_()
                        ))
                        .thenComparingDouble(position -> builder.m_20275_(
                                position.m_123341_() + 0.5,
                                position.m_123342_(),
                                position.m_123343_() + 0.5
                        ))
                )
                .toList();
        // Compass candidates are spread around the job anchor, at least 16 blocks from the second
        // position.
        List<BlockPos> candidateSplits = runtimeResourceCandidates(
                level,
                job.anchor(),
                depot
        );
        LinkedHashSet<BlockPos> tested = new LinkedHashSet<>();
        // Repeated resource failures rotate through the remaining candidates.
        int offset = Math.max(0, job.resourceFailureCount() - 3);
        // The nearest sensed camp is always tested, plus one more chosen by the rotation offset
        // among the rest.
        if (!sensedCandidates.isEmpty()) {
            tested.add(sensedCandidates.get(0));
            if (sensedCandidates.size() > 1) {
                tested.add(sensedCandidates.get(
                        1 + Math.floorMod(offset, sensedCandidates.size() - 1)
                ));
            }
        }
        // Compass candidates fill the rest of the three slots, starting at offset * 3, e.g.
        // failures 5 give offset 2 and start index 6 of 20.
        if (!candidateSplits.isEmpty()) {
            int firstOffset = Math.floorMod(offset * RESOURCE_RELOCATION_CANDIDATES_PER_PASS, candidateSplits.size());
            for (
                    int index = 0;
                    tested.size() < RESOURCE_RELOCATION_CANDIDATES_PER_PASS && index < candidateSplits.size();
                    index += 1
            ) {
                tested.add(candidateSplits.get(
                        (firstOffset + index) % candidateSplits.size()
                ));
            }
        }
        if (tested.isEmpty()) {
            RELOCATION_DIAGNOSTICS.put(
                    job.id(),
                    "no loaded candidate camp could be derived"
            );
            return null;
        }
        RELOCATION_DIAGNOSTICS.remove(job.id());

        for (BlockPos candidate : tested) {
            boolean sensedByBuilder = sensedCandidates.contains(candidate);
            // Readiness uses the job's effective demand, with the first position as depot.
            ResourceReadiness readiness = sourceReadiness(
                    level,
                    ForemanProcurementCoordinator.effectiveDemand(job),
                    selectedZone,
                    candidate,
                    members
            );
            if (!readiness.ready()) {
                recordRelocationDiagnostic(
                        job.id(),
                        sensedByBuilder,
                        candidate.m_123344_()
                                + " lacks a complete real bill: "
                                + readiness.message()
                );
                continue;
            }

            boolean physicallyReachable = SurvivalGatheringPolicy.insideWorkArea(
                    candidate,
                    10,
                    builder.m_20183_()
            ) || ForemanSafety.findLoadedSurfaceRouteToArea(
                    level,
                    builder,
                    candidate,
                    10,
                    12,
                    RESOURCE_RELOCATION_ROUTE_RANGE,
                    16_384
            ).isPresent();
            if (!physicallyReachable) {
                recordRelocationDiagnostic(
                        job.id(),
                        sensedByBuilder,
                        candidate.m_123344_()
                                + " has no loaded physical route for the existing Builder"
                );
                continue;
            }

            // The final check is a legal, visible gathering face at the candidate.
            ForemanProcurementCoordinator.GatherWorkInspection work =
                    ForemanProcurementCoordinator.inspectLegalGatherWorkAt(
                            level,
                            job,
                            builder,
                            candidate
                    );
            if (work.valid()) {
                RELOCATION_DIAGNOSTICS.remove(job.id());
                return new ResourceAssignment(
                        candidate.m_7949_(),
                        readiness.message()
                );
            }
            recordRelocationDiagnostic(
                    job.id(),
                    sensedByBuilder,
                    candidate.m_123344_()
                            + " has resources and a route but no safe visible mining face: "
                            + work.detail()
            );
        }
        return null;
    }

    // Keeps only the first diagnostic recorded for a job.
    private static void recordRelocationDiagnostic(
            UUID jobId,
            boolean representativeCandidate,
            String detail
    ) {
        if (!RELOCATION_DIAGNOSTICS.containsKey(jobId)) {
            RELOCATION_DIAGNOSTICS.put(jobId, detail);
        }
    }

    /**
     * Finds camps next to real source blocks of the first material the planner still needs
     * gathered, scanning rings around the given position.
     */
    private static List<BlockPos> runtimeSourceCenteredCandidates(
            ServerLevel level,
            BuildJob job,
            BlockPos selectedZone,
            BlockPos depot,
            List<ForemanEntity> perceivedMembers,
            ForemanEntity builder
    ) {
        // Available items combine what MaterialAccess reports for the Builder at the first
        // position with the other members' inventories.
        Map<ResourceLocation, Integer> availableResources =
                new LinkedHashMap<>(MaterialAccess.availableItems(
                        level,
                        selectedZone,
                        builder
                ));
        for (ForemanEntity member : perceivedMembers) {
            if (member == null || member == builder || !member.m_6084_()) {
                continue;
            }
            MaterialAccess.inventoryItems(member)
                    .forEach((item, quantity) -> availableResources.merge(
                            item,
                            quantity,
                            Integer::sum
                    ));
        }
        // Only the first GATHER action's accepted source blocks are searched for.
        ProcurementAction gather = ProcurementPlanner.plan(
                        ForemanProcurementCoordinator.effectiveDemand(job),
                        availableResources,
                        ForemanProcurementCatalogs.SURVIVAL_V1
                ).actions().stream()
                .filter(action -> action.kind() == ProcurementActionKind.GATHER)
                .findFirst()
                .orElse(null);
        if (gather == null || gather.candidateSourceBlocks().isEmpty()) {
            return List.of();
        }
        Set<ResourceLocation> acceptedBlocks = gather.candidateSourceBlocks();
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        int scannedBlocks = 0;
        // Scan square rings outward from the current zone, near the surface of each loaded column.
        for (int radius = 0; radius <= RESOURCE_SOURCE_CENTER_SCAN_RADIUS; radius += 1) {
            for (int dx = -radius; dx <= radius; dx += 1) {
                for (int dz = -radius; dz <= radius; dz += 1) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int x = depot.m_123341_() + dx;
                    int z = depot.m_123343_() + dz;
                    if (!loaded(level, new BlockPos(
                            x,
                            depot.m_123342_(),
                            z
                    ))) {
                        continue;
                    }

                    int surface = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            x,
                            z
                    );
                    for (
                            int y = surface + 2;
                            y >= surface - RESOURCE_SOURCE_CENTER_VERTICAL_SCAN;
                            y -= 1
                    ) {
                        // Stops after 12,000 block reads, returning what was found.
                        if (++scannedBlocks > MAX_SOURCE_CENTER_INSPECTIONS) {
                            return List.copyOf(candidates);
                        }
                        BlockPos source = new BlockPos(x, y, z);
                        if (!acceptedBlocks.contains(ForgeRegistries.BLOCKS.getKey(
                                level.m_8055_(source).m_60734_()
                        ))) {
                            continue;
                        }
                        // The policy turns a source into a camp position; null or unloaded camps
                        // are skipped.
                        BlockPos campCurrent = ForemanProcurementPolicy.resourceCampForSource(
                                job.anchor(),
                                depot,
                                source
                        );
                        if (campCurrent == null || !level.m_7726_().m_5563_(
                                campCurrent.m_123341_() >> 4,
                                campCurrent.m_123343_() >> 4
                        )) {
                            continue;
                        }

                        // The camp's height is snapped to the surface heightmap at its own column,
                        // not taken from the source. A tree trunk is not ground: the camp on a
                        // trunk's column stands at its foot, where a Builder can reach it.
                        BlockPos camp = new BlockPos(
                                campCurrent.m_123341_(),
                                level.m_6924_(
                                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                        campCurrent.m_123341_(),
                                        campCurrent.m_123343_()
                                ),
                                campCurrent.m_123343_()
                        );
                        while (level.m_8055_(camp.m_7495_()).m_204336_(BlockTags.f_13106_)) camp = camp.m_7495_();
                        // Camps must satisfy validZone for the anchor, lie within 10 blocks of the
                        // source, and differ from the scan centre.
                        if (ForemanProcurementPolicy.validZone(job.anchor(), camp)
                                && SurvivalGatheringPolicy.insideWorkArea(camp, 10, source)
                                && !camp.equals(depot)) {
                            candidates.add(camp.m_7949_());
                            if (candidates.size() >= MAX_SOURCE_CENTER_CANDIDATES) {
                                return List.copyOf(candidates);
                            }
                        }
                    }
                }
            }
        }
        return List.copyOf(candidates);
    }


    /**
     * Compass points at radii 24..64 in steps of 8 (48 at most); diagonals move the full radius on
     * both axes, so they lie radius times about 1.41 away.
     */
    private static List<BlockPos> runtimeResourceCandidates(ServerLevel level, BlockPos anchor, BlockPos center) {
        if (level == null || anchor == null || center == null) {
            return List.of();
        }
        final int[][] compass = {
                {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
        };
        List<BlockPos> candidates = new ArrayList<>();
        for (int radius = 24; radius <= 64; radius += 8) {
            for (int[] normal : compass) {
                int x = anchor.m_123341_() + normal[0] * radius;
                int z = anchor.m_123343_() + normal[1] * radius;
                if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
                    continue;
                }
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                long deltaX = (long) candidate.m_123341_() - center.m_123341_();
                long deltaZ = (long) candidate.m_123343_() - center.m_123343_();
                // Candidates closer than 16 blocks horizontally to the centre are dropped.
                if (deltaX * deltaX + deltaZ * deltaZ >= 16 * 16
                        && ForemanProcurementPolicy.validZone(anchor, candidate)) {
                    candidates.add(candidate.m_7949_());
                }
            }
        }
        return List.copyOf(candidates);
    }

    private static ResourceReadiness sourceReadiness(ServerLevel level, Map<ResourceLocation, Integer> requirements,
            BlockPos depot, BlockPos center, List<ForemanEntity> roster) {
        return sourceReadiness(level, requirements, depot, resourceSnapshot(level, depot, center, roster));
    }

    /**
     * Readiness requires a fully loaded cylinder, a complete survival plan, a sufficient source
     * audit, a crafting table within four blocks when crafting and a furnace beside the depot when
     * smelting.
     */
    private static ResourceReadiness sourceReadiness(ServerLevel level, Map<ResourceLocation, Integer> requirements,
            BlockPos depot, ResourceSnapshot snapshot) {
        if (!snapshot.complete()) {
            return new ResourceReadiness(false, "the complete 10-block resource cylinder is not loaded");
        }
        ProcurementPlan plan = ProcurementPlanner.plan(
                requirements, snapshot.items(), ForemanProcurementCatalogs.SURVIVAL_V1);
        if (!plan.complete()) {
            String reason = plan.blockedReasons().values().stream()
                    .findFirst()
                    .orElse("the survival recipe graph is incomplete");
            return new ResourceReadiness(false, reason);
        }
        ProcurementSourceAudit.Verdict verdict =
                ProcurementSourceAudit.audit(plan, snapshot.blocks(), snapshot.items());
        if (!verdict.sufficient()) {
            return new ResourceReadiness(false, verdict.summary());
        }
        boolean table = plan.actions().stream()
                .anyMatch(action -> action.kind() == ProcurementActionKind.CRAFT);
        boolean furnace = plan.actions().stream()
                .anyMatch(action -> action.kind() == ProcurementActionKind.SMELT);
        if (table && !hasLoadedBlock(level, depot, Blocks.f_50091_, 4)) {
            return new ResourceReadiness(false, "a loaded crafting table is not within four blocks of the depot");
        }
        if (furnace && !hasAdjacentLoadedBlock(level, depot, Blocks.f_50094_)) {
            return new ResourceReadiness(false, "a loaded furnace is not directly beside the depot");
        }
        return new ResourceReadiness(true, verdict.summary());
    }

    /**
     * Counts candidate source blocks in a cylinder of radius 10 and 21 blocks tall around the
     * centre (317 columns, 6657 positions), plus items in the depot and each roster member counted
     * once by UUID.
     */
    private static ResourceSnapshot resourceSnapshot(ServerLevel level, BlockPos depot, BlockPos center,
            List<ForemanEntity> roster) {
        if (level == null || depot == null || center == null) {
            return new ResourceSnapshot(Map.of(), Map.of(), false);
        }
        LinkedHashSet<ResourceLocation> wanted = new LinkedHashSet<>();
        ForemanProcurementCatalogs.allGatherSources().forEach(source -> wanted.addAll(source.candidateSourceBlocks()));
        Map<ResourceLocation, Integer> blocks = new LinkedHashMap<>();
        boolean complete = true;
        int radius = 10;
        // Count candidate source blocks in a vertical cylinder around the center.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Long arithmetic for x*x + z*z; the check keeps columns inside the circle.
                if (x * (long) x + z * (long) z > radius * (long) radius) {
                    continue;
                }
                BlockPos column = center.m_7918_(x, 0, z);
                if (!loaded(level, column)) {
                    complete = false;
                    continue;
                }
                for (int y = -radius; y <= radius; y++) {
                    BlockPos pos = column.m_7918_(0, y, 0);
                    if (level.m_151570_(pos)) {
                        continue;
                    }
                    ResourceLocation id =
                            ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
                    if (wanted.contains(id)) {
                        blocks.merge(id, 1, Integer::sum);
                    }
                }
            }
        }
        Map<ResourceLocation, Integer> items = new LinkedHashMap<>();
        Container depotContainer = MaterialAccess.container(level, depot);
        if (depotContainer != null) {
            collectItems(items, depotContainer);
        }
        if (roster != null) {
            LinkedHashSet<UUID> counted = new LinkedHashSet<>();
            for (ForemanEntity worker : roster) {
                if (worker == null || !worker.m_6084_() || !counted.add(worker.m_20148_())) {
                    continue;
                }
                MaterialAccess.inventoryItems(worker)
                        .forEach((item, count) -> items.merge(item, count, Integer::sum));
            }
        }
        return new ResourceSnapshot(Map.copyOf(blocks), Map.copyOf(items), complete);
    }

    /**
     * Same tally as collect, merged into the target map.
     */
    private static void collectItems(Map<ResourceLocation, Integer> target, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                target.merge(id, stack.m_41613_(), Integer::sum);
            }
        }
    }

    /**
     * Searches a (2r+1) cube, 729 positions for r = 4, skipping unloaded positions.
     */
    private static boolean hasLoadedBlock(ServerLevel level, BlockPos center, Block block, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    if (loaded(level, pos) && level.m_8055_(pos).m_60713_(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks only the six face neighbours.
     */
    private static boolean hasAdjacentLoadedBlock(ServerLevel level, BlockPos center, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos pos = center.m_121945_(direction);
            if (loaded(level, pos) && level.m_8055_(pos).m_60713_(block)) {
                return true;
            }
        }
        return false;
    }

    private static ResourceKey<Level> dimension(ResourceLocation location) {
        return ResourceKey.m_135785_(Registries.f_256858_, location);
    }


    /**
     * Builds 38 entries: 15 ground and stone sources with vanilla mineable tool tags and 23
     * vegetation blocks with no tool.
     */
    private static Map<ResourceLocation, TerrainSource> terrainSources() {
        Map<ResourceLocation, TerrainSource> map = new LinkedHashMap<>();
        source(map, "grass_block", "dirt", "mineable/shovel");
        source(map, "dirt", "dirt", "mineable/shovel");
        source(map, "coarse_dirt", "coarse_dirt", "mineable/shovel");
        source(map, "rooted_dirt", "dirt", "mineable/shovel");
        source(map, "stone", "cobblestone", "mineable/pickaxe");
        source(map, "deepslate", "cobbled_deepslate", "mineable/pickaxe");
        source(map, "andesite", "andesite", "mineable/pickaxe");
        source(map, "granite", "granite", "mineable/pickaxe");
        source(map, "diorite", "diorite", "mineable/pickaxe");
        source(map, "sand", "sand", "mineable/shovel");
        source(map, "red_sand", "red_sand", "mineable/shovel");
        source(map, "gravel", "gravel", "mineable/shovel");
        source(map, "sandstone", "sandstone", "mineable/pickaxe");
        source(map, "red_sandstone", "red_sandstone", "mineable/pickaxe");
        source(map, "clay", "clay_ball", "mineable/shovel");
        vegetation(map, "grass");
        vegetation(map, "tall_grass");
        vegetation(map, "fern");
        vegetation(map, "large_fern");
        vegetation(map, "dead_bush");
        vegetation(map, "dandelion");
        vegetation(map, "poppy");
        vegetation(map, "blue_orchid");
        vegetation(map, "allium");
        vegetation(map, "azure_bluet");
        vegetation(map, "red_tulip");
        vegetation(map, "orange_tulip");
        vegetation(map, "white_tulip");
        vegetation(map, "pink_tulip");
        vegetation(map, "oxeye_daisy");
        vegetation(map, "cornflower");
        vegetation(map, "lily_of_the_valley");
        vegetation(map, "sunflower");
        vegetation(map, "lilac");
        vegetation(map, "rose_bush");
        vegetation(map, "peony");
        vegetation(map, "brown_mushroom");
        vegetation(map, "red_mushroom");
        return Map.copyOf(map);
    }

    static boolean isAutonomousTerrainSource(ResourceLocation block) {
        return block != null && TERRAIN_SOURCES.containsKey(block);
    }

    static boolean terrainSourceRequiresTool(ResourceLocation block) {
        TerrainSource source = block == null ? null : TERRAIN_SOURCES.get(block);
        return source != null && source.tool().isPresent();
    }

    /**
     * Navigation failures are recognised by substrings of the executor's detail text.
     */
    static boolean isNavigationFailureDetail(String detail) {
        if (detail == null) {
            return false;
        }
        return detail.contains("navigation path") || detail.contains("visible footing before timeout");
    }

    private static void source(Map<ResourceLocation, TerrainSource> target, String block, String item, String tool) {
        ResourceLocation blockId = new ResourceLocation("minecraft", block);
        target.put(blockId, new TerrainSource(blockId, new ResourceLocation("minecraft", item),
                Optional.of(new ResourceLocation("minecraft", tool))));
    }

    private static void vegetation(Map<ResourceLocation, TerrainSource> target, String block) {
        ResourceLocation blockId = new ResourceLocation("minecraft", block);
        target.put(blockId, new TerrainSource(blockId, blockId, Optional.empty()));
    }


    /**
     * Terrain work state for one city: active cut, travel and shore targets, depot route and
     * egress progress, approach stair counters and a cached site plan.
     */
    private static final class TerrainSession {
        private ForemanGatheringExecutor.Request request;
        private ForemanGatheringExecutor.Progress progress;
        private UUID workerId;
        private int travelTicks;
        private long retryAt;
        private long nextRepathAt;
        private BlockPos shoreTarget;
        private int shoreTravelTicks;
        private BlockPos entryTarget;
        /**
         * Walking waypoints toward the depot; the last one is kept until egress or delivery.
         */
        private final ArrayDeque<BlockPos> depotRoute = new ArrayDeque<>();
        private boolean deliveringRecovered;
        private boolean depotEgressing;
        private BlockPos depotEgressTarget;
        private BlockPos depotStabilizeTarget;
        private int depotStandTicks;
        private final ArrayDeque<BlockPos> depotEgressRoute = new ArrayDeque<>();
        private int depotEgressCuts;
        private BlockPos accessTarget;
        private BlockPos approachTarget;
        private BlockPos approachStandTarget;
        private int approachCuts;
        private int approachAdvanceSteps;
        private int approachStandTicks;
        private BlockPos lastTravelPosition;
        private int stalledTravelTicks;
        private int entryRepathAttempts;
        private final Set<BlockPos> visitedWaypoints = new LinkedHashSet<>();
        /**
         * Latest rejection reason, quoted in the resurvey note.
         */
        private String lastRejection = "unknown obstruction";
        /**
         * Obstruction or access positions that failed navigation; cleared after any successful cut
         * or delivery.
         */
        private final Set<BlockPos> unreachableTargets = new LinkedHashSet<>();
        private ResourceLocation cachedBlueprintId;
        private BlockPos cachedAnchor;
        private BlueprintDefinition cachedSiteBlueprint;
        private Map<BlockPos, TerrainSource> cachedObstructions;
        private int depotEgressSteps;

        private void invalidateSiteCache() {
            cachedBlueprintId = null;
            cachedAnchor = null;
            cachedSiteBlueprint = null;
            cachedObstructions = null;
        }
    }

    /**
     * Survey state for one city: offset cursor, worker, shore and route navigation, rejection
     * tally and a cached resource snapshot.
     */
    private static final class SurveySession {
        /**
         * 400 ticks of snapshot reuse.
         */
        private static final long RESOURCE_OBSERVATION_TTL = 20L * 20L;
        private final List<BlockPos> offsets;
        private int candidateOffset;
        private int siteOffset;
        private UUID workerId;
        private BlockPos shoreTarget;
        private int shoreTravelTicks;
        private BlockPos routeTarget;
        private int routeTravelTicks;
        private BlockPos navigationDestination;
        private BlockPos navigationWaypoint;
        private BlockPos lastWaypointPosition;
        private int waypointStalledTicks;
        private int consecutiveWaypointFailures;
        private final Set<BlockPos> rejectedNavigationWaypoints = new LinkedHashSet<>();
        private final Map<String, Integer> rejections = new LinkedHashMap<>();
        private ResourceSnapshot resourceObservation;
        private long resourceObservationAt = Long.MIN_VALUE;

        private SurveySession(List<BlockPos> offsets) {
            this.offsets = offsets == null || offsets.isEmpty() ? SURVEY_OFFSETS : List.copyOf(offsets);
        }

        private ResourceSnapshot observeResources(
                ServerLevel level,
                BlockPos anchor,
                BlockPos center,
                List<ForemanEntity> roster,
                long gameTime) {
            // The snapshot is refreshed when absent, older than 400 ticks, or when game time went
            // backwards.
            if (resourceObservation == null
                    || gameTime < resourceObservationAt
                    || gameTime - resourceObservationAt >= RESOURCE_OBSERVATION_TTL) {
                resourceObservation = resourceSnapshot(level, anchor, center, roster);
                resourceObservationAt = gameTime;
            }
            return resourceObservation;
        }

        /**
         * Pins a route target; changing it resets travel ticks and navigation state.
         */
        private void pinRouteTarget(BlockPos target) {
            BlockPos immutable = target == null ? null : target.m_7949_();
            if (!Objects.equals(routeTarget, immutable)) {
                routeTravelTicks = 0;
                clearNavigationRoute();
            }
            routeTarget = immutable;
        }

        private void prepareNavigationDestination(BlockPos destination) {
            BlockPos immutable = destination == null ? null : destination.m_7949_();
            if (!Objects.equals(navigationDestination, immutable)) {
                clearNavigationRoute();
                navigationDestination = immutable;
            }
        }

        private void rememberReachedWaypoint(BlockPos waypoint) {
            if (waypoint != null) {
                rejectedNavigationWaypoints.remove(waypoint);
            }
            navigationWaypoint = null;
            lastWaypointPosition = null;
            waypointStalledTicks = 0;
            consecutiveWaypointFailures = 0;
        }

        /**
         * Progressing waypoints are still added to the rejected set, capped at 32 by evicting the
         * oldest, but the failure count resets.
         */
        private void rememberProgressingWaypoint(BlockPos waypoint) {
            if (waypoint != null) {
                rejectedNavigationWaypoints.add(waypoint.m_7949_());
                while (rejectedNavigationWaypoints.size() > 32) {
                    rejectedNavigationWaypoints.remove(rejectedNavigationWaypoints.iterator().next());
                }
            }
            navigationWaypoint = null;
            lastWaypointPosition = null;
            waypointStalledTicks = 0;
            consecutiveWaypointFailures = 0;
        }

        /**
         * Same cap of 32 as above, but the failure count rises.
         */
        private void rejectNavigationWaypoint(BlockPos waypoint) {
            if (waypoint != null) {
                rejectedNavigationWaypoints.add(waypoint.m_7949_());
                while (rejectedNavigationWaypoints.size() > 32) {
                    rejectedNavigationWaypoints.remove(rejectedNavigationWaypoints.iterator().next());
                }
            }
            navigationWaypoint = null;
            lastWaypointPosition = null;
            waypointStalledTicks = 0;
            consecutiveWaypointFailures++;
        }

        private void clearNavigationWaypoint() {
            navigationWaypoint = null;
            lastWaypointPosition = null;
            waypointStalledTicks = 0;
        }

        /**
         * Resets destination, waypoint, failures and the rejected set.
         */
        private void clearNavigationRoute() {
            navigationDestination = null;
            clearNavigationWaypoint();
            consecutiveWaypointFailures = 0;
            rejectedNavigationWaypoints.clear();
        }

        private void reject(String reason) {
            rejections.merge(reason == null ? "unknown" : reason, 1, Integer::sum);
        }

        /**
         * Reports the three most frequent reasons, ties broken by reason text.
         */
        private String rejectionSummary() {
            return rejections.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue()
                            .reversed()
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(3)
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .reduce((left, right) -> left + ", " + right)
                    .map(value -> "Leading rejections: " + value + ".")
                    .orElse("No rejection detail was recorded.");
        }
    }

}
