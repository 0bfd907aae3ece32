package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

public final class SettlementProgressionCoordinator {

    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {}

    private record TicketLease(ResourceLocation dimension, Set<Long> chunks) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int PLANNING_INTERVAL = 100;
    private static final int CITY_WORK_RADIUS = 64;
    private static final int TERRAIN_DELIVERY_THRESHOLD = 64;
    private static final int MAX_TERRAIN_ACCESS_DEPTH = 6;
    private static final int MAX_APPROACH_CUT_BLOCKS = 48;
    private static final int MAX_APPROACH_ADVANCE_STEPS = 96;
    static final int MAX_DEPOT_EGRESS_CUT_BLOCKS = 24;
    static final int MAX_DEPOT_EGRESS_WALK_STEPS = 96;
    private static final int TRAVEL_TIMEOUT = 600;
    static final int DEPOT_TRAVEL_TIMEOUT = 1_800;
    private static final int REQUIRED_TOOL_RETRY = 20 * 120;
    private static final int SURVEY_INSPECTIONS_PER_PASS = 24;
    private static final int MAX_APPROACH_ELEVATION = 18;
    private static final int MAX_SURVEY_ROUTE_WORKERS = 1;
    private static final int MAX_SURVEY_ROUTE_PATHS = 4;
    private static final int MAX_SURVEY_ROUTE_SITES_PER_PASS = 1;
    private static final int SURVEY_WAYPOINT_STALL_TIMEOUT = 200;
    private static final int MAX_SURVEY_WAYPOINT_FAILURES = 3;
    private static final int MAX_SURVEY_WORK_FACES = 8;
    private static final int MAX_SURVEY_FACE_PATHS = 2;
    private static final int MAX_RESOURCE_ZONE_CANDIDATES = 48;
    private static final int RESOURCE_RELOCATION_CANDIDATES_PER_PASS = 3;
    private static final int RESOURCE_SOURCE_CENTER_SCAN_RADIUS = 20;
    private static final int RESOURCE_SOURCE_CENTER_VERTICAL_SCAN = 12;
    private static final int MAX_SOURCE_CENTER_INSPECTIONS = 12_000;
    private static final int MAX_SOURCE_CENTER_CANDIDATES = 8;
    private static final int RESOURCE_RELOCATION_ROUTE_RANGE = 96;
    private static final int MAX_LOADED_SHORE_RADIUS = 64;
    private static final int MAX_LOADED_SHORE_VERTICAL = 12;
    private static final int MAX_AUTONOMY_CHUNKS = 48;
    private static final int AUTONOMY_CHUNK_RADIUS = 1;
    private static final long DEPOT_NO_BUILD_RADIUS_SQR = 16L;

    private static final Map<UUID, TerrainSession> TERRAIN = new HashMap<>();
    private static final Map<UUID, SurveySession> SURVEYS = new HashMap<>();
    private static final Map<UUID, TicketLease> AUTONOMY_TICKETS = new HashMap<>();
    private static final Map<UUID, Long> RELOCATION_RETRY_TICKS = new HashMap<>();
    private static final Map<UUID, String> RELOCATION_DIAGNOSTICS = new HashMap<>();
    private static final List<BlockPos> SURVEY_OFFSETS = surveyOffsets();
    private static UUID activeCityId;
    private static final Map<ResourceLocation, TerrainSource> TERRAIN_SOURCES = terrainSources();
    private SettlementProgressionCoordinator() {}

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase only, so each tick does one planning step.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        CivilizationSavedData data = CivilizationSavedData.get(server);
        long now = server.m_129783_().m_46467_();
        // Sorting by the city id string gives a fixed order, which the rotation index below relies
        // on.
        List<SettlementProgressRecord> enabled = data.settlementProgress().stream()
                .filter(SettlementProgressRecord::enabled)
                .sorted(Comparator.comparing(record -> record.cityId().toString())).toList();
        // With no enabled charters, all static session state is dropped and every autonomy ticket
        // is released.
        if (enabled.isEmpty()) { activeCityId = null; TERRAIN.clear();
            SURVEYS.clear();
            RELOCATION_RETRY_TICKS.clear();
            releaseAllAutonomyTickets(server); return; }
        // Stays with the current active city while it is still enabled; otherwise it rotates every
        // PLANNING_INTERVAL ticks. For example, now = 1250 with 3 enabled gives 12 mod 3 = 0, the
        // first city. floorMod keeps the index non-negative even if the int cast wraps.
        SettlementProgressRecord record = enabled.stream()
                .filter(candidate -> candidate.cityId().equals(activeCityId)).findFirst()
                .orElse(enabled.get(Math.floorMod((int) (now / PLANNING_INTERVAL),
                        enabled.size())));
        activeCityId = record.cityId();
        // Only the active city keeps its tickets, so at most one charter holds city work tickets
        // at a time.
        retainOnlyAutonomyTickets(server, record.cityId());
        // A false result clears the active city, so the next tick picks one by rotation again.
        if (!process(server, data, record, now)) activeCityId = null;
    }

    /**
     * The job must be linked to an enabled charter whose sponsor owns it.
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
        // A plan that is not itself a charter job still counts if it draws from an enabled
        // charter's depot in the same dimension under the same owner.
        return CivilizationSavedData.get(server).settlementProgress().stream()
                .filter(SettlementProgressRecord::enabled)
                .filter(record -> record.sponsorId().equals(job.ownerId()))
                .filter(record -> record.dimension().equals(job.dimension().m_135782_()))
                .filter(record -> record.depot().equals(job.supply()))
                .anyMatch(record -> SettlementProgressionPolicy.stockpileWithinBuildRange(
                        job.anchor(), record.depot(), true));
    }

    public static void enable(MinecraftServer server, SettlementProgressRecord record) {
        if (server == null || record == null) return;
        record.setEnabled(true, server.m_129783_().m_46467_(), "Charter enabled; the next loaded tick will run a fresh safety survey.");
        // Only a PAUSED job goes back to QUOTED; other statuses are left alone.
        record.activeJobId().flatMap(ForemenSavedData.get(server)::job).ifPresent(job -> {
            if (job.status() == ForemanJobStatus.PAUSED) job.setStatus(ForemanJobStatus.QUOTED); });
        ForemenSavedData.get(server).changed();
        CivilizationSavedData.get(server).changed();
    }

    public static void pause(MinecraftServer server, SettlementProgressRecord record) {
        if (server == null || record == null) return;
        record.setEnabled(false, server.m_129783_().m_46467_(), "Sponsor paused the city program; real jobs and inventory were retained.");
        ForemenSavedData data = ForemenSavedData.get(server);
        record.activeJobId().flatMap(data::job).ifPresent(job -> {
            // Supply goes to manual whatever the status; only active or waiting jobs are moved to
            // PAUSED.
            job.setSupplyMode(ForemanSupplyMode.MANUAL);
            if (job.status() == ForemanJobStatus.RUNNING
                    || job.status() == ForemanJobStatus.WAITING_CHUNK
                    || job.status() == ForemanJobStatus.WAITING_FOREMAN) {
                job.setStatus(ForemanJobStatus.PAUSED);
            }
            ForemanProcurementCoordinator.releaseJob(server, job.id());
            ServerLevel level = server.m_129880_(job.dimension());
            if (level != null && level.m_8791_(job.foremanId()) instanceof ForemanEntity foreman) {
                foreman.setWorking(false);
                foreman.m_21573_().m_26573_();
                foreman.clearProjectStaging();
            }
        });
        ServerLevel resourceLevel = server.m_129880_(dimension(record.dimension()));
        releaseTerrain(resourceLevel, record.cityId());
        releaseSurvey(resourceLevel, record.cityId()); releaseAutonomyTickets(server, record.cityId());
        data.changed(); CivilizationSavedData.get(server).changed();
        // Lets the rotation move on to another charter right away.
        if (record.cityId().equals(activeCityId)) activeCityId = null;
    }

    private static boolean process(MinecraftServer server, CivilizationSavedData data, SettlementProgressRecord record, long now) {
        MajorCityRecord city = data.city(record.cityId()).orElse(null);
        // A city that has moved dimension is treated as gone.
        if (city == null || !city.dimension().equals(record.dimension())) {
            record.update(SettlementProgressPhase.BLOCKED, now, "The chartered major city no longer exists.");
            data.changed(); return false;
        }
        ServerLevel level = server.m_129880_(dimension(record.dimension()));
        // Authority is checked before the level. Losing it releases terrain work and tickets.
        if (!ForemanMutationAuthority.isOperator(server, record.sponsorId())) {
            record.update(SettlementProgressPhase.PAUSED, now, "The charter sponsor no longer has operator mutation authority.");
            data.changed();
            releaseTerrain(level, record.cityId()); releaseAutonomyTickets(server, record.cityId()); return false;
        }
        if (level == null) {
            record.update(SettlementProgressPhase.PAUSED, now, "The chartered dimension is unavailable.");
            data.changed(); releaseAutonomyTickets(server, record.cityId()); return false;
        }
        // Tickets are synced before the loaded checks so the needed chunks can start loading.
        syncAutonomyTickets(level, record, city);
        if (!loaded(level, city.center()) || !loaded(level, record.depot()) || !loaded(level, record.resourceZone())) {
            record.update(SettlementProgressPhase.PAUSED, now, "The capped city work tickets are still loading the city, depot, or resource zone.");
            // Returns true so this city stays active while its chunks load.
            data.changed(); releaseTerrain(level, record.cityId()); return true;
        }
        Container depot = MaterialAccess.container(level, record.depot());
        if (depot == null) {
            record.update(SettlementProgressPhase.BLOCKED, now, "The selected unlocked vanilla barrel or single chest is unavailable.");
            data.changed(); releaseTerrain(level, record.cityId()); return false;
        }
        observeStorage(level, data, record, depot, now);
        if (record.activeJobId().isPresent()) {
            // Reconciling waits until at least PLANNING_INTERVAL / 5 = 20 ticks have passed since
            // the record last changed. Returning false then lets the rotation move on.
            if (now - record.updatedGameTime() < PLANNING_INTERVAL / 5) return false;
            return reconcileJob(server, level, data, record, city, now);
        }
        if (record.pendingBlueprintId().isPresent() && record.pendingAnchor().isPresent()) {
            return preparePendingSite(server, level, data, record, city, now);
        }
        // Retired city cargo is handled first. Surveying and planning run only when no recovered
        // materials are waiting.
        if (record.recoveredMaterials().isEmpty()) {
            ForemenSavedData foremen = ForemenSavedData.get(server);
            if (recordRetiredCityCargo(level, record, foremen, now)) {
                return deliverRetiredCityCargo(level, data, record, city, now);
            }
            // Active-route state is checked before the low-frequency planning gate.
            SurveySession active = SURVEYS.get(record.cityId());
            if (active != null && active.shoreTarget != null) {
                return continueSurveyShoreTravel(
                        level, active, availableWorkers(level, record.sponsorId(), city.center()), now);
            }
            // New planning happens only on ticks that are multiples of 100. Returning true keeps
            // this city active in between.
            if (now % PLANNING_INTERVAL != 0) return true;
            if (!SettlementProgressionPolicy.mayPlanOrdinaryBuilding(
                    record.completedBuildings(), record.storageTier())) {
                SettlementStorageTier next = SettlementProgressionPolicy.nextStorageGoal(record.completedBuildings());
                // At 18 completed buildings the program is finished; below that, progress waits
                // for the next storage tier.
                String reason = record.completedBuildings() >= 18
                        ? "The eighteen-district structural program is complete; native mod systems remain player-controlled."
                        : "Progress waits for a real " + next.displayName + ". Foremen will not synthesize leather, string, metals, or diamonds.";
                record.update(SettlementProgressPhase.MILESTONE, now, reason); data.changed(); return false;
            }
            return surveyNext(level, data, record, city, now);
        }
        return deliverRetiredCityCargo(level, data, record, city, now);
    }

}
