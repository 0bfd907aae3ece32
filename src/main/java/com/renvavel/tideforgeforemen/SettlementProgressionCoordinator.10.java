package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers that judge resource readiness around a settlement, plus the per-worker session
 * state for terrain work and site surveys.
 */
public final class SettlementProgressionCoordinator {
    private static final List<BlockPos> SURVEY_OFFSETS = surveyOffsets();
    private static final Map<ResourceLocation, TerrainSource> TERRAIN_SOURCES = terrainSources();

    private static List<BlockPos> runtimeResourceCandidates(ServerLevel level, BlockPos anchor, BlockPos center) {
        if (level == null || anchor == null || center == null) {
            return List.of();
        }
        final int[][] compass = {
                {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
        };
        List<BlockPos> candidates = new ArrayList<>();
        // Rings run 24, 32, 40, 48, 56, 64, giving at most 6 x 8 = 48 probes. Diagonal directions
        // use the radius on both axes, so a diagonal probe at radius 24 is about 33.9 blocks out.
        for (int radius = 24; radius <= 64; radius += 8) {
            for (int[] normal : compass) {
                int x = anchor.m_123341_() + normal[0] * radius;
                int z = anchor.m_123343_() + normal[1] * radius;
                // x >> 4 and z >> 4 are chunk coordinates, floor division by 16, so x = -1 lands
                // in chunk -1. Columns whose chunk fails this check are skipped before any height
                // query.
                if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
                    continue;
                }
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                // Squared distances use long to avoid overflow. Probes closer than 16 blocks
                // horizontally to the center are dropped; exactly 16 is kept.
                long deltaX = (long) candidate.m_123341_() - center.m_123341_();
                long deltaZ = (long) candidate.m_123343_() - center.m_123343_();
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

    private static ResourceReadiness sourceReadiness(ServerLevel level, Map<ResourceLocation, Integer> requirements,
            BlockPos depot, ResourceSnapshot snapshot) {
        // An incomplete snapshot stops readiness before planning, so partial block counts never
        // reach the planner. The "10-block" wording mirrors the radius in resourceSnapshot; keep
        // the two in step.
        if (!snapshot.complete()) {
            return new ResourceReadiness(false, "the complete 10-block resource cylinder is not loaded");
        }
        ProcurementPlan plan = ProcurementPlanner.plan(
                requirements, snapshot.items(), ForemanProcurementCatalogs.SURVIVAL_V1);
        if (!plan.complete()) {
            // Only the first blocked reason, in the plan's map order, is reported.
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
        // Stations are checked only after the plan and the source audit pass. A craft step needs a
        // crafting table in a 9x9x9 cube around the depot. A smelt step needs a furnace on one of
        // the six faces.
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
        // A ready result still carries the audit summary as its message.
        return new ResourceReadiness(true, verdict.summary());
    }

    private static ResourceSnapshot resourceSnapshot(ServerLevel level, BlockPos depot, BlockPos center,
            List<ForemanEntity> roster) {
        // Null inputs give an empty, incomplete snapshot, which sourceReadiness reports as not
        // loaded.
        if (level == null || depot == null || center == null) {
            return new ResourceSnapshot(Map.of(), Map.of(), false);
        }
        // Gather sources can share block ids; the set keeps one of each.
        LinkedHashSet<ResourceLocation> wanted = new LinkedHashSet<>();
        ForemanProcurementCatalogs.allGatherSources().forEach(source -> wanted.addAll(source.candidateSourceBlocks()));
        Map<ResourceLocation, Integer> blocks = new LinkedHashMap<>();
        boolean complete = true;
        int radius = 10;
        // Count candidate source blocks in a vertical cylinder around the center.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Long products keep the squares exact. The disc is inclusive: (6, 8) counts
                // because 36 + 64 = 100. Each kept column is scanned over 21 layers, y -10 to +10.
                if (x * (long) x + z * (long) z > radius * (long) radius) {
                    continue;
                }
                BlockPos column = center.m_7918_(x, 0, z);
                // One failed column marks the snapshot incomplete, but the scan goes on, so the
                // counts cover only the columns that passed.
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
            // Workers are deduplicated by UUID, so a foreman listed twice in the roster is counted
            // once.
            LinkedHashSet<UUID> counted = new LinkedHashSet<>();
            for (ForemanEntity worker : roster) {
                if (worker == null || !worker.m_6084_() || !counted.add(worker.m_20148_())) {
                    continue;
                }
                MaterialAccess.inventoryItems(worker)
                        .forEach((item, count) -> items.merge(item, count, Integer::sum));
            }
        }
        // The returned maps are immutable copies.
        return new ResourceSnapshot(Map.copyOf(blocks), Map.copyOf(items), complete);
    }

    private static void collectItems(Map<ResourceLocation, Integer> target, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // Empty stacks and items without a registry id add nothing.
            if (stack.m_41619_()) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                // Counts add across slots, so two stacks of 64 of one item give 128.
                target.merge(id, stack.m_41613_(), Integer::sum);
            }
        }
    }

    /**
     * This tests every position in the cube, 729 for radius 4, and stops at the first match.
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

    private static boolean hasAdjacentLoadedBlock(ServerLevel level, BlockPos center, Block block) {
        // Only the six face neighbours count; edge and corner neighbours do not.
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

    private record ResourceSnapshot(
            Map<ResourceLocation, Integer> blocks,
            Map<ResourceLocation, Integer> items,
            boolean complete) {
    }

    private record ResourceReadiness(boolean ready, String message) {
    }

    private record ResourceAssignment(BlockPos center, String message) {
    }

    /**
     * Each entry maps a block to the item it yields and, for source entries, a tool tag.
     * grass_block yields dirt, stone yields cobblestone. Vegetation yields itself and needs no
     * tool. Map.copyOf keeps the contents but not this order.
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

    /**
     * True only for entries added through source(). Vegetation, null and unknown ids give false.
     */
    static boolean terrainSourceRequiresTool(ResourceLocation block) {
        TerrainSource source = block == null ? null : TERRAIN_SOURCES.get(block);
        return source != null && source.tool().isPresent();
    }

    /**
     * This matches on message substrings, so rewording those phrases where the detail text is
     * produced silently stops navigation failures being recognised.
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

    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {
    }

    private record SiteSurvey(BlockPos anchor, Map<BlockPos, TerrainSource> obstructions) {
    }

    private record SurveyApproach(ForemanEntity worker, BlockPos footing) {
        private SurveyApproach {
            // A null footing stays null; otherwise an immutable copy is stored.
            footing = footing == null ? null : footing.m_7949_();
        }
    }

    private record FoundationColumn(int x, int z, ResourceLocation blockId, int surfaceY) {
    }

    private record SurveyOffsetRank(BlockPos offset, int tier, int supportSpan, double workerDistance) {
    }

    private record TerrainAccess(BlockPos position, TerrainSource source, int depth) {
    }

    private record TicketLease(ResourceLocation dimension, Set<Long> chunks) {
    }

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
        private String lastRejection = "unknown obstruction";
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

    private static final class SurveySession {
        /**
         * 400 ticks, which is 20 seconds at 20 ticks per second.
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
            // Null or empty offsets fall back to SURVEY_OFFSETS. Otherwise the list is copied, so
            // later changes by the caller do not reach the session.
            this.offsets = offsets == null || offsets.isEmpty() ? SURVEY_OFFSETS : List.copyOf(offsets);
        }

        private ResourceSnapshot observeResources(
                ServerLevel level,
                BlockPos anchor,
                BlockPos center,
                List<ForemanEntity> roster,
                long gameTime) {
            // The cache is keyed on game time only. A call with a different anchor or center
            // inside the window gets the earlier snapshot back. With a snapshot taken at 1000, a
            // call at 1399 reuses it and 1400 rescans. A clock that moves backwards also forces a
            // rescan.
            if (resourceObservation == null
                    || gameTime < resourceObservationAt
                    || gameTime - resourceObservationAt >= RESOURCE_OBSERVATION_TTL) {
                resourceObservation = resourceSnapshot(level, anchor, center, roster);
                resourceObservationAt = gameTime;
            }
            return resourceObservation;
        }

        /**
         * A new target restarts the travel tick count and drops the whole navigation route.
         * Pinning the same target again keeps both.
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
            // Only a change of destination clears the route. Repeating the same destination keeps
            // waypoint state and rejections.
            if (!Objects.equals(navigationDestination, immutable)) {
                clearNavigationRoute();
                navigationDestination = immutable;
            }
        }

        /**
         * A reached waypoint is forgiven: it leaves the rejected set and the failure streak
         * resets.
         */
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
         * A waypoint that was progressing is still added to the rejected set so it is not picked
         * again, but the failure streak resets, unlike rejectNavigationWaypoint.
         */
        private void rememberProgressingWaypoint(BlockPos waypoint) {
            if (waypoint != null) {
                rejectedNavigationWaypoints.add(waypoint.m_7949_());
                // The rejected set is capped at 32, evicting in insertion order. Re-adding an
                // existing waypoint does not move it, so it can be evicted while recently touched.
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
         * Only this path grows the consecutive failure count.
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

        /**
         * The failure count and the rejected set survive this; clearNavigationRoute resets them
         * too.
         */
        private void clearNavigationWaypoint() {
            navigationWaypoint = null;
            lastWaypointPosition = null;
            waypointStalledTicks = 0;
        }

        private void clearNavigationRoute() {
            navigationDestination = null;
            clearNavigationWaypoint();
            consecutiveWaypointFailures = 0;
            rejectedNavigationWaypoints.clear();
        }

        private void reject(String reason) {
            // A null reason is tallied under "unknown".
            rejections.merge(reason == null ? "unknown" : reason, 1, Integer::sum);
        }

        private String rejectionSummary() {
            // This lists the top three counts, highest first, with ties broken by key order.
            // Example: "Leading rejections: water=4, slope=2."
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
