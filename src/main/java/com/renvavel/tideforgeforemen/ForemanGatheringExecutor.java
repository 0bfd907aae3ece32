/*
 * Finds, vets and breaks source blocks for a Foreman under survival rules inside an owner's work
 * area. The scan and survey methods walk cube shells outward from the area's home and pass each
 * matching position through the private inspect chain, which rejects unloaded, out-of-area,
 * protected, hazardous or unexposed sources and yields a footing with line of sight. step is meant
 * to be called once per tick with the Progress it last returned: from a usable footing it counts
 * break ticks; otherwise it picks a footing, starts navigation and counts path ticks. The break
 * runs as an owner FakePlayer, so spawn protection, Forge break hooks and tool rules apply, and
 * the drops go into the Foreman inventory.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members; the private constructor below keeps the class from being
 * instantiated.
 */
public final class ForemanGatheringExecutor {
    /**
     * Outcome of a step or an inspection. StepResult.terminal treats MOVING and MINING as "keep
     * calling step" and every other value as the end of the current attempt.
     */
    public enum Status {
        MOVING,
        MINING,
        HARVESTED,
        COMPLETE,
        WAITING_CHUNK,
        NEED_TOOL,
        INVENTORY_FULL,
        PERMISSION_DENIED,
        UNSAFE,
        TARGET_CHANGED,
        INVALID
    }

    /**
     * Largest centre-to-centre distance, in blocks, between a footing block and the source block.
     * canSeeSourceFrom compares squared values, so the limit is 5.5 * 5.5 = 30.25.
     */
    public static final double MINING_REACH = 5.5D;
    /**
     * step returns UNSAFE once the path-tick count would exceed this value, which is on the 401st
     * consecutive moving call for the same source.
     */
    public static final int PATH_TIMEOUT_TICKS = 400;
    /**
     * scanLoaded stops collecting as soon as it holds this many valid candidates, even if later
     * shells would hold closer ones to the entity.
     */
    public static final int MAX_SCAN_RESULTS = 64;
    /**
     * Budget for the shell scans. Positions that are not on the current shell are skipped before
     * the counter rises, so only shell positions use up the budget.
     */
    public static final int MAX_SCAN_BLOCKS = 10_000;
    /**
     * Upper bound on pathfinder calls in one footing search; any maxPathChecks a caller passes is
     * clamped into 1..96.
     */
    private static final int MAX_FOOTING_PATH_CHECKS = 96;

    /**
     * Leaves are followed from a log only while the log's m_123333_ measure to the next leaf stays
     * at or below this value.
     */
    private static final int MAX_TREE_CANOPY_DISTANCE = 4;
    /**
     * At most this many canopy leaves are dequeued and checked for each unreachable log.
     */
    private static final int MAX_TREE_CANOPY_BLOCKS = 64;
    /**
     * Block tag tideforge_foremen:gathering_protected. inspect returns UNSAFE for any source in
     * this tag, so data packs can exclude blocks from gathering.
     */
    public static final TagKey<Block> GATHERING_PROTECTED =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("tideforge_foremen", "gathering_protected"));

    /**
     * The region a Foreman may work in. The compact constructor rejects null fields and any radius
     * SurvivalGatheringPolicy.validWorkRadius refuses, and stores home through m_7949_ in the same
     * way every position kept by this class is stored.
     */
    public record WorkArea(UUID ownerId, ResourceKey<Level> dimension, BlockPos home, int radius) {
        public WorkArea {
            Objects.requireNonNull(ownerId, "ownerId");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(home, "home");
            home = home.m_7949_();
            if (!SurvivalGatheringPolicy.validWorkRadius(radius)) {
                throw new IllegalArgumentException("Work radius must be 4..48");
            }
        }
    }

    /**
     * One gathering order: the item wanted, how many are still owed, and the exact block to break.
     * toolRuleId narrows the acceptable tools, clearanceOnly relaxes the wear, drop-preservation
     * and correct-tool checks for blocks broken only to clear access, and preferredFooting is a
     * surveyed standing spot that step tries before it searches.
     */
    public record Request(
            ResourceLocation requestedItemId,
            int remainingCount,
            ResourceLocation sourceBlockId,
            BlockPos sourcePosition,
            Optional<ResourceLocation> toolRuleId,
            boolean clearanceOnly,
            BlockPos preferredFooting
    ) {
        /**
         * Leaves preferredFooting null, so step searches for footing on its own.
         */
        public Request(ResourceLocation requestedItemId,
                       int remainingCount,
                       ResourceLocation sourceBlockId,
                       BlockPos sourcePosition,
                       Optional<ResourceLocation> toolRuleId,
                       boolean clearanceOnly) {
            this(requestedItemId, remainingCount, sourceBlockId, sourcePosition,
                    toolRuleId, clearanceOnly, null);
        }

        /**
         * Defaults to a normal harvest (clearanceOnly false) with no preferred footing.
         */
        public Request(ResourceLocation requestedItemId,
                       int remainingCount,
                       ResourceLocation sourceBlockId,
                       BlockPos sourcePosition,
                       Optional<ResourceLocation> toolRuleId) {
            this(
                    requestedItemId, remainingCount, sourceBlockId, sourcePosition,
                    toolRuleId, false, null);
        }

        /**
         * Shortest form: any tool may be used, normal harvest, no preferred footing.
         */
        public Request(ResourceLocation requestedItemId,
                       int remainingCount,
                       ResourceLocation sourceBlockId,
                       BlockPos sourcePosition) {
            this(
                    requestedItemId, remainingCount, sourceBlockId, sourcePosition,
                    Optional.empty(), false, null);
        }

        /**
         * A null toolRuleId becomes Optional.empty(), so toolRuleId() never returns null.
         * remainingCount must be at least 1 because step marks the order COMPLETE by comparing the
         * gained count against it.
         */
        public Request {
            Objects.requireNonNull(requestedItemId, "requestedItemId");
            Objects.requireNonNull(sourceBlockId, "sourceBlockId");
            Objects.requireNonNull(sourcePosition, "sourcePosition");
            sourcePosition = sourcePosition.m_7949_();
            toolRuleId = toolRuleId == null ? Optional.empty() : toolRuleId;
            preferredFooting = preferredFooting == null ? null : preferredFooting.m_7949_();
            if (remainingCount <= 0) {
                throw new IllegalArgumentException("remainingCount must be positive");
            }
        }
    }

    /**
     * State carried from one step call to the next. miningTicks counts consecutive break ticks and
     * pathTicks counts consecutive moving ticks; negative inputs are raised to 0. A Progress only
     * applies to the source position and block id it names, and step discards it for any other
     * request.
     */
    public record Progress(
            BlockPos sourcePosition,
            ResourceLocation sourceBlockId,
            int miningTicks,
            int pathTicks
    ) {
        public Progress {
            Objects.requireNonNull(sourcePosition, "sourcePosition");
            Objects.requireNonNull(sourceBlockId, "sourceBlockId");
            sourcePosition = sourcePosition.m_7949_();
            miningTicks = Math.max(0, miningTicks);
            pathTicks = Math.max(0, pathTicks);
        }

        /**
         * Zeroed progress keyed to the request's source; step falls back to it whenever the
         * Progress passed in belongs to a different source.
         */
        public static Progress fresh(Request request) {
            return new Progress(
                    request.sourcePosition(), request.sourceBlockId(), 0, 0);
        }
    }

    /**
     * distanceSquared is measured from the entity to the block centre at the time of the scan, and
     * scanLoaded sorts on it first.
     */
    public record Candidate(BlockPos position, ResourceLocation blockId, double distanceSquared) {}

    /**
     * A valid inspection has a null status, a candidate and a footing; an invalid one has a status
     * and a detail, with null candidate and footing.
     */
    public record CandidateInspection(
            boolean valid,
            Status status,
            Candidate candidate,
            BlockPos footing,
            String detail
    ) {
        public CandidateInspection {
            footing = footing == null ? null : footing.m_7949_();
        }
    }

    /**
     * Result of one step call. harvested holds only the amounts the Foreman inventory accepted,
     * and harvestedRequestedCount is the part of those that matches the requested item.
     */
    public record StepResult(
            Status status,
            Progress progress,
            List<ItemStack> harvested,
            int harvestedRequestedCount,
            String detail
    ) {
        /**
         * Each harvested stack is mapped through m_41777_ into a Stream.toList result, so the
         * stored list cannot be modified; a null detail becomes "".
         */
        public StepResult {
            harvested = harvested == null
                    ? List.of()
                    : harvested.stream().map(ItemStack::m_41777_).toList();
            detail = detail == null ? "" : detail;
        }

        /**
         * False only for MOVING and MINING, the two statuses after which the caller should call
         * step again with the returned Progress.
         */
        public boolean terminal() {
            return status != Status.MOVING && status != Status.MINING;
        }
    }

    /**
     * Internal inspect outcome: a null status means every check passed, and state and footing are
     * then the inspected block state and the footing found for it.
     */
    private record Check(Status status, String detail, BlockState state, BlockPos footing) {
        /**
         * Failures built by invalid() carry the default state of Blocks.f_50016_ and a null
         * footing, so callers read state and footing only after valid() is true.
         */
        boolean valid() {
            return status == null;
        }
    }

    /**
     * inventorySlot is -1 for the Foreman's main hand, -2 for the empty-hand option, and the slot
     * index (0 or more) for carried items.
     */
    private record ToolChoice(ItemStack stack, int inventorySlot, float destroyProgress) {}
    /**
     * path is null when no navigation is needed, because the Foreman already stands on the footing
     * or can step onto it directly.
     */
    private record ReachableFooting(BlockPos footing, Path path) {}

    private ForemanGatheringExecutor() {}

    /**
     * Lists up to MAX_SCAN_RESULTS positions around home whose block id matches and that pass the
     * full inspect chain, nearest to the entity first. It neither paths nor changes the world.
     */
    public static List<Candidate> scanLoaded(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks
    ) {
        // An authority failure yields an empty list instead of an error, the same result as
        // finding nothing.
        if (!basicAuthority(level, entity, area)) return List.of();
        if (requestedSourceBlockId == null
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(requestedSourceBlockId)) {
            return List.of();
        }
        // A null protection predicate protects nothing; every scan and survey entry point applies
        // this same default.
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        // Horizontal shells reach the full radius, but the vertical span is capped at 24. With
        // radius 48, layer 30 keeps y in -24..24, so its positions must have |x| or |z| equal to
        // 30.
        int radius = Math.min(area.radius(), 24);
        ArrayList<Candidate> results = new ArrayList<>();
        var home = area.home();
        int checked = 0;
        // Each layer visits only positions whose largest of |x|, |y| and |z| equals the layer,
        // which gives growing cube shells. Layer 0 is home itself, and layer 1 is the 26 blocks
        // around it.
        expand:
        for (int layer = 0; layer <= area.radius(); layer++) {
            int vertical = Math.min(layer, radius);
            for (int y = -vertical; y <= vertical; y++) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(z)), Math.abs(y)) != layer) continue;
                        // The counter rises before the area, load and protection tests, so
                        // positions rejected by those tests still use up the 10,000-position
                        // budget.
                        if (++checked > MAX_SCAN_BLOCKS) break expand;
                        BlockPos position = home.m_7918_(x, y, z);
                        if (!SurvivalGatheringPolicy.insideWorkArea(home, area.radius(), position)
                                || !isLoaded(level, position)
                                || blocked.test(position)) {
                            continue;
                        }
                        BlockState state = level.m_8055_(position);
                        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
                        // A cheap id comparison comes before inspect, whose neighbour, entity and
                        // footing searches are costly.
                        if (!requestedSourceBlockId.equals(id)) continue;
                        if (inspect(level, entity, area, position, requestedSourceBlockId, blocked).valid()) {
                            results.add(new Candidate(
                                    position.m_7949_(),
                                    requestedSourceBlockId,
                                    entity.m_20275_(position.m_123341_() + 0.5D, position.m_123342_() + 0.5D,
                                            position.m_123343_() + 0.5D)));
                            // The labelled break leaves all four loops at once, so results keep
                            // the shell order from home, not from the entity, until the sort
                            // below.
                            if (results.size() >= MAX_SCAN_RESULTS) break expand;
                        }
                    }
                }
            }
        }
        // Equal distances are broken by y, then x, then z, so the same world gives the same order
        // each time.
        results.sort(Comparator.comparingDouble(Candidate::distanceSquared)
                .thenComparingInt(candidate -> candidate.position().m_123342_())
                .thenComparingInt(candidate -> candidate.position().m_123341_())
                .thenComparingInt(candidate -> candidate.position().m_123343_()));
        return List.copyOf(results);
    }

    /**
     * Checks one chosen position through the same inspect chain as scanLoaded. Like that scan, it
     * does not ask the pathfinder whether the footing can be reached.
     */
    public static CandidateInspection inspectLoadedCandidate(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            BlockPos sourcePosition,
            Predicate<BlockPos> protectedBlocks
    ) {
        // basicAuthority does not say which condition failed, so the message names all of them.
        if (!basicAuthority(level, entity, area)) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Foreman is not alive, owner-bound, operator-authorized, survival-mode, and in this work area");
        }
        if (requestedSourceBlockId == null || sourcePosition == null
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(requestedSourceBlockId)) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Selected source is unavailable or protected");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        Check check = inspect(level, entity, area, sourcePosition,
                requestedSourceBlockId, blocked);
        if (!check.valid()) {
            return new CandidateInspection(false, check.status(), null, null, check.detail());
        }
        // On success the detail is the fixed text "safe" and the footing is the one inspect found,
        // which is the first match in findVisibleFooting's scan order.
        return new CandidateInspection(true, null, new Candidate(
                sourcePosition.m_7949_(),
                requestedSourceBlockId,
                entity.m_20275_(sourcePosition.m_123341_() + 0.5D, sourcePosition.m_123342_() + 0.5D,
                        sourcePosition.m_123343_() + 0.5D)),
                check.footing(), "safe");
    }

    /**
     * Survey check for relocation specialists. It runs the full source inspection
     * (loaded, inside the work area, unprotected, exposed, with a visible footing)
     * but does not require a pathfinder route.
     * Callers that actually move must still use {@link #inspectReachableLoadedCandidateForSurvey}
     * or the full step authority.
     */
    public static CandidateInspection inspectVisibleLoadedCandidateForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            BlockPos sourcePosition,
            Predicate<BlockPos> protectedBlocks
    ) {
        // The same conditions as basicAuthority except the Foreman's own position, which need not
        // lie inside the work area, so a specialist standing outside it can still survey.
        if (level == null || entity == null || area == null
                || !entity.m_6084_()
                || entity.m_9236_() != level
                || !entity.isOwnedBy(area.ownerId())
                || entity.workMode() != ForemanWorkMode.SURVIVAL
                || !ForemanMutationAuthority.isOperator(level.m_7654_(), area.ownerId())
                || !area.dimension().equals(level.m_46472_())) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Survey specialist lacks survival mutation authority");
        }
        if (requestedSourceBlockId == null || sourcePosition == null
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(requestedSourceBlockId)) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Survey source is unavailable or protected");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        Check check = inspect(level, entity, area, sourcePosition,
                requestedSourceBlockId, blocked);
        if (!check.valid()) {
            return new CandidateInspection(false, check.status(), null, null, check.detail());
        }
        // inspect only passes after findVisibleFooting has returned a footing, so check.footing()
        // is non-null in the detail text built here.
        return new CandidateInspection(true, null, new Candidate(
                sourcePosition.m_7949_(), requestedSourceBlockId,
                entity.m_20275_(
                        sourcePosition.m_123341_() + 0.5D,
                        sourcePosition.m_123342_() + 0.5D,
                        sourcePosition.m_123343_() + 0.5D)),
                check.footing(),
                "legal visible mining face at " + check.footing().m_123344_());
    }

    /**
     * Relocation-only reachability preflight. Verifies source authority, then
     * returns only a safe visible footing for which the pathfinder reports a
     * complete Minecraft route from the current Foreman position.
     */
    public static CandidateInspection inspectReachableLoadedCandidateForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            BlockPos sourcePosition,
            Predicate<BlockPos> protectedBlocks,
            int maxPathChecks
    ) {
        // Same authority test as the visible survey, again without requiring the Foreman to stand
        // inside the area.
        if (level == null || entity == null || area == null
                || !entity.m_6084_()
                || entity.m_9236_() != level
                || !entity.isOwnedBy(area.ownerId())
                || entity.workMode() != ForemanWorkMode.SURVIVAL
                || !ForemanMutationAuthority.isOperator(level.m_7654_(), area.ownerId())
                || !area.dimension().equals(level.m_46472_())) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Survey specialist lacks survival mutation authority");
        }
        if (requestedSourceBlockId == null || sourcePosition == null
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(requestedSourceBlockId)) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Survey source is unavailable or protected");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        // The source must first pass inspect; the route search below may then settle on a
        // different footing from the one inspect found.
        Check check = inspect(level, entity, area, sourcePosition,
                requestedSourceBlockId, blocked);
        if (!check.valid()) {
            return new CandidateInspection(false, check.status(), null, null, check.detail());
        }
        // Footings are sorted by distance to the entity and tried in order; a footing counts as
        // reached when the Foreman already stands there or the pathfinder returns a path that
        // m_77403_ accepts.
        BlockPos reachable = findReachableVisibleFooting(level, entity, area,
                sourcePosition, maxPathChecks);
        if (reachable == null) {
            return new CandidateInspection(false, Status.UNSAFE, null, null,
                    "No Minecraft path reaches a legal visible mining face");
        }
        return new CandidateInspection(true, null, new Candidate(
                sourcePosition.m_7949_(), requestedSourceBlockId,
                entity.m_20275_(
                        sourcePosition.m_123341_() + 0.5D,
                        sourcePosition.m_123342_() + 0.5D,
                        sourcePosition.m_123343_() + 0.5D)),
                reachable, "reachable mining face at " + reachable.m_123344_());
    }

    /**
     * Uses the default budget of MAX_FOOTING_PATH_CHECKS pathfinder calls.
     */
    public static CandidateInspection inspectReachableLoadedCandidateForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            BlockPos sourcePosition,
            Predicate<BlockPos> protectedBlocks
    ) {
        // maxPathChecks is clamped again inside the route search, so the limit stays 96 even if
        // that constant is later passed from somewhere else.
        return inspectReachableLoadedCandidateForSurvey(level, entity, area, requestedSourceBlockId,
                sourcePosition, protectedBlocks, MAX_FOOTING_PATH_CHECKS);
    }

    /**
     * Scans the work area outward from home for a matching source with a visible
     * mining face and returns the first one a pathfinder route reaches. At most
     * {@code maxSources} visible sources get a route check.
     */
    public static CandidateInspection findReachableLoadedCandidateForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks,
            int maxSources,
            int maxPathChecks
    ) {
        // A zero or negative maxSources or maxPathChecks counts as incomplete input, so the scan
        // needs at least one route check to run.
        if (level == null || entity == null || area == null || requestedSourceBlockId == null
                || maxSources <= 0 || maxPathChecks <= 0) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Relocation survey inputs are incomplete");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        // Same shell order and vertical cap of 24 as scanLoaded.
        int radius = Math.min(area.radius(), 24);
        int checked = 0;
        int attempted = 0;
        BlockPos home = area.home();
        for (int layer = 0; layer <= area.radius(); layer++) {
            int vertical = Math.min(layer, radius);
            for (int y = -vertical; y <= vertical; y++) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(z)), Math.abs(y)) != layer) continue;
                        // Running out of the scan budget ends the survey as UNSAFE, even if a
                        // later shell holds a reachable source.
                        if (++checked > MAX_SCAN_BLOCKS) {
                            return new CandidateInspection(false, Status.UNSAFE, null, null,
                                    "No reachable source was found in the bounded relocation scan");
                        }
                        BlockPos position = home.m_7918_(x, y, z);
                        // Tests go from cheapest to costliest: area, load, protection, id, then
                        // the visible inspection. Only positions that pass all of them reach the
                        // route check, which runs inspect a second time.
                        if (!SurvivalGatheringPolicy.insideWorkArea(home, area.radius(), position)
                                || !isLoaded(level, position)
                                || blocked.test(position)
                                || !requestedSourceBlockId.equals(
                                        ForgeRegistries.BLOCKS.getKey(level.m_8055_(position).m_60734_()))
                                || !inspectVisibleLoadedCandidateForSurvey(level, entity, area,
                                        requestedSourceBlockId, position, blocked).valid()) {
                            continue;
                        }
                        CandidateInspection inspection = inspectReachableLoadedCandidateForSurvey(level,
                                entity, area, requestedSourceBlockId, position, blocked, maxPathChecks);
                        if (inspection.valid()) return inspection;
                        // attempted counts only visible sources whose route check failed. With
                        // maxSources 3, the third failed route ends the scan, however many shells
                        // remain.
                        if (++attempted >= maxSources) {
                            return new CandidateInspection(false, Status.UNSAFE, null, null,
                                    "No Minecraft path reached the checked relocation sources");
                        }
                    }
                }
            }
        }
        return new CandidateInspection(false, Status.UNSAFE, null, null,
                "No matching loaded source exists in the relocation area");
    }

    /** Returns the first matching source with a legal visible mining face, scanning top layers first. */
    public static CandidateInspection findVisibleLoadedCandidateForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks
    ) {
        // Unlike the reachable finder it has no budget arguments to validate; authority problems
        // surface through each candidate's inspection.
        if (level == null || entity == null || area == null || requestedSourceBlockId == null) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Relocation survey inputs are incomplete");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        int radius = Math.min(area.radius(), 24);
        int checked = 0;
        BlockPos home = area.home();
        for (int layer = 0; layer <= area.radius(); layer++) {
            int vertical = Math.min(layer, radius);
            // Within each shell the top plane is scanned first. For layer 1 that is the nine y=+1
            // positions, then the eight y=0 ring positions, then the nine y=-1 positions.
            for (int y = vertical; y >= -vertical; y--) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(z)), Math.abs(y)) != layer) continue;
                        if (++checked > MAX_SCAN_BLOCKS) {
                            return new CandidateInspection(false, Status.UNSAFE, null, null,
                                    "No legal visible source was found in the bounded relocation scan");
                        }
                        BlockPos position = home.m_7918_(x, y, z);
                        if (!SurvivalGatheringPolicy.insideWorkArea(home, area.radius(), position)
                                || !isLoaded(level, position)
                                || blocked.test(position)
                                || !requestedSourceBlockId.equals(
                                        ForgeRegistries.BLOCKS.getKey(level.m_8055_(position).m_60734_()))) {
                            continue;
                        }
                        // The first visible source in that order is returned at once; there is no
                        // route check here.
                        CandidateInspection inspection = inspectVisibleLoadedCandidateForSurvey(level,
                                entity, area, requestedSourceBlockId, position, blocked);
                        if (inspection.valid()) return inspection;
                    }
                }
            }
        }
        return new CandidateInspection(false, Status.UNSAFE, null, null,
                "No legal visible matching source exists in the relocation area");
    }

    /**
     * Finds the first natural log that no route reaches and tries the leaves
     * connected to it, within a short distance of the log, as reachable
     * clearance sources.
     */
    public static CandidateInspection findNaturalTreeAccessClearanceForSurvey(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks
    ) {
        // Only the first log that passes the id and log-tag tests and has no route is examined;
        // the method returns after handling it.
        if (level == null || entity == null || area == null || requestedSourceBlockId == null) {
            return new CandidateInspection(false, Status.INVALID, null, null,
                    "Natural-tree clearance inputs are incomplete");
        }
        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        int radius = Math.min(area.radius(), 24);
        int checked = 0;
        BlockPos home = area.home();
        for (int layer = 0; layer <= area.radius(); layer++) {
            int vertical = Math.min(layer, radius);
            for (int y = vertical; y >= -vertical; y--) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(z)), Math.abs(y)) != layer) continue;
                        if (++checked > MAX_SCAN_BLOCKS) {
                            return new CandidateInspection(false, Status.UNSAFE, null, null,
                                    "No natural-tree access leaf was found in the bounded scan");
                        }
                        BlockPos log = home.m_7918_(x, y, z);
                        if (!SurvivalGatheringPolicy.insideWorkArea(home, area.radius(), log)
                                || !isLoaded(level, log)
                                || blocked.test(log)) {
                            continue;
                        }
                        BlockState state = level.m_8055_(log);
                        // The source must match the requested id and also carry the log tag, so
                        // non-log requests never reach the canopy search.
                        if (!requestedSourceBlockId.equals(ForgeRegistries.BLOCKS.getKey(state.m_60734_()))
                                || !state.m_204336_(BlockTags.f_13106_)) {
                            continue;
                        }
                        CandidateInspection logInspection = inspectReachableLoadedCandidateForSurvey(level,
                                entity, area, requestedSourceBlockId, log, blocked);
                        // A log that can be reached needs no clearance, so the scan moves on to
                        // look for one that cannot.
                        if (logInspection.valid()) continue;

                        // detail begins with the log's own rejection and is replaced only by leaf
                        // rejections that the rule below ranks higher.
                        String detail = "Natural log " + log.m_123344_() + " was rejected: "
                                + logInspection.detail();
                        boolean foundLeaf = false;
                        // Breadth-first search over connected leaves. seen holds stored positions,
                        // so a leaf reached along two paths is queued only once.
                        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                        Set<BlockPos> seen = new HashSet<>();
                        // Seed leaves are the log's six direct neighbours that
                        // SurvivalGatheringPolicy.mayClearNaturalTreeAccess allows for this log's
                        // rejection detail; foundLeaf records whether any seed was accepted.
                        for (Direction direction : Direction.values()) {
                            BlockPos neighbor = log.m_121945_(direction);
                            if (isLoaded(level, neighbor)
                                    && SurvivalGatheringPolicy.mayClearNaturalTreeAccess(true,
                                            level.m_8055_(neighbor).m_204336_(BlockTags.f_13035_),
                                            logInspection.detail())) {
                                BlockPos leaf = neighbor.m_7949_();
                                if (seen.add(leaf)) {
                                    queue.addLast(leaf);
                                    foundLeaf = true;
                                }
                            }
                        }
                        int visited = 0;
                        // The pre-increment means at most 64 leaves are dequeued; any leaves left
                        // in the queue after that are never inspected.
                        while (!queue.isEmpty() && ++visited <= MAX_TREE_CANOPY_BLOCKS) {
                            BlockPos leaf = queue.removeFirst();
                            // Each leaf is inspected under its own registry id, not the requested
                            // log id, so inspect's id match checks the leaf block itself.
                            ResourceLocation leafId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(leaf).m_60734_());
                            if (leafId != null) {
                                CandidateInspection leafInspection = inspectReachableLoadedCandidateForSurvey(level,
                                        entity, area, leafId, leaf, blocked);
                                // The first leaf that passes the full reachable inspection becomes
                                // the clearance target, with its own footing.
                                if (leafInspection.valid()) return leafInspection;
                                // Keep a more specific rejection over a plain "not exposed" one.
                                if (detail.contains("Source is not exposed")
                                        || !leafInspection.detail().contains("Source is not exposed")) {
                                    detail = "Canopy leaf " + leaf.m_123344_() + " was rejected: "
                                            + leafInspection.detail();
                                }
                            }
                            // Expansion only adds loaded, unprotected leaf-tagged blocks inside
                            // the work area and within MAX_TREE_CANOPY_DISTANCE of the log. Seed
                            // leaves skip these tests here and rely on inspect to reject them.
                            for (Direction direction : Direction.values()) {
                                BlockPos next = leaf.m_121945_(direction);
                                if (log.m_123333_(next) <= MAX_TREE_CANOPY_DISTANCE
                                        && SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), next)
                                        && isLoaded(level, next)
                                        && !blocked.test(next)
                                        && level.m_8055_(next).m_204336_(BlockTags.f_13035_)) {
                                    BlockPos nextLeaf = next.m_7949_();
                                    if (seen.add(nextLeaf)) queue.addLast(nextLeaf);
                                }
                            }
                        }
                        // No seed leaf means clearance was never possible for this log, so the
                        // log's own status is returned instead of UNSAFE.
                        if (!foundLeaf) {
                            return new CandidateInspection(false, logInspection.status(), null, null, detail);
                        }
                        // Seeds existed but none of the visited leaves could be reached; detail
                        // holds the most specific rejection kept.
                        return new CandidateInspection(false, Status.UNSAFE, null, null, detail);
                    }
                }
            }
        }
        // Reached only when no log in the scanned shells matched, or when every matching log
        // already had a route.
        return new CandidateInspection(false, Status.UNSAFE, null, null,
                "No natural log eligible for one-leaf canopy clearance exists in the work area");
    }

    /** Returns a reachable visible footing for the source, checking up to the default number of paths. */
    private static BlockPos findReachableVisibleFooting(
            ServerLevel level, ForemanEntity entity, WorkArea area,
            BlockPos source
    ) {
        return findReachableVisibleFooting(level, entity, area, source, MAX_FOOTING_PATH_CHECKS);
    }

    /** Returns only the footing of a reachable visible route to the source. */
    private static BlockPos findReachableVisibleFooting(
            ServerLevel level, ForemanEntity entity, WorkArea area,
            BlockPos source, int maxPathChecks
    ) {
        // Drops the path and keeps the footing, for callers that only report a position.
        ReachableFooting route = findReachableVisibleRoute(
                level, entity, area, source, maxPathChecks);
        return route == null ? null : route.footing();
    }

    /** Finds safe visible footing and the complete Minecraft path to it. */
    private static ReachableFooting findReachableVisibleRoute(
            ServerLevel level, ForemanEntity entity, WorkArea area,
            BlockPos source
    ) {
        // Same search with the default budget; step uses this form when the preferred footing
        // fails.
        return findReachableVisibleRoute(
                level, entity, area, source, MAX_FOOTING_PATH_CHECKS);
    }

    /** Finds safe visible footing and the complete Minecraft path to it. */
    private static ReachableFooting findReachableVisibleRoute(
            ServerLevel level, ForemanEntity entity, WorkArea area,
            BlockPos source, int maxPathChecks
    ) {
        // Candidate footings lie in columns around the source: horizontal rings 0..4 (ring 0 is
        // the source's own column) with y from -5 to +5 in each. Each must be loaded, not
        // supported by the source, inside the area, accepted by isSafeStandPosition, and in sight
        // of the source from eye height.
        ArrayList<BlockPos> footings = new ArrayList<>();
        for (int layer = 0; layer <= 4; layer++) {
            for (int y = -5; y <= 5; y++) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != layer) continue;
                        BlockPos footing = source.m_7918_(x, y, z);
                        if (!isLoaded(level, footing)
                                || SurvivalGatheringPolicy.sourceSupportsFeet(source, footing)
                                || !SurvivalGatheringPolicy.insideWorkArea(
                                area.home(), area.radius(), footing)
                                || !ForemanSafety.isSafeStandPosition(level, footing)
                                || !canSeeSourceFrom(
                                level, entity, footing,
                                new Vec3(
                                        footing.m_123341_() + 0.5D,
                                        footing.m_123342_() + entity.m_20192_(),
                                        footing.m_123343_() + 0.5D),
                                source)) {
                            continue;
                        }
                        footings.add(footing.m_7949_());
                    }
                }
            }
        }
        // Nearest to the entity first, then nearest to the source, then by y, x and z, so the
        // cheapest walks are tried before the budget runs out.
        footings.sort(Comparator.comparingDouble(
                        (BlockPos footing) -> entity.m_20275_(
                                footing.m_123341_() + 0.5D, footing.m_123342_(),
                                footing.m_123343_() + 0.5D))
                .thenComparingDouble(source::m_123331_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        int attempted = 0;
        // Clamps the budget into 1..MAX_FOOTING_PATH_CHECKS, so 200 becomes 96 and 0 or a negative
        // value becomes 1.
        int limit = Math.max(1, Math.min(MAX_FOOTING_PATH_CHECKS, maxPathChecks));
        for (BlockPos footing : footings) {
            attempted++;
            // Each footing costs one attempt, including the free "already standing here" test, so
            // the budget caps the number of footings examined.
            if (attempted > limit) return null;
            if (entity.m_20183_().equals(footing)) return new ReachableFooting(footing, null);
            // Path request with accuracy 0; only a path that m_77403_ accepts is returned.
            // Anything else moves on to the next footing.
            Path path = entity.m_21573_().m_7864_(footing, 0);
            if (path != null && path.m_77403_()) return new ReachableFooting(footing, path);
        }
        return null;
    }

    /**
     * Uses the request's preferred footing if it is still loaded, safe, inside the
     * work area and in sight of the source. A path is required unless the Foreman
     * already stands there or is one step away.
     */
    private static ReachableFooting verifiedPreferredFooting(
            ServerLevel level, ForemanEntity entity, WorkArea area,
            Request request
    ) {
        // The preferred footing must pass the same load, area, support and stand tests as searched
        // footings; any failure sends step to a fresh search.
        BlockPos footing = request.preferredFooting();
        if (footing == null || !isLoaded(level, footing)
                || !SurvivalGatheringPolicy.insideWorkArea(
                area.home(), area.radius(), footing)
                || SurvivalGatheringPolicy.sourceSupportsFeet(
                request.sourcePosition(), footing)
                || !ForemanSafety.isSafeStandPosition(level, footing)) {
            return null;
        }
        if (!canSeeSourceFrom(level, entity, footing,
                new Vec3(
                        footing.m_123341_() + 0.5D,
                        footing.m_123342_() + entity.m_20192_(),
                        footing.m_123343_() + 0.5D),
                request.sourcePosition())) {
            return null;
        }
        // Standing on the footing, or one physical step away or on an approach
        // SettlementProgressionPolicy allows to continue with the step's headroom clear, all skip
        // pathfinding and return a null path.
        BlockPos current = entity.m_20183_();
        // && binds tighter than ||, so standing on the footing succeeds alone, while the
        // adjacent-step and pinned-approach cases also need
        // CityQuarryEgressPlanner.transitionPassable.
        if (current.equals(footing)
                || (SettlementProgressionPolicy.isAdjacentPhysicalStep(current, footing)
                || SettlementProgressionPolicy.canContinuePinnedFootingApproach(current, footing))
                && CityQuarryEgressPlanner.transitionPassable(level, current, footing)) {
            return new ReachableFooting(footing, null);
        }
        // Any other position needs a complete pathfinder route; a partial path makes the preferred
        // footing fail.
        Path path = entity.m_21573_().m_7864_(footing, 0);
        return path != null && path.m_77403_() ? new ReachableFooting(footing, path) : null;
    }

    private static boolean canSeeSourceFrom(
            ServerLevel level, ForemanEntity entity, BlockPos standing,
            Vec3 eye, BlockPos source
    ) {
        // The reach test uses the footing block's own height, not the eye height. A footing
        // directly 5 blocks above the source gives 25 and passes, while 4 across and 4 up gives 32
        // > 30.25 and fails.
        double dx = standing.m_123341_() + 0.5D - (source.m_123341_() + 0.5D);
        double vertical = standing.m_123342_() - source.m_123342_();
        double dz = standing.m_123343_() + 0.5D - (source.m_123343_() + 0.5D);
        if (dx * dx + vertical * vertical + dz * dz > MINING_REACH * MINING_REACH) {
            return false;
        }
        // Every chunk between the two positions must be loaded before the ray is cast, so the clip
        // never samples unloaded terrain.
        if (!loadedRayRectangle(level, standing, source)) return false;
        // Casts from the eye to the source centre against block outline shapes and ignores fluids.
        // The source counts as visible only when the first block hit is the source itself.
        BlockHitResult hit = level.m_45547_(new ClipContext(
                eye, Vec3.m_82512_(source), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(source);
    }

    /**
     * Whether a loaded, safe footing has line of sight to the source within
     * mining reach.
     */
    static boolean canMineFromFooting(
            ServerLevel level, ForemanEntity entity,
            BlockPos standing, BlockPos source
    ) {
        // Package-private check for other planners. Any null argument, unloaded position or
        // footing that isSafeStandPosition rejects gives false before the sight test runs.
        if (level == null || entity == null || standing == null || source == null
                || !isLoaded(level, standing) || !isLoaded(level, source)
                || !ForemanSafety.isSafeStandPosition(level, standing)) {
            return false;
        }
        // Eye height is taken as footing y plus the entity's m_20192_ value, as if the Foreman
        // were already standing there.
        return canSeeSourceFrom(level, entity, standing,
                new Vec3(
                        standing.m_123341_() + 0.5D,
                        standing.m_123342_() + entity.m_20192_(),
                        standing.m_123343_() + 0.5D),
                source);
    }

    /**
     * One tick of a gathering order. It re-inspects the source; if the Foreman already has a
     * usable position with sight it advances or finishes the break, otherwise it plans or
     * continues the walk to a footing. The caller must pass the returned Progress back on the next
     * tick.
     */
    public static StepResult step(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            Request request,
            Progress existing,
            Predicate<BlockPos> protectedBlocks
    ) {
        // Unlike the survey checks, this requires the Foreman's own position to lie inside the
        // work area.
        if (!basicAuthority(level, entity, area)) {
            return result(Status.INVALID, existing,
                    "Foreman is not alive, owner-bound, operator-authorized, survival-mode, and in this work area");
        }
        if (request == null) return result(Status.INVALID, existing, "No gathering request");
        // Both a null lookup and the Items.f_41852_ value count as unavailable, since count()
        // could never match either.
        Item requestedItem = ForgeRegistries.ITEMS.getValue(request.requestedItemId());
        if (requestedItem == null || requestedItem == Items.f_41852_) {
            return result(Status.INVALID, existing, "Requested item is unavailable in the installed registry");
        }

        var blocked = protectedBlocks == null ? (Predicate<BlockPos>) pos -> false : protectedBlocks;
        // Progress for another source or block id is discarded, so a changed request restarts both
        // mining and path counters.
        Progress progress = compatible(existing, request) ? existing : Progress.fresh(request);
        // The blueprint-volume check is skipped only for clearance of harmless natural vegetation;
        // the protection predicate still applies in every case.
        Check loadedCheck = inspect(level, entity, area, request.sourcePosition(),
                request.sourceBlockId(), blocked, request.clearanceOnly()
                        && SurvivalGatheringPolicy.isHarmlessNaturalVegetation(request.sourceBlockId()));
        // A failed inspection clears any break overlay and returns the progress unchanged, so the
        // tick counts are kept for a retry.
        if (!loadedCheck.valid()) {
            clearBreakAnimation(level, entity, request.sourcePosition());
            return result(loadedCheck.status(), progress, loadedCheck.detail());
        }
        // Mining starts only where the Foreman stands now, with sight from its real eye position;
        // otherwise control falls through to the movement branch.
        if (ForemanSafety.isSafeStandPosition(level, entity.m_20183_())
                && canSeeSourceFrom(level, entity, entity.m_20183_(),
                entity.m_146892_(), request.sourcePosition())) {
            // Navigation is stopped so the Foreman does not drift away from the footing during the
            // break ticks.
            entity.m_21573_().m_26573_();
            entity.setWorking(true);

            // The break must run as the owner so that claim and protection hooks judge the owner's
            // permissions; with no cached profile there is no one to act as.
            FakePlayer actor = ownerActor(level, entity, area.ownerId()).orElse(null);
            if (actor == null) {
                entity.setWorking(false);
                return result(Status.PERMISSION_DENIED, progress,
                        "Owner profile is unavailable; cannot preserve claim permissions");
            }

            // FakePlayerFactory hands out a player per profile that other code may reuse, so the
            // actor's main hand is saved here and put back in the finally block.
            ItemStack previousMainHand = actor.m_21205_();
            try {
                // The actor is placed at the Foreman's coordinates before any check that depends
                // on the player's position.
                actor.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());

                // Tool choice equips each candidate on the actor in turn to measure its real
                // destroy speed; the winning stack is equipped again just below.
                ToolChoice tool = selectActualTool(
                        actor, entity, loadedCheck.state(), level, request.sourcePosition(),
                        request.toolRuleId(), request.requestedItemId(),
                        request.sourceBlockId(), request.clearanceOnly());
                if (tool == null) {
                    entity.setWorking(false);
                    return result(Status.NEED_TOOL, progress, request.toolRuleId().isPresent()
                            ? "No actual held or carried tool satisfies "
                            + request.toolRuleId().orElseThrow()
                            : "No actual held or carried tool can legitimately harvest this block");
                }
                actor.m_21008_(InteractionHand.MAIN_HAND, tool.stack());

                // A negative tick count means the chosen tool makes no progress on this block at
                // all.
                int requiredTicks = SurvivalGatheringPolicy.requiredBreakTicks(tool.destroyProgress());
                if (requiredTicks < 0) {
                    entity.setWorking(false);
                    return result(Status.NEED_TOOL, progress,
                            "The held tool cannot make progress on this block");
                }

                // The overlay frame is floor(ticks * 10 / required), clamped to 0..9. With 20
                // required ticks, tick 1 shows frame 0, tick 10 frame 5 and tick 19 frame 9; tick
                // 20 goes on to the break.
                int ticks = progress.miningTicks() + 1;
                int frame = Math.min(9, Math.max(0, (int) Math.floor(ticks * 10D / requiredTicks)));
                level.m_6801_(entity.m_19879_(), request.sourcePosition(), frame);
                // While mining continues, pathTicks is reset to 0, so an interrupted mine that
                // turns back into walking starts a fresh path timeout.
                if (ticks < requiredTicks) {
                    return result(
                            Status.MINING,
                            new Progress(
                                    request.sourcePosition(),
                                    request.sourceBlockId(),
                                    ticks,
                                    0),
                            "Mining with the held tool: " + ticks + "/" + requiredTicks + " ticks");
                }

                // Vanilla spawn protection is checked for the owner actor before the Forge event,
                // and a denial clears the overlay so no half-broken block stays shown.
                if (level.m_7654_().m_7762_(
                        level, request.sourcePosition(), actor)) {
                    entity.setWorking(false);
                    clearBreakAnimation(level, entity, request.sourcePosition());
                    return result(Status.PERMISSION_DENIED, progress,
                            "Vanilla spawn protection denied this break");
                }
                // A negative result from the Forge break event means a handler cancelled the
                // break; the count is not used otherwise.
                int hookSpeed = ForgeHooks.onBlockBreakEvent(
                        level, GameType.SURVIVAL, actor, request.sourcePosition());
                if (hookSpeed < 0) {
                    entity.setWorking(false);
                    clearBreakAnimation(level, entity, request.sourcePosition());
                    return result(Status.PERMISSION_DENIED, progress,
                            "A protection or claim hook denied this break");
                }

                // Event handlers may have changed the world, so the block must still be exactly
                // the inspected state and still have no block entity.
                if (!level.m_8055_(request.sourcePosition()).equals(loadedCheck.state())
                        || level.m_7702_(request.sourcePosition()) != null) {
                    entity.setWorking(false);
                    clearBreakAnimation(level, entity, request.sourcePosition());
                    return result(Status.TARGET_CHANGED, progress,
                            "Target changed during permission validation");
                }

                // Drops are rolled before the break, with the actor and chosen tool, so the
                // Foreman can refuse the break rather than lose part of the loot.
                List<ItemStack> genuineDrops = Block.m_49874_(
                        loadedCheck.state(), level, request.sourcePosition(), null, actor, tool.stack())
                        .stream().filter(stack -> !stack.m_41619_()).map(ItemStack::m_41777_).toList();
                // All-or-nothing test on a copy of the inventory: if even one drop would not fit,
                // the block stays untouched.
                if (!fits(entity, genuineDrops)) {
                    entity.setWorking(false);
                    clearBreakAnimation(level, entity, request.sourcePosition());
                    return result(Status.INVENTORY_FULL, progress,
                            "Foreman inventory cannot hold every legitimate drop");
                }

                // The false argument keeps the level from spawning drops itself; the drops rolled
                // above are inserted below instead, so none are produced twice.
                if (!level.m_46953_(request.sourcePosition(), false, entity)) {
                    entity.setWorking(false);
                    clearBreakAnimation(level, entity, request.sourcePosition());
                    return result(Status.TARGET_CHANGED, progress,
                            "Minecraft refused the permission-approved break");
                }
                // The tool stack reacts to the completed break with the actor as user; the
                // empty-hand option has nothing to react.
                if (!tool.stack().m_41619_()) {
                    tool.stack().m_41686_(level, loadedCheck.state(), request.sourcePosition(), actor);
                }
                // Only a tool taken from a carried slot marks the container changed; the main-hand
                // and empty-hand options do not touch it.
                if (tool.inventorySlot() >= 0) entity.inventory().m_6596_();

                ArrayList<ItemStack> harvested = new ArrayList<>();
                boolean droppedOverflow = false;
                // Insertion can still fall short of the simulation. Accepted amounts go to
                // harvested, and any leftover is spawned at the source centre and reported in the
                // detail.
                for (ItemStack drop : genuineDrops) {
                    ItemStack leftover = entity.addItem(drop);
                    int accepted = drop.m_41613_() - leftover.m_41613_();
                    if (accepted > 0) harvested.add(drop.m_255036_(accepted));
                    if (!leftover.m_41619_()) {
                        droppedOverflow |= level.m_7967_(new ItemEntity(
                                level,
                                request.sourcePosition().m_123341_() + 0.5D,
                                request.sourcePosition().m_123342_() + 0.5D,
                                request.sourcePosition().m_123343_() + 0.5D,
                                leftover.m_41777_()));
                    }
                }
                entity.setWorking(false);
                clearBreakAnimation(level, entity, request.sourcePosition());
                // Only stacks the inventory accepted are counted. With remainingCount 3 and two
                // matching drops the status is HARVESTED, and the caller must send a new Request
                // with remainingCount 1.
                int requestedGained = count(harvested, requestedItem);
                Status status = requestedGained >= request.remainingCount()
                        ? Status.COMPLETE : Status.HARVESTED;
                // Counters reset to zero after a break, so a later request for the same position
                // starts clean.
                return new StepResult(status,
                        new Progress(
                                request.sourcePosition(),
                                request.sourceBlockId(),
                                0,
                                0),
                        harvested,
                        requestedGained,
                        droppedOverflow
                                ? "Permission-approved survival harvest; an inventory race left genuine loot on the ground"
                                : "Permission-approved survival harvest; all genuine loot entered the Foreman inventory");
            } finally {
                actor.m_21008_(InteractionHand.MAIN_HAND, previousMainHand);
            }
        }
        // Movement branch: reached when the Foreman's current position is not usable for mining.
        int pathTicks = progress.pathTicks() + 1;
        // The timeout counts calls that spent moving, not real distance; after 400 such calls the
        // order is abandoned as UNSAFE.
        if (pathTicks > PATH_TIMEOUT_TICKS) {
            entity.m_21573_().m_26573_();
            entity.setWorking(false);
            return result(
                    Status.UNSAFE, progress,
                    "Foreman could not reach safe visible footing before timeout");
        }

        // A footing is chosen only on the first moving tick or once navigation reports it is done
        // (m_26571_); other ticks keep walking the current path.
        if (progress.pathTicks() == 0 || entity.m_21573_().m_26571_()) {
            // Order of preference: the request's preferred footing, then a searched route within
            // the path budget, then a route toward inspect's footing from ForemanSafety.
            ReachableFooting verified = verifiedPreferredFooting(level, entity, area, request);
            BlockPos footing = verified == null ? null : verified.footing();
            if (footing == null) {
                verified = findReachableVisibleRoute(level, entity, area, request.sourcePosition());
                footing = verified == null ? null : verified.footing();
            }
            boolean bounded = false;
            // The fallback asks ForemanSafety.findLoadedSurfaceRoute for a route toward inspect's
            // footing (arguments 24 and 4096) and walks only to its first waypoint, which must
            // still have a complete pathfinder path.
            if (footing == null && loadedCheck.footing() != null) {
                List<BlockPos> safeRoute = ForemanSafety.findLoadedSurfaceRoute(
                        level, entity, loadedCheck.footing(), 24, 4096).orElse(List.of());
                if (!safeRoute.isEmpty()) {
                    footing = safeRoute.get(0);
                    Path path = entity.m_21573_().m_7864_(footing, 0);
                    if (path == null || !path.m_77403_()) footing = null;
                    else verified = new ReachableFooting(footing, path);
                    // bounded is set whenever a route came back, even if its first waypoint then
                    // had no path and footing went back to null.
                    bounded = true;
                }
            }
            boolean pathAccepted = false;
            if (footing != null) {
                BlockPos occupied = entity.m_20183_();
                // As in verifiedPreferredFooting, && binds tighter than ||, so only the step and
                // pinned cases need transitionPassable.
                if (occupied.equals(footing)
                        || (SettlementProgressionPolicy.isAdjacentPhysicalStep(occupied, footing)
                        || SettlementProgressionPolicy.canContinuePinnedFootingApproach(occupied, footing))
                        && CityQuarryEgressPlanner.transitionPassable(level, occupied, footing)) {
                    entity.m_21573_().m_26573_();
                    // Direct short moves skip the pathfinder; their success comes from
                    // walkTowardNearbyFooting.
                    pathAccepted = entity.walkTowardNearbyFooting(footing, 1.0D);
                } else {
                    // Otherwise the path computed during the search is reused, so no second
                    // pathfinder call is made for the same footing.
                    Path path = verified == null ? null : verified.path();
                    pathAccepted = path != null && path.m_77403_()
                            && entity.m_21573_().m_26536_(path, 1.0D);
                }
            }
            // Any failure to start moving ends the attempt as UNSAFE and stops navigation, so the
            // Foreman is not left walking a stale path.
            if (!pathAccepted) {
                entity.m_21573_().m_26573_();
                entity.setWorking(false);
                return result(Status.UNSAFE, progress,
                        "No Minecraft navigation path reaches a safe visible footing for source "
                                + request.sourcePosition().m_123344_());
            }
            // A fallback route is registered as a MINING coordinator activity for 100 ticks from
            // the current game time.
            if (bounded && footing != null) {
                entity.beginCoordinatorActivity(ForemanCitizenActivity.MINING,
                        footing, level.m_46467_() + 100L);
            }
        }
        // MOVING carries the increased pathTicks and a miningTicks of 0, so any earlier break
        // progress restarts after walking.
        entity.setWorking(true);
        return result(Status.MOVING,
                new Progress(
                        request.sourcePosition(),
                        request.sourceBlockId(),
                        0,
                        pathTicks),
                "Walking to surveyed footing for source " + request.sourcePosition().m_123344_()
                        + "; no scaffolding will be placed");
    }

    /**
     * Normal inspection, with the blueprint-volume check enabled.
     */
    private static Check inspect(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            BlockPos source,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks
    ) {
        return inspect(level, entity, area, source, requestedSourceBlockId,
                protectedBlocks, false);
    }

    /**
     * Ordered checks that return the first failure. Cheap world and block tests run before the
     * neighbour scan, the entity query, the structure lookup and finally the footing search, which
     * is the costliest.
     */
    private static Check inspect(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area,
            BlockPos source,
            ResourceLocation requestedSourceBlockId,
            Predicate<BlockPos> protectedBlocks,
            boolean canonicalNaturalVegetationClearance
    ) {
        // A work area from another dimension is INVALID rather than UNSAFE, as the request itself
        // does not fit this level.
        if (!area.dimension().equals(level.m_46472_())) {
            return invalid(Status.INVALID, "Work-area dimension does not match the level");
        }
        if (!SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), source)) {
            return invalid(Status.UNSAFE, "Source lies outside the explicit work radius");
        }
        // An unloaded source gives WAITING_CHUNK, a retryable status, and never forces a chunk to
        // load.
        if (!isLoaded(level, source)) {
            return invalid(Status.WAITING_CHUNK, "Source chunk is not already loaded");
        }
        // Positions the world border rejects or m_151570_ flags fail here, as the message states.
        if (!level.m_6857_().m_61937_(source) || level.m_151570_(source)) {
            return invalid(Status.UNSAFE, "Source lies outside world safety bounds");
        }
        // Parsed as test || (blueprint && !clearance): the predicate always applies, and the
        // blueprint check applies unless natural vegetation is being cleared.
        if (protectedBlocks.test(source) || insideSavedBlueprintVolume(level, source)
                && !canonicalNaturalVegetationClearance) {
            return invalid(Status.UNSAFE, "Source intersects a protected or planned blueprint volume");
        }

        BlockState state = level.m_8055_(source);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Air, an unregistered block or a different id all mean the world no longer matches the
        // plan, which gives TARGET_CHANGED.
        if (state.m_60795_() || id == null || !id.equals(requestedSourceBlockId)) {
            return invalid(Status.TARGET_CHANGED, "Source block no longer matches the plan");
        }
        // Block-entity states, the mod's protected tag, three vanilla block tags and policy-listed
        // hazards or technology are never gathered.
        if (state.m_155947_() || level.m_7702_(source) != null
                || state.m_204336_(GATHERING_PROTECTED)
                || state.m_204336_(BlockTags.f_13073_)
                || state.m_204336_(BlockTags.f_13103_)
                || state.m_204336_(BlockTags.f_13038_)
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(id)) {
            return invalid(Status.UNSAFE,
                    "Containers, crops, structures, protected technology, and hazards are never gathered");
        }
        // A log with no leaves within a sphere of radius 7 is treated as building timber and left
        // alone.
        if (state.m_204336_(BlockTags.f_13106_) && !hasLoadedLeavesNearby(level, source, 7)) {
            return invalid(Status.UNSAFE,
                    "Log source has no nearby loaded leaves; refusing to dismantle timber construction");
        }
        // A negative destroy speed marks the block as unbreakable, which no tool can change.
        if (state.m_60800_(level, source) < 0F) {
            return invalid(Status.UNSAFE, "Source is unbreakable in survival");
        }

        // Collision-free neighbours may only touch a replaceable source, harmless
        // vegetation, or natural tree leaves.
        boolean replaceableTarget = state.m_247087_();
        // exposed becomes true if at least one of the six neighbours is air or harmless natural
        // vegetation; without that the source would need tunnelling.
        boolean exposed = false;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = source.m_121945_(direction);
            // Every neighbour must be loaded, otherwise the fluid and neighbour tests below could
            // not be judged.
            if (!isLoaded(level, neighbor)) {
                return invalid(Status.WAITING_CHUNK, "A safety-neighbor chunk is not already loaded");
            }
            // A fluid in any neighbour rejects the source, so breaking it never opens a path for
            // liquids to flow.
            if (!level.m_6425_(neighbor).m_76178_()) {
                return invalid(Status.UNSAFE,
                        "Gathering would open or disturb a fluid boundary at " + neighbor.m_123341_() + " "
                                + neighbor.m_123342_() + " " + neighbor.m_123343_());
            }
            BlockState neighborState = level.m_8055_(neighbor);
            // Neighbouring block entities are refused, so breaking the source cannot cut into
            // containers or machines.
            if (neighborState.m_155947_() || level.m_7702_(neighbor) != null) {
                return invalid(Status.UNSAFE,
                        "A container, machine, or other stateful block is adjacent to the source");
            }
            ResourceLocation neighborId = ForgeRegistries.BLOCKS.getKey(neighborState.m_60734_());
            boolean harmlessNaturalVegetation =
                    SurvivalGatheringPolicy.isHarmlessNaturalVegetation(neighborId);
            boolean naturalTreeContact = SurvivalGatheringPolicy.isNaturalTreeContact(
                    state.m_204336_(BlockTags.f_13106_), neighborState.m_204336_(BlockTags.f_13035_));
            exposed |= neighborState.m_60795_() || harmlessNaturalVegetation;
            if (!replaceableTarget && !neighborState.m_60795_()
                    && neighborState.m_60812_(level, neighbor).m_83281_()
                    && !harmlessNaturalVegetation && !naturalTreeContact) {
                return invalid(Status.UNSAFE,
                        "Source supports or touches a protected fragile block");
            }
            // SurvivalGatheringPolicy decides which neighbouring ids make the dig hazardous; the
            // message names the block and its position.
            if (SurvivalGatheringPolicy.isHazardousExcavationNeighbor(neighborId)) {
                return invalid(Status.UNSAFE,
                        "Protected or hazardous block " + neighborId + " at " + neighbor.m_123341_() + " "
                                + neighbor.m_123342_() + " " + neighbor.m_123343_() + " is adjacent to the source");
            }
        }
        if (!exposed) {
            return invalid(Status.UNSAFE, "Source is not exposed; Foremen do not excavate blind tunnels");
        }
        // The source itself must hold no fluid, and a Foreman that ForemanHazardPolicy flags as
        // radiated may not gather at all.
        if (!level.m_6425_(source).m_76178_() || ForemanHazardPolicy.isRadiated(entity)) {
            return invalid(Status.UNSAFE, "Foreman or source is in a hazardous environment");
        }
        // The box starts on the block above the source and is grown by 0.35 sideways and 1.5 up
        // and down, catching other living entities standing on or near it. The block under the
        // Foreman is refused too.
        AABB entityBox = new AABB(source.m_7494_()).m_82377_(0.35D, 1.5D, 0.35D);
        if (!level.m_6443_(LivingEntity.class, entityBox,
                other -> other != entity && other.m_6084_()).isEmpty()
                || source.equals(entity.m_20183_().m_7495_())) {
            return invalid(Status.UNSAFE, "Source currently supports a living entity");
        }
        // Only the block directly above is checked for a FallingBlock; taller gravity columns
        // count through that first block.
        if (level.m_8055_(source.m_7494_()).m_60734_() instanceof FallingBlock) {
            return invalid(Status.UNSAFE, "A gravity-affected block above the source could collapse");
        }
        // m_8802_ flags the position, reported as a village or occupied point-of-interest area.
        if (level.m_8802_(source)) {
            return invalid(Status.UNSAFE, "Source lies inside a village or occupied point-of-interest area");
        }
        // Sources inside a generated structure's bounding box are refused, as are those whose
        // structure chunks are not loaded.
        if (insideGeneratedStructure(level, source)) {
            return invalid(Status.UNSAFE, "Source is part of a generated structure or village");
        }
        // The footing search runs last because it tests up to 5 rings of 11 heights and casts a
        // ray for each candidate.
        BlockPos footing = findVisibleFooting(level, entity, area, source);
        if (footing == null) {
            return invalid(Status.UNSAFE,
                    "No loaded safe footing has physical line of sight within mining reach");
        }
        return new Check(null, "safe", state, footing);
    }

    /**
     * Same search pattern and filters as findReachableVisibleRoute, but it returns the first match
     * in scan order without sorting and asks the pathfinder nothing.
     */
    private static BlockPos findVisibleFooting(
            ServerLevel level, ForemanEntity entity, WorkArea area, BlockPos source
    ) {
        for (int layer = 0; layer <= 4; layer++) {
            for (int y = -5; y <= 5; y++) {
                for (int x = -layer; x <= layer; x++) {
                    for (int z = -layer; z <= layer; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != layer) continue;
                        BlockPos candidate = source.m_7918_(x, y, z);
                        if (!isLoaded(level, candidate)
                                || SurvivalGatheringPolicy.sourceSupportsFeet(source, candidate)
                                || !SurvivalGatheringPolicy.insideWorkArea(
                                        area.home(), area.radius(), candidate)
                                || !ForemanSafety.isSafeStandPosition(level, candidate)) {
                            continue;
                        }
                        Vec3 eye = new Vec3(candidate.m_123341_() + 0.5D,
                                candidate.m_123342_() + entity.m_20192_(),
                                candidate.m_123343_() + 0.5D);
                        if (canSeeSourceFrom(level, entity, candidate, eye, source)) {
                            return candidate.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every condition that lets a Foreman act at all: present, alive, in this level, owned by the
     * area's owner, in SURVIVAL mode, owner is an operator per ForemanMutationAuthority, matching
     * dimension, and standing inside the work area.
     */
    private static boolean basicAuthority(
            ServerLevel level,
            ForemanEntity entity,
            WorkArea area
    ) {
        return level != null && entity != null && area != null
                && entity.m_6084_() && entity.m_9236_() == level && entity.isOwnedBy(area.ownerId())
                && entity.workMode() == ForemanWorkMode.SURVIVAL
                && ForemanMutationAuthority.isOperator(level.m_7654_(), area.ownerId())
                && area.dimension().equals(level.m_46472_())
                && SurvivalGatheringPolicy.insideWorkArea(
                        area.home(), area.radius(), entity.m_20183_());
    }

    /**
     * Builds the owner actor from the server's profile cache; a missing cache or unknown owner
     * gives empty, which step reports as PERMISSION_DENIED.
     */
    private static Optional<FakePlayer> ownerActor(
            ServerLevel level, ForemanEntity entity, UUID ownerId
    ) {
        if (!entity.isOwnedBy(ownerId) || level.m_7654_().m_129927_() == null) {
            return Optional.empty();
        }
        return level.m_7654_().m_129927_().m_11002_(ownerId)
                .map(profile -> FakePlayerFactory.get(level, profile));
    }

    /**
     * True when the position lies in the bounding box of any build job in this dimension that
     * still reserves its volume, or near a spawn-shield field projector.
     */
    private static boolean insideSavedBlueprintVolume(ServerLevel level, BlockPos position) {
        ForemenSavedData data = ForemenSavedData.get(level.m_7654_());
        // Jobs in other dimensions, jobs with empty plans and jobs whose status does not reserve
        // the volume at their cursor are ignored.
        for (BuildJob job : data.allJobs()) {
            if (!job.dimension().equals(level.m_46472_()) || job.plan().isEmpty()
                    || !job.status().reservesWorldVolume(job.cursor())) {
                continue;
            }
            // The whole box counts, not just the planned blocks. A plan with blocks at (0,64,0)
            // and (3,70,5) reserves x 0..3, y 64..70, z 0..5, empty spaces included.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (PlannedBlock block : job.plan()) {
                BlockPos p = block.position();
                minX = Math.min(minX, p.m_123341_()); minY = Math.min(minY, p.m_123342_()); minZ = Math.min(minZ, p.m_123343_());
                maxX = Math.max(maxX, p.m_123341_()); maxY = Math.max(maxY, p.m_123342_()); maxZ = Math.max(maxZ, p.m_123343_());
            }
            if (position.m_123341_() >= minX && position.m_123341_() <= maxX
                    && position.m_123342_() >= minY && position.m_123342_() <= maxY
                    && position.m_123343_() >= minZ && position.m_123343_() <= maxZ) {
                return true;
            }
        }
        for (SpawnShieldProject shield : data.spawnShieldProjects()) {
            // Shields store their dimension as a location, so it is compared with the level key's
            // location.
            if (!shield.dimension().equals(level.m_46472_().m_135782_())) continue;
            // A position counts as shielded when the projector's m_123331_ value to it is at most
            // 64.0.
            if (shield.fieldProjector().filter(
                    projector -> projector.m_123331_(position) <= 64.0D).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the structure references held by the source's chunk and tests each referenced
     * structure start for a bounding box holding the position.
     */
    private static boolean insideGeneratedStructure(ServerLevel level, BlockPos position) {
        LevelChunk current = level.m_7726_().m_7131_(
                position.m_123341_() >> 4, position.m_123343_() >> 4);
        // A chunk that cannot be fetched is treated as inside a structure, so an unknown answer
        // leads to a refusal.
        if (current == null) return true;
        for (var entry : current.m_62769_().entrySet()) {
            for (long packedChunk : entry.getValue()) {
                ChunkPos chunkPos = new ChunkPos(packedChunk);
                LevelChunk loaded = level.m_7726_().m_7131_(
                        chunkPos.f_45578_, chunkPos.f_45579_);
                // A referenced chunk that is not loaded is also treated as a hit rather than being
                // skipped.
                if (loaded == null) return true;
                StructureStart start = loaded.m_213652_(
                        entry.getKey());
                if (start != null && start.m_73603_()
                        && start.m_73601_().m_71051_(position)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Simulates insertion on a 27-slot copy of the Foreman inventory, adding the drops one after
     * another so earlier drops take space from later ones. Two full stacks into one free slot
     * returns false.
     */
    private static boolean fits(ForemanEntity entity, List<ItemStack> drops) {
        SimpleContainer container = new SimpleContainer(27);
        for (int slot = 0; slot < entity.inventory().m_6643_(); slot++) {
            container.m_6836_(slot, entity.inventory().m_8020_(slot).m_41777_());
        }
        for (ItemStack drop : drops) {
            if (!container.m_19173_(drop.m_41777_()).m_41619_()) return false;
        }
        return true;
    }

    /**
     * Candidates are the Foreman's main hand (-1), each carried slot, and, only when no tool rule
     * is set, an empty hand (-2). The highest destroy progress wins; on a tie the empty hand beats
     * the main hand, which beats inventory slots.
     */
    private static ToolChoice selectActualTool(
            FakePlayer player,
            ForemanEntity entity,
            BlockState state,
            ServerLevel level,
            BlockPos source,
            Optional<ResourceLocation> toolRuleId,
            ResourceLocation requestedItemId,
            ResourceLocation sourceBlockId,
            boolean clearanceOnly
    ) {
        ArrayList<ToolChoice> choices = new ArrayList<>();
        // An identity set makes a stack object that appears both as the main hand and in a slot
        // count once; empty stacks are not recorded, so several empty options can all be tried.
        Set<ItemStack> inspected = Collections.newSetFromMap(new IdentityHashMap<>());
        addToolChoice(choices, inspected, player, entity.m_21205_(), -1,
                state, level, source, toolRuleId, requestedItemId, sourceBlockId,
                clearanceOnly);
        for (int slot = 0; slot < entity.inventory().m_6643_(); slot++) {
            addToolChoice(choices, inspected, player, entity.inventory().m_8020_(slot), slot,
                    state, level, source, toolRuleId, requestedItemId, sourceBlockId,
                    clearanceOnly);
        }
        if (toolRuleId.isEmpty()) {
            addToolChoice(choices, inspected, player, ItemStack.f_41583_, -2,
                    state, level, source, toolRuleId, requestedItemId, sourceBlockId,
                    clearanceOnly);
        }
        // An empty list means no usable tool, which step reports as NEED_TOOL.
        return choices.stream().max(Comparator.comparingDouble(ToolChoice::destroyProgress)
                .thenComparingInt(choice -> choice.inventorySlot() == -2 ? 2
                        : choice.inventorySlot() == -1 ? 1 : 0)).orElse(null);
    }

    private static void addToolChoice(
            List<ToolChoice> choices,
            Set<ItemStack> inspected,
            FakePlayer player,
            ItemStack candidate,
            int inventorySlot,
            BlockState state,
            ServerLevel level,
            BlockPos source,
            Optional<ResourceLocation> toolRuleId,
            ResourceLocation requestedItemId,
            ResourceLocation sourceBlockId,
            boolean clearanceOnly
    ) {
        // Null candidates are skipped; a non-empty stack already seen by identity is skipped too.
        if (candidate == null || (!candidate.m_41619_() && !inspected.add(candidate))) return;
        if (!matchesToolRule(candidate, toolRuleId)) return;
        // Outside clearance work, tools the policy deems worn out and tools whose enchantments
        // would change the requested drop are refused.
        if (!clearanceOnly && SurvivalGatheringPolicy.wornOut(candidate)) return;
        if (!clearanceOnly
                && !preservesRequestedDrop(candidate, requestedItemId, sourceBlockId)) {
            return;
        }
        // The candidate is put in the actor's main hand so the correct-tool test and destroy speed
        // below are computed for it.
        player.m_21008_(InteractionHand.MAIN_HAND, candidate);
        // When the state requires a proper tool for drops (m_60834_), the actor must qualify
        // (m_36298_); clearance breaks skip this, since their drops do not matter.
        if (!clearanceOnly && state.m_60834_()
                && !player.m_36298_(state)) return;
        float progress = state.m_60625_(player, level, source);
        // A progress that the policy turns into negative ticks could never finish the break, so it
        // is not offered.
        if (SurvivalGatheringPolicy.requiredBreakTicks(progress) < 0) return;
        choices.add(new ToolChoice(candidate, inventorySlot, progress));
    }

    /**
     * An empty rule accepts any stack. Otherwise only the last path segment matters, so
     * "tools/pickaxes" and "pickaxe" both select the pickaxe item tag.
     */
    private static boolean matchesToolRule(ItemStack stack, Optional<ResourceLocation> requiredRule) {
        if (requiredRule.isEmpty()) return true;
        String path = requiredRule.orElseThrow().m_135815_();
        String normalized = path.substring(path.lastIndexOf('/') + 1);
        return switch (normalized) {
            case "axe", "axes" -> stack.m_204117_(ItemTags.f_271207_);
            case "pickaxe", "pickaxes" -> stack.m_204117_(ItemTags.f_271360_);
            case "shovel", "shovels" -> stack.m_204117_(ItemTags.f_271138_);
            case "hoe", "hoes" -> stack.m_204117_(ItemTags.f_271298_);
            case "shears" -> stack.m_150930_(Items.f_42574_);
            case "silk_touch" -> EnchantmentHelper.m_44843_(Enchantments.f_44985_, stack) > 0;
            case "fortune" -> EnchantmentHelper.m_44843_(Enchantments.f_44987_, stack) > 0;
            // An unknown rule name matches nothing, so every candidate fails and step reports
            // NEED_TOOL.
            default -> false;
        };
    }

    /**
     * Rejects tools whose enchantments would change the requested drop: Silk Touch
     * unless the block's own item is requested, and Fortune without Silk Touch when
     * gravel itself is requested from gravel.
     */
    private static boolean preservesRequestedDrop(
            ItemStack tool, ResourceLocation requestedItemId, ResourceLocation sourceBlockId) {
        // naturalDrop is the item form of the source block; an unknown block id leaves it null, so
        // any Silk Touch tool is then refused.
        Block source = ForgeRegistries.BLOCKS.getValue(sourceBlockId);
        ResourceLocation naturalDrop = source == null ? null
                : ForgeRegistries.ITEMS.getKey(source.m_5456_());
        int silk = EnchantmentHelper.m_44843_(
                Enchantments.f_44985_, tool);
        int fortune = EnchantmentHelper.m_44843_(
                Enchantments.f_44987_, tool);
        // Silk Touch is allowed only when the block's own item is wanted. A Silk Touch pickaxe
        // asked for cobblestone from stone is refused.
        if (silk > 0 && !requestedItemId.equals(naturalDrop)) return false;
        // For gravel requested from gravel, a Fortune tool without Silk Touch is refused; any
        // other source, request or enchantment mix passes.
        return !sourceBlockId.equals(new ResourceLocation("minecraft", "gravel"))
                || !requestedItemId.equals(new ResourceLocation("minecraft", "gravel"))
                || silk > 0
                || fortune == 0;
    }

    /**
     * Scans a sphere around the source for a loaded leaf-tagged block and stops at the first one
     * found.
     */
    private static boolean hasLoadedLeavesNearby(ServerLevel level, BlockPos source, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Inclusion uses squared distance. With radius 7, offset (4,4,4) gives 48 ≤ 49
                    // and is scanned, while (5,5,0) gives 50 and is skipped.
                    if (x * x + y * y + z * z > radius * radius) continue;
                    BlockPos candidate = source.m_7918_(x, y, z);
                    if (isLoaded(level, candidate)
                            && level.m_8055_(candidate).m_204336_(BlockTags.f_13035_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isLoaded(ServerLevel level, BlockPos position) {
        // The arithmetic shift by 4 floors toward negative infinity, so x = -1 lies in chunk -1
        // and x = 17 in chunk 1.
        return level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }

    /**
     * Checks that every chunk in the rectangle spanned by the two positions is
     * loaded, so a ray between them only samples loaded terrain.
     */
    private static boolean loadedRayRectangle(
            ServerLevel level, BlockPos from, BlockPos to
    ) {
        // From x 14 to x 33 this spans chunk columns 0..2; all of them, across the matching z
        // range, must be loaded.
        int minChunkX = Math.min(from.m_123341_() >> 4, to.m_123341_() >> 4);
        int maxChunkX = Math.max(from.m_123341_() >> 4, to.m_123341_() >> 4);
        int minChunkZ = Math.min(from.m_123343_() >> 4, to.m_123343_() >> 4);
        int maxChunkZ = Math.max(from.m_123343_() >> 4, to.m_123343_() >> 4);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * Sums the sizes of the stacks that match the requested item, and returns 0 for a null item or
     * Items.f_41852_.
     */
    private static int count(List<ItemStack> stacks, Item requestedItem) {
        if (requestedItem == null || requestedItem == Items.f_41852_) return 0;
        int count = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_150930_(requestedItem)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Progress carries over only when it names the same position and block id as the request; a
     * null progress never does.
     */
    private static boolean compatible(Progress existing, Request request) {
        return existing != null
                && existing.sourcePosition().equals(request.sourcePosition())
                && existing.sourceBlockId().equals(request.sourceBlockId());
    }

    /**
     * Failure Checks always carry a non-null state so the record is complete, and that state is
     * never read while valid() is false.
     */
    private static Check invalid(Status status, String detail) {
        return new Check(status, detail, Blocks.f_50016_.m_49966_(), null);
    }

    /**
     * Non-harvest result: no drops, zero requested count, and the given progress passed back
     * unchanged.
     */
    private static StepResult result(Status status, Progress progress, String detail) {
        return new StepResult(status, progress, List.of(), 0, detail);
    }

    private static void clearBreakAnimation(
            ServerLevel level, ForemanEntity entity, BlockPos source
    ) {
        // Frame -1 is sent under the Foreman's entity id to remove the break overlay that step set
        // with frames 0..9.
        level.m_6801_(entity.m_19879_(), source, -1);
    }
}
