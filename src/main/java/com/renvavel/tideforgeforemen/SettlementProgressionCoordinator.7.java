package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

public final class SettlementProgressionCoordinator {
    private static final Map<UUID, TerrainSession> TERRAIN = new HashMap<>();
    private static final List<BlockPos> SURVEY_OFFSETS = surveyOffsets();
    private static final Map<ResourceLocation, TerrainSource> TERRAIN_SOURCES = terrainSources();

    private static int recordCarriedCityCargo(SettlementProgressRecord record, BuildJob job, ForemanEntity entity) {
        if (record == null || job == null || entity == null || !entity.m_6084_()) return 0;
        int carried = 0;
        for (var material : job.remainingMaterials().entrySet()) {
            // Clamps a negative remaining count to zero, then caps it by what the entity holds.
            // For example, 10 needed with 4 carried records 4, and -2 needed records nothing.
            int take = Math.min(Math.max(0, material.getValue()), MaterialAccess.countInventory(entity, material.getKey()));
            if (take <= 0) continue;
            record.addRecovered(material.getKey(), take);
            carried += take;
        }
        return carried;
    }

    private static boolean deliverRetiredCityCargo(
            ServerLevel level, CivilizationSavedData data, SettlementProgressRecord record,
            MajorCityRecord city, long tick) {
        // Only Builders carrying at least one recorded material qualify. The one holding the most,
        // with each material counted at most up to its recorded amount, is chosen, and ties go to
        // the lower UUID string so the choice repeats across calls.
        ForemanEntity entity = availableWorkers(level, record.sponsorId(), city.center()).stream()
                .filter(worker -> worker.specialty() == ForemanSpecialty.BUILDER)
                .filter(worker -> record.recoveredMaterials().entrySet().stream()
                        .anyMatch(stored -> MaterialAccess.countInventory(worker, stored.getKey()) > 0))
                .max(Comparator.<ForemanEntity>comparingInt(worker -> record.recoveredMaterials().entrySet().stream()
                        .mapToInt(stored -> Math.min(stored.getValue(),
                                MaterialAccess.countInventory(worker, stored.getKey()))).sum())
                        .thenComparing(worker -> worker.m_20148_().toString()))
                .orElse(null);
        // With no loaded Builder the record is paused rather than filled in, and data.changed()
        // keeps that pause persisted.
        if (entity == null) {
            record.update(SettlementProgressPhase.PAUSED, tick, "Retired city cargo is recorded, but its living loaded Builder is unavailable; nothing was fabricated.");
            data.changed();
            return false;
        }
        // The survey is released before the terrain session is claimed. computeIfAbsent reuses an
        // existing session, so its worker is replaced by this Builder.
        releaseSurvey(level, record.cityId());
        entity.setWorkMode(ForemanWorkMode.SURVIVAL);
        TerrainSession terrain = TERRAIN.computeIfAbsent(record.cityId(), ignored -> new TerrainSession());
        terrain.workerId = entity.m_20148_();
        terrain.deliveringRecovered = true;
        return deliverRecovered(level, data, record, entity, terrain, tick);
    }

    private static void advanceSurveyCursor(SurveySession survey, int candidateCount) {
        if (survey == null) return;
        survey.candidateOffset++;
        // Math.max(1, ...) makes an empty candidate list still move to the next site on every
        // call. For example, with 3 candidates, offset 2 becomes 3, wraps to 0 and advances
        // siteOffset.
        if (survey.candidateOffset >= Math.max(1, candidateCount)) {
            survey.candidateOffset = 0;
            survey.siteOffset++;
        }
    }

    /** Orders survey offsets by footprint tier, then support span and worker distance. */
    private static List<BlockPos> orderedSurveyOffsets(
            ServerLevel level, BlockPos center, BlockPos zone, List<ForemanEntity> workers) {
        // Without a level, center or workers there is nothing to rank by, so the fixed offset
        // order is used.
        if (level == null || center == null || workers == null || workers.isEmpty()) return SURVEY_OFFSETS;
        // Worker y coordinates, passed to the tier check together with the 18 limit.
        List<Integer> prohibited = workers.stream().map(worker -> worker.m_20183_().m_123342_()).toList();
        // Sorts by tier, then support span, then nearest-worker distance. The offset's x/z
        // distance and then raw x and z break ties, so equal ranks always come out in the same
        // order.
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

    private static SurveyOffsetRank surveyOffsetRank(
            ServerLevel level, BlockPos center, BlockPos zone, List<ForemanEntity> workers,
            List<Integer> prohibited, BlockPos offset) {
        BlockPos anchor = center.m_121955_(offset);
        List<Integer> heights = new ArrayList<>(49);
        boolean loaded = true;
        boolean alignmentSafe = true;
        // Samples a 7×7 block of columns around the anchor, 49 in all. Any unloaded column clears
        // both flags and adds no height.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos column = anchor.m_7918_(dx, 0, dz);
            if (!loaded(level, column)) { loaded = false; alignmentSafe = false; continue; }
            int support = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.m_123341_(), column.m_123343_());
            heights.add(support);
            if (!ForemanSafety.isSafeStandPosition(level, new BlockPos(column.m_123341_(), support, column.m_123343_())))
                alignmentSafe = false;
        }
        // A support level is computed only when all 49 columns were loaded and sampled.
        OptionalInt supportY = loaded && heights.size() == 49 ? SettlementProgressionPolicy.foundationY(heights) : OptionalInt.empty();
        BlockPos proposal = supportY.isPresent() ? new BlockPos(anchor.m_123341_(), supportY.getAsInt(), anchor.m_123343_()) : anchor;
        int tier = SettlementProgressionPolicy.surveyFootprintTier(
                loaded, alignmentSafe,
                supportY.isPresent() && SettlementProgressionPolicy.insideCityRadius(center, proposal)
                        && ForemanProcurementPolicy.validZone(proposal, zone),
                supportY, prohibited, 18);
        // Span is the highest minus the lowest sampled height, so heights 64..67 give 3. No
        // samples at all gives Integer.MAX_VALUE, which sorts last.
        int support = heights.isEmpty() ? Integer.MAX_VALUE
                : heights.stream().mapToInt(Integer::intValue).max().orElse(0)
                        - heights.stream().mapToInt(Integer::intValue).min().orElse(0);
        double distance = workers.stream().mapToDouble(worker -> worker.m_20275_(
                anchor.m_123341_() + 0.5D, supportY.isPresent() ? supportY.getAsInt() : worker.m_20186_(), anchor.m_123343_() + 0.5D))
                .min().orElse(Double.POSITIVE_INFINITY);
        return new SurveyOffsetRank(offset.m_7949_(), tier, support, distance);
    }

    private static String shortPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static SurveyApproach safeApproach(
            ServerLevel level, SiteSurvey survey, List<ForemanEntity> workers, UUID cityId, UUID preferred) {
        if (survey == null || workers == null || workers.isEmpty() || cityId == null) return null;
        BlockPos anchor = survey.anchor();
        Comparator<ForemanEntity> order = Comparator.<ForemanEntity>comparingDouble(worker -> worker.m_20275_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D)).thenComparing(worker -> worker.m_20148_().toString());
        // Only workers within 18 blocks of the anchor's y qualify. The preferred worker comes
        // first, then the nearest, then the lowest UUID string, and only one is kept.
        var eligible = workers.stream()
                .filter(worker -> Math.abs(anchor.m_123342_() - worker.m_20183_().m_123342_()) <= 18)
                .sorted(Comparator.<ForemanEntity>comparingInt(worker -> worker.m_20148_().equals(preferred) ? 0 : 1)
                        .thenComparing(order))
                .limit(1)
                .toList();
        if (eligible.isEmpty()) return null;
        ForemanEntity worker = eligible.get(0);
        int leveling = Math.min(24, 32);
        // With nothing to cut, any reachable safe footing near the anchor is enough.
        if (survey.obstructions().isEmpty())
            return ForemanSafety.findReachableSafeStandPosition(level, worker, anchor, 8, 12, 4)
                    .map(footing -> new SurveyApproach(worker, footing)).orElse(null);
        ForemanGatheringExecutor.WorkArea area = new ForemanGatheringExecutor.WorkArea(cityId, level.m_46472_(), anchor, leveling);
        // Treats a position as clear only when it is not one of the surveyed obstructions.
        Predicate<BlockPos> wholeSiteClear = pos -> !survey.obstructions().containsKey(pos);
        // Obstacles are tried from the highest y downward, then by x and z. At most 8 are
        // inspected, and the first one with a valid footing decides the approach.
        for (var obstacle : survey.obstructions().entrySet().stream()
                .sorted(Comparator.<Map.Entry<BlockPos, TerrainSource>>comparingInt(entry -> entry.getKey().m_123342_()).reversed()
                        .thenComparingInt(entry -> entry.getKey().m_123341_())
                        .thenComparingInt(entry -> entry.getKey().m_123343_()))
                .limit(8).toList()) {
            var inspection = ForemanGatheringExecutor.inspectReachableLoadedCandidateForSurvey(
                    level, worker, area, obstacle.getValue().block(), obstacle.getKey(), wholeSiteClear, 4);
            if (inspection.valid() && inspection.footing() != null)
                return new SurveyApproach(worker, inspection.footing());
        }
        return null;
    }

    private static SiteSurvey inspectSite(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor, BlockPos city, BlockPos zone, SurveySession survey) {
        // Every rejection records its reason on the session and yields null.
        if (!loaded(level, anchor)) return reject(survey, "unloaded footprint");
        List<FoundationColumn> columns = foundationColumns(level, base, anchor);
        if (columns == null) return reject(survey, "unloaded or incomplete foundation");
        OptionalInt supportY = SettlementProgressionPolicy.foundationY(columns.stream().map(FoundationColumn::surfaceY).toList());
        if (supportY.isEmpty()) return reject(survey, "foundation support depth exceeds six blocks");
        BlockPos proposal = new BlockPos(anchor.m_123341_(), supportY.getAsInt(), anchor.m_123343_());
        if (!SettlementProgressionPolicy.insideCityRadius(city, proposal) || !ForemanProcurementPolicy.validZone(proposal, zone))
            return reject(survey, "outside city or resource limits");
        BlueprintDefinition blueprint = autonomousSiteBlueprint(level, base, proposal, columns);
        if (blueprint == null) return reject(survey, "foundation supports are unsafe or incomplete");
        List<PlannedBlock> plan = blueprint.compile(proposal, BlueprintRotation.NORTH);
        // A planned block counts as support for the one above it, so stacked foundation layers
        // pass even before they exist in the world.
        Set<BlockPos> plannedSupports = plan.stream().map(block -> block.position().m_7949_()).collect(Collectors.toSet());
        Map<BlockPos, TerrainSource> obstructions = new LinkedHashMap<>();
        for (PlannedBlock planned : plan) {
            BlockPos pos = planned.position();
            // Planned positions whose m_123331_ to the city center is at most 16.0 are refused as
            // the depot exclusion.
            if (!loaded(level, pos) || level.m_151570_(pos) || !level.m_6857_().m_61937_(pos) || pos.m_123331_(city) <= 16.0)
                return reject(survey, "bounds or depot exclusion");
            if (pos.m_123342_() <= proposal.m_123342_() && !safeFoundation(level, pos.m_7495_()) && !plannedSupports.contains(pos.m_7495_()))
                return reject(survey, "unsupported foundation");
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            TerrainSource source = TERRAIN_SOURCES.get(blockId);
            // A protected block or one with no terrain source rejects the whole site instead of
            // being skipped.
            if (level.m_7702_(pos) != null || source == null) return reject(survey, "protected or non-terrain block");
            if (!safeTerrainEnvelope(level, pos)) return reject(survey, "unsafe terrain neighbor");
            obstructions.put(pos.m_7949_(), source);
            // The 193rd obstruction rejects the site.
            if (obstructions.size() > 192)
                return reject(survey, "terrain cut exceeds 192 blocks");
        }
        // Map.copyOf does not keep insertion order, so callers sort the obstructions themselves.
        return new SiteSurvey(proposal, Map.copyOf(obstructions));
    }

    private static BlueprintDefinition autonomousSiteBlueprint(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor) {
        List<FoundationColumn> columns = foundationColumns(level, base, anchor);
        return columns == null ? null : autonomousSiteBlueprint(level, base, anchor, columns);
    }

    private static BlueprintDefinition autonomousSiteBlueprint(
            ServerLevel level, BlueprintDefinition base, BlockPos anchor, List<FoundationColumn> columns) {
        if (columns == null || columns.isEmpty()) return null;
        OptionalInt supportY = SettlementProgressionPolicy.foundationY(columns.stream().map(FoundationColumn::surfaceY).toList());
        // The anchor must already sit at the support level these columns produce. An anchor at any
        // other y is refused.
        if (supportY.isEmpty() || supportY.getAsInt() != anchor.m_123342_()) return null;
        List<BlueprintDefinition.RelativeBlock> blocks = new ArrayList<>();
        for (FoundationColumn column : columns) {
            OptionalInt support = SettlementProgressionPolicy.foundationSupportDepth(anchor.m_123342_(), column.surfaceY());
            if (support.isEmpty()) return null;
            // The block just under each column's surface must itself be a safe foundation.
            if (!safeFoundation(level, new BlockPos(anchor.m_123341_() + column.x(), column.surfaceY() - 1, anchor.m_123343_() + column.z()))) return null;
            // Fills from -depth up to -1 with the column's own block, so a depth of 2 adds layers
            // at y -2 and -1 under that column.
            for (int y = -support.getAsInt(); y < 0; y++)
                blocks.add(new BlueprintDefinition.RelativeBlock(column.x(), y, column.z(), column.blockId()));
        }
        // Base blocks are appended after the foundation layers.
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

    private static List<FoundationColumn> foundationColumns(
            ServerLevel level, BlueprintDefinition definition, BlockPos anchor) {
        List<FoundationColumn> columns = new ArrayList<>();
        for (var block : definition.blocks()) {
            // Only the y == 0 layer defines the footprint columns that get a height sample.
            if (block.y() != 0) continue;
            BlockPos column = new BlockPos(anchor.m_123341_() + block.x(), anchor.m_123342_(), anchor.m_123343_() + block.z());
            if (!loaded(level, column)) return null;
            columns.add(new FoundationColumn(block.x(), block.z(), block.blockId(), level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_())));
        }
        // A blueprint with no y == 0 blocks yields null, the same as an unloaded column.
        return columns.isEmpty() ? null : List.copyOf(columns);
    }

    private static boolean safeTerrainEnvelope(ServerLevel level, BlockPos position) {
        // All six neighbours must be loaded and pass every check. Any failure rejects the
        // position.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = position.m_121945_(direction);
            if (!loaded(level, neighbor) || !level.m_6425_(neighbor).m_76178_()) return false;
            BlockState state = level.m_8055_(neighbor);
            if (state.m_155947_() || level.m_7702_(neighbor) != null) return false;
            if (SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(
                    ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) return false;
        }
        // Refuses when the block above is a FallingBlock, since cutting underneath would leave it
        // unsupported.
        return !(level.m_8055_(position.m_7494_()).m_60734_() instanceof FallingBlock);
    }

    private static SiteSurvey reject(SurveySession survey, String reason) {
        if (survey != null) survey.reject(reason);
        return null;
    }

    /**
     * Rechecks a plan against the live world and returns null on the first failure, recording no
     * reason.
     */
    private static Map<BlockPos, TerrainSource> currentObstructions(
            ServerLevel level, List<PlannedBlock> plan, BlockPos anchor, int supportY) {
        Map<BlockPos, TerrainSource> obstructions = new LinkedHashMap<>();
        Set<BlockPos> plannedSupports = plan.stream().map(block -> block.position().m_7949_()).collect(Collectors.toSet());
        for (PlannedBlock planned : plan) {
            BlockPos position = planned.position();
            if (!loaded(level, position) || position.m_123331_(anchor) <= 16.0) return null;
            if (position.m_123342_() <= supportY && !safeFoundation(level, position.m_7495_()) && !plannedSupports.contains(position.m_7495_())) return null;
            if (level.m_8055_(position).m_60795_()) continue;
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(position).m_60734_());
            TerrainSource source = TERRAIN_SOURCES.get(blockId);
            if (source == null || level.m_7702_(position) != null) return null;
            obstructions.put(position.m_7949_(), source);
            // The same 192-block cap as in the survey.
            if (obstructions.size() > 192) return null;
        }
        return obstructions;
    }

    private static boolean safeFoundation(ServerLevel level, BlockPos position) {
        if (!loaded(level, position) || level.m_7702_(position) != null || !level.m_6425_(position).m_76178_()) return false;
        return level.m_8055_(position).m_60783_(level, position, Direction.UP);
    }

    private record TerrainSource(ResourceLocation block, ResourceLocation item, Optional<ResourceLocation> tool) {}

    private record SiteSurvey(BlockPos anchor, Map<BlockPos, TerrainSource> obstructions) {}
    private record SurveyApproach(ForemanEntity worker, BlockPos footing) {
        private SurveyApproach {
            // Normalizes the footing with m_7949_ and keeps null as null.
            footing = footing == null ? null : footing.m_7949_();
        }
    }
    private record FoundationColumn(int x, int z, ResourceLocation blockId, int surfaceY) {}
    private record SurveyOffsetRank(BlockPos offset, int tier, int supportSpan, double workerDistance) {}

}
