/*
 * Plans short walking routes for a foreman that may dig through a small set of vanilla soil and
 * stone blocks on the way. Both planners run a best-first search whose queue orders nodes by
 * blocks to clear, then steps, then straight-line distance to the goal. plan heads for a target's
 * reachable surface inside an egress corridor, and planToFootings heads for any of a list of
 * standing spots. Each candidate step goes through inspectCell and inspectTransition, which use
 * clearable to decide which blocks may be dug. firstObstruction and firstTransitionObstruction
 * report the next block to dig, with its drop and tool tag.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

final class CityQuarryEgressPlanner {
    /**
     * plan caps its dig budget at this value, so a maxClears of 100 gives 48 and 5 stays 5;
     * planToFootings does not apply this cap.
     */
    static final int MAX_CLEARED_BLOCKS = 48;
    /**
     * plan stops searching once its best map holds more than this many positions, counting every
     * position reached, not only those expanded.
     */
    private static final int MAX_VISITED = 4_096;
    /**
     * Range and visit limit passed to loadedSurfaceReachableFromArea; the visit limit also caps
     * planToFootings's best map.
     */
    private static final int CONTINUATION_RANGE = 96;
    private static final int CONTINUATION_VISITS = 16_384;
    /**
     * Block paths under the minecraft namespace that may be dug; every entry has a case in
     * dropFor, so a block accepted by clearable always yields a drop.
     */
    private static final Set<String> CLEARABLE = Set.of(
            "grass_block", "dirt", "rooted_dirt", "coarse_dirt",
            "stone", "andesite", "granite", "diorite");

    /**
     * Footings run from the first step after the start to the goal, and requiredClears is the
     * clear count summed over them; a null list becomes empty and a negative count becomes 0.
     */
    record Route(List<BlockPos> footings, int requiredClears) {
        Route { footings = footings == null ? List.of() : footings.stream().map(BlockPos::m_7949_).toList(); requiredClears = Math.max(0, requiredClears); }
    }

    record Obstruction(BlockPos position,
                       ResourceLocation blockId,
                       ResourceLocation dropItemId,
                       Optional<ResourceLocation> toolRuleId) {
        /**
         * position must be non-null because it is dereferenced here, while a null toolRuleId
         * becomes Optional.empty().
         */
        Obstruction {
            position = position.m_7949_();
            toolRuleId = toolRuleId == null ? Optional.empty() : toolRuleId;
        }
    }

    private CityQuarryEgressPlanner() {}

    /**
     * Searches from the entity's standing footing to a loaded surface position near target,
     * staying inside the work area and the egress corridor; returns empty on null inputs, a
     * non-positive maxClears, an unsafe current stand, or no route within the limits.
     */
    static Optional<Route> plan(ServerLevel level,
                                ForemanEntity entity,
                                ForemanGatheringExecutor.WorkArea area,
                                BlockPos corridorOrigin,
                                BlockPos target,
                                Predicate<BlockPos> protectedPositions,
                                Predicate<BlockPos> avoidPositions,
                                int maxClears) {
        if (level == null || entity == null || area == null || target == null
                || maxClears <= 0 || !ForemanSafety.isSafeStandPosition(level, entity)) {
            return Optional.empty();
        }
        int budget = Math.min(MAX_CLEARED_BLOCKS, maxClears);
        Predicate<BlockPos> protect = protectedPositions == null ? p -> false : protectedPositions;
        Predicate<BlockPos> avoid = avoidPositions == null ? p -> false : avoidPositions;
        BlockPos start = ForemanSafety.standingFooting(level, entity).m_7949_();
        // The goal set is computed once, and a node counts as reached only if it is in this set.
        Set<BlockPos> targetSurface = ForemanSafety.loadedSurfaceReachableFromArea(
                level, target, 5, 6, CONTINUATION_RANGE, CONTINUATION_VISITS);
        if (targetSurface.isEmpty()) return Optional.empty();
        // Clears come first, so a path with 0 clears and 10 steps is taken before one with 1 clear
        // and 2 steps; the m_121878_ value of the position breaks any ties that remain.
        Comparator<Search> order = Comparator.comparingInt(Search::clears)
                .thenComparingInt(Search::steps)
                .thenComparingDouble(Search::targetDistance)
                .thenComparing(s -> s.position().m_121878_());
        PriorityQueue<Search> open = new PriorityQueue<>(order);
        Map<BlockPos, Cost> best = new HashMap<>();
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        // The start is its own parent, which is what ends the backtracking loop below.
        best.put(start, new Cost(0, 0));
        parents.put(start, start);
        open.add(new Search(start, 0, 0, start.m_123331_(target)));
        BlockPos goal = null;
        int goalClears = 0;
        while (!open.isEmpty() && best.size() <= MAX_VISITED) {
            Search current = open.remove();
            Cost known = best.get(current.position());
            // A queue entry whose cost no longer matches best was superseded by a cheaper path;
            // PriorityQueue cannot lower an entry's priority, so stale entries are skipped here
            // instead.
            if (known == null || known.clears() != current.clears() || known.steps() != current.steps()) continue;
            // The start is excluded so a route always has at least one footing; the goal must also
            // pass the safe-stand test and the m_45527_ check.
            if (!current.position().equals(start) && openStand(level, current.position())
                    && level.m_45527_(current.position()) && targetSurface.contains(current.position())) {
                goal = current.position();
                goalClears = current.clears();
                break;
            }
            // Upward moves are tried first when the target is higher; because equal-cost arrivals
            // are rejected below, the first delta to reach a position keeps its parent.
            int[] deltas = target.m_123342_() > current.position().m_123342_()
                    ? new int[] {1, 0, -1} : new int[] {0, -1, 1};
            for (BlockPos base : SettlementProgressionPolicy.routeAdvanceColumns(current.position(), target)) for (int dy : deltas) {
                BlockPos next = base.m_7918_(0, dy, 0).m_7949_();
                // Candidates that are avoided, outside the work area or outside the corridor are
                // dropped before any blocks are inspected.
                if (avoid.test(next) || !SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), next)
                        || !ForemanProcurementPolicy.insideCityEgressCorridor(corridorOrigin, target, next)) continue;
                // The departure flag is true only when expanding the start, where each dig must
                // also be possible from the start footing according to canMineFromFooting.
                Cell floor = inspectCell(level, entity, current.position(), next, protect, current.position().equals(start));
                if (!floor.traversable()) continue;
                Cell transform = inspectTransition(level, entity, current.position(), next,
                        protect, current.position().equals(start));
                if (!transform.traversable()) continue;
                // One step adds at most 3 clears: up to 2 for body and head and 1 for headroom;
                // with 2 already spent and all three needed the total is 5, which a budget of 4
                // rejects.
                int clears = current.clears() + floor.clears() + transform.clears();
                if (clears > budget) continue;
                int steps = current.steps() + 1;
                Cost previous = best.get(next);
                // A new path replaces the known one only with strictly fewer clears, or equal
                // clears and strictly fewer steps.
                if (previous != null && (previous.clears() < clears
                        || previous.clears() == clears && previous.steps() <= steps)) continue;
                best.put(next, new Cost(clears, steps));
                parents.put(next, current.position());
                open.add(new Search(next, clears, steps, next.m_123331_(target)));
            }
        }
        // Backtracks through parents from the goal; a broken chain gives empty, and the reversed
        // list runs start to goal.
        if (goal == null) return Optional.empty();
        ArrayList<BlockPos> footings = new ArrayList<>();
        BlockPos cursor = goal;
        while (!cursor.equals(start)) {
            footings.add(cursor.m_7949_());
            cursor = parents.get(cursor);
            if (cursor == null) return Optional.empty();
        }
        Collections.reverse(footings);
        return Optional.of(new Route(List.copyOf(footings), goalClears));
    }

    /**
     * Same as the overload below with no positions avoided.
     */
    static Optional<Route> planToFootings(ServerLevel level,
                                          ForemanEntity entity,
                                          ForemanGatheringExecutor.WorkArea area,
                                          List<BlockPos> targets,
                                          Predicate<BlockPos> protectedPositions,
                                          int maxClears,
                                          int maxSteps) {
        return planToFootings(level, entity, area, targets, protectedPositions,
                maxClears, maxSteps, position -> false);
    }

    /**
     * Like plan but aims at any of the given footings, with no corridor limit, a step cap and a
     * visit cap of CONTINUATION_VISITS; maxClears may be 0 for a route with no digging.
     */
    static Optional<Route> planToFootings(ServerLevel level,
                                          ForemanEntity entity,
                                          ForemanGatheringExecutor.WorkArea area,
                                          List<BlockPos> targets,
                                          Predicate<BlockPos> protectedPositions,
                                          int maxClears,
                                          int maxSteps,
                                          Predicate<BlockPos> avoidPositions) {
        if (level == null || entity == null || area == null || targets == null
                || targets.isEmpty() || maxClears < 0 || maxSteps <= 0
                || !ForemanSafety.isSafeStandPosition(level, entity)) {
            return Optional.empty();
        }
        int budget = Math.max(0, maxClears);
        int stepLimit = Math.max(1, maxSteps);
        Predicate<BlockPos> protect = protectedPositions == null ? p -> false : protectedPositions;
        Predicate<BlockPos> avoid = avoidPositions == null ? p -> false : avoidPositions;
        // Only targets that are non-null, not avoided, inside the work area and safe to stand on
        // are kept; if none remain there is no route.
        Set<BlockPos> targetSet = targets.stream().filter(p -> p != null && !avoid.test(p)
                && SurvivalGatheringPolicy.insideWorkArea(area.home(), area.radius(), p)
                && openStand(level, p)).map(BlockPos::m_7949_).collect(java.util.stream.Collectors.toUnmodifiableSet());
        if (targetSet.isEmpty()) return Optional.empty();
        BlockPos start = ForemanSafety.standingFooting(level, entity).m_7949_();
        Comparator<Search> order = Comparator.comparingInt(Search::clears)
                .thenComparingInt(Search::steps)
                .thenComparingDouble(Search::targetDistance)
                .thenComparing(s -> s.position().m_121878_());
        PriorityQueue<Search> open = new PriorityQueue<>(order);
        Map<BlockPos, Cost> best = new HashMap<>();
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        best.put(start, new Cost(0, 0));
        parents.put(start, start);
        open.add(new Search(start, 0, 0, nearestDistance(start, targetSet)));
        BlockPos goal = null;
        int goalClears = 0;
        while (!open.isEmpty() && best.size() <= CONTINUATION_VISITS) {
            Search current = open.remove();
            Cost known = best.get(current.position());
            if (known == null || known.clears() != current.clears() || known.steps() != current.steps()) continue;
            // Any kept target other than the start ends the search; unlike plan there is no
            // surface or m_45527_ test here.
            if (!current.position().equals(start) && targetSet.contains(current.position())) {
                goal = current.position();
                goalClears = current.clears();
                break;
            }
            // Nodes at the step cap are still goal-tested when dequeued but are not expanded, so a
            // route never exceeds maxSteps footings.
            if (current.steps() >= stepLimit) continue;
            // The nearest target, with ties broken by m_121878_, sets the column choice and the
            // order of vertical deltas for this expansion, while the queue priority uses
            // nearestDistance.
            BlockPos primaryMarker = targetSet.stream().min(Comparator
                    .<BlockPos>comparingDouble(current.position()::m_123331_).thenComparingLong(BlockPos::m_121878_))
                    .orElse(null);
            if (primaryMarker == null) break;
            int[] deltas = primaryMarker.m_123342_() > current.position().m_123342_()
                    ? new int[] {1, 0, -1} : new int[] {0, -1, 1};
            for (BlockPos base : SettlementProgressionPolicy.routeAdvanceColumns(
                    current.position(), primaryMarker)) for (int dy : deltas) {
                BlockPos next = base.m_7918_(0, dy, 0).m_7949_();
                if (avoid.test(next) || !SurvivalGatheringPolicy.insideWorkArea(
                        area.home(), area.radius(), next)) continue;
                Cell floor = inspectCell(level, entity, current.position(), next, protect,
                        current.position().equals(start));
                if (!floor.traversable()) continue;
                Cell transform = inspectTransition(level, entity, current.position(), next, protect,
                        current.position().equals(start));
                if (!transform.traversable()) continue;
                int clears = current.clears() + floor.clears() + transform.clears();
                if (clears > budget) continue;
                int steps = current.steps() + 1;
                Cost previous = best.get(next);
                if (previous != null && (previous.clears() < clears
                        || previous.clears() == clears && previous.steps() <= steps)) continue;
                best.put(next, new Cost(clears, steps));
                parents.put(next, current.position());
                open.add(new Search(next, clears, steps, nearestDistance(next, targetSet)));
            }
        }
        if (goal == null) return Optional.empty();
        ArrayList<BlockPos> positions = new ArrayList<>();
        BlockPos cursor = goal;
        while (!cursor.equals(start)) {
            positions.add(cursor.m_7949_());
            cursor = parents.get(cursor);
            if (cursor == null) return Optional.empty();
        }
        Collections.reverse(positions);
        return Optional.of(new Route(List.copyOf(positions), goalClears));
    }

    /**
     * Smallest m_123331_ distance from the position to any target, or positive infinity for an
     * empty set.
     */
    private static double nearestDistance(BlockPos from, Set<BlockPos> targets) {
        return targets.stream().mapToDouble(from::m_123331_).min().orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * Checks the block above origin first, then origin itself, and the first one that is not
     * passable decides the result: empty if it cannot be cleared, otherwise its position, drop and
     * tool tag. If both are passable the result is empty.
     */
    static Optional<Obstruction> firstObstruction(ServerLevel level,
                                                  ForemanEntity entity,
                                                  BlockPos origin,
                                                  Predicate<BlockPos> protectedPositions) {
        if (level == null || origin == null) return Optional.empty();
        Predicate<BlockPos> protect = protectedPositions == null ? p -> false : protectedPositions;
        for (BlockPos pos : List.of(origin.m_7494_(), origin)) {
            BlockState state = level.m_8055_(pos);
            if (passable(level, pos, state)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (!clearable(level, entity, pos, state, id, protect)) return Optional.empty();
            ResourceLocation drop = dropFor(id);
            return drop == null ? Optional.empty()
                    : Optional.of(new Obstruction(pos, id, drop, requiredTool(state)));
        }
        return Optional.empty();
    }

    /**
     * Reports the headroom block needed for an uphill step when it blocks the way and may be dug;
     * a step that needs no headroom, or headroom that is unloaded or fails the m_151570_ check,
     * gives empty.
     */
    static Optional<Obstruction> firstTransitionObstruction(
            ServerLevel level, ForemanEntity entity, BlockPos from, BlockPos to,
            Predicate<BlockPos> protectedPositions) {
        BlockPos headroom = SettlementProgressionPolicy.uphillTakeoffHeadroom(from, to);
        if (level == null || headroom == null || !loaded(level, headroom)
                || level.m_151570_(headroom)) return Optional.empty();
        BlockState state = level.m_8055_(headroom);
        if (passable(level, headroom, state)) return Optional.empty();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (!clearable(level, entity, headroom, state, id,
                protectedPositions == null ? p -> false : protectedPositions)) return Optional.empty();
        ResourceLocation drop = dropFor(id);
        return drop == null ? Optional.empty()
                : Optional.of(new Obstruction(headroom, id, drop, requiredTool(state)));
    }

    /**
     * True when the step needs no headroom; otherwise the headroom must be loaded, pass the
     * m_151570_ check and be passable, and a null level gives false.
     */
    static boolean transitionPassable(ServerLevel level, BlockPos from, BlockPos to) {
        BlockPos headroom = SettlementProgressionPolicy.uphillTakeoffHeadroom(from, to);
        if (headroom == null) return true;
        return level != null && loaded(level, headroom) && !level.m_151570_(headroom)
                && passable(level, headroom, level.m_8055_(headroom));
    }

    /**
     * A footing needs a loaded floor, body and head, the m_151570_ checks on floor and head, the
     * border check on the body, and a floor that passes the face check for Direction.UP. The floor
     * must also have no block entity, fluid, hazard id or either excluded block. Body and head
     * each add one clear if they need digging, giving 0 to 2.
     */
    private static Cell inspectCell(ServerLevel level,
                                    ForemanEntity entity,
                                    BlockPos from,
                                    BlockPos position,
                                    Predicate<BlockPos> protectedPositions,
                                    boolean departureEdit) {
        BlockPos floor = position.m_7495_();
        BlockPos head = position.m_7494_();
        if (!loaded(level, floor) || !loaded(level, position) || !loaded(level, head)
                || level.m_151570_(floor) || level.m_151570_(head)
                || !level.m_6857_().m_61937_(position)) return new Cell(false, 0);
        BlockState floorState = level.m_8055_(floor);
        ResourceLocation floorId = ForgeRegistries.BLOCKS.getKey(floorState.m_60734_());
        if (!floorState.m_60783_(level, floor, Direction.UP) || floorState.m_155947_()
                || level.m_7702_(floor) != null || !level.m_6425_(floor).m_76178_()
                || floorState.m_60713_(Blocks.f_50450_)
                || floorState.m_60713_(Blocks.f_50128_)
                || SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(floorId)) {
            return new Cell(false, 0);
        }
        int clears = 0;
        for (BlockPos pos : List.of(position, head)) {
            BlockState state = level.m_8055_(pos);
            if (passable(level, pos, state)) continue;
            if (!clearable(level, entity, pos, state,
                    ForgeRegistries.BLOCKS.getKey(state.m_60734_()), protectedPositions)) {
                return new Cell(false, 0);
            }
            // Leaving the start, the dig must be possible from the footing being left, not only
            // allowed by clearable.
            if (departureEdit
                    && !ForemanGatheringExecutor.canMineFromFooting(level, entity, from, pos)) {
                return new Cell(false, 0);
            }
            clears++;
        }
        return new Cell(true, clears);
    }

    /**
     * Gives 1 clear when an uphill step's headroom must be dug, 0 when none is needed or it is
     * already passable, and not traversable when it is unloaded, fails m_151570_ or cannot be
     * cleared.
     */
    private static Cell inspectTransition(ServerLevel level,
                                          ForemanEntity entity,
                                          BlockPos from,
                                          BlockPos to,
                                          Predicate<BlockPos> protectedPositions,
                                          boolean departureEdit) {
        BlockPos headroom = SettlementProgressionPolicy.uphillTakeoffHeadroom(from, to);
        if (headroom == null) return new Cell(true, 0);
        if (!loaded(level, headroom) || level.m_151570_(headroom)) return new Cell(false, 0);
        BlockState state = level.m_8055_(headroom);
        if (passable(level, headroom, state)) return new Cell(true, 0);
        boolean clearable = clearable(level, entity, headroom, state,
                ForgeRegistries.BLOCKS.getKey(state.m_60734_()), protectedPositions);
        if (clearable && departureEdit
                && !ForemanGatheringExecutor.canMineFromFooting(level, entity, from, headroom)) clearable = false;
        return new Cell(clearable, clearable ? 1 : 0);
    }

    private static boolean openStand(ServerLevel level, BlockPos position) {
        return ForemanSafety.isSafeStandPosition(level, position);
    }

    /**
     * Both the collision-shape check and the fluid check must hold.
     */
    private static boolean passable(ServerLevel level, BlockPos position, BlockState state) {
        return state.m_60812_(level, position).m_83281_() && level.m_6425_(position).m_76178_();
    }

    private static boolean clearable(ServerLevel level,
                                     ForemanEntity entity,
                                     BlockPos position,
                                     BlockState state,
                                     ResourceLocation id,
                                     Predicate<BlockPos> protectedPositions) {
        // Both the minecraft namespace and a listed path are required, so a block from another
        // namespace with the same path is never dug. Protected positions, block entities, fluids,
        // the listed tags, a negative m_60800_ value, a supported living entity, the m_8802_
        // check, hazard ids and unsafe neighbours each rule a block out.
        return id != null && "minecraft".equals(id.m_135827_()) && CLEARABLE.contains(id.m_135815_())
                && !protectedPositions.test(position)
                && !state.m_155947_()
                && level.m_7702_(position) == null
                && level.m_6425_(position).m_76178_()
                && !state.m_204336_(ForemanGatheringExecutor.GATHERING_PROTECTED)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13073_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13103_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13038_)
                && state.m_60800_(level, position) >= 0.0F
                && !supportsLivingEntity(level, entity, position)
                && !level.m_8802_(position)
                && !SurvivalGatheringPolicy.isIntrinsicHazardOrTechnology(id)
                && excavationNeighborsSafe(level, position);
    }

    /**
     * All six neighbours must be loaded and free of fluid, block entities and hazardous ids; one
     * unloaded neighbour is enough to forbid the dig.
     */
    private static boolean excavationNeighborsSafe(ServerLevel level, BlockPos position) {
        for (Direction d : Direction.values()) {
            BlockPos p = position.m_121945_(d);
            if (!loaded(level, p) || !level.m_6425_(p).m_76178_()) return false;
            BlockState state = level.m_8055_(p);
            if (state.m_155947_() || level.m_7702_(p) != null) return false;
            if (SurvivalGatheringPolicy.isHazardousExcavationNeighbor(
                    ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) return false;
        }
        return true;
    }

    private static boolean supportsLivingEntity(ServerLevel level, ForemanEntity entity, BlockPos position) {
        // The block directly below the entity's own position always counts as supporting it.
        if (entity != null && position.equals(entity.m_20183_().m_7495_())) return true;
        // The box starts on the block above and is widened by 0.35 horizontally and 1.5
        // vertically; any other living entity in it that passes m_6084_ blocks the dig.
        AABB span = new AABB(position.m_7494_()).m_82377_(0.35D, 1.5D, 0.35D);
        return !level.m_6443_(LivingEntity.class, span, other -> other != entity && other.m_6084_()).isEmpty();
    }

    private static boolean loaded(ServerLevel level, BlockPos position) {
        // The shift by 4 turns block coordinates into 16-block chunk coordinates and rounds toward
        // negative infinity, so x=31 gives 1 and x=-1 gives -1.
        return level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }

    /**
     * Grass and rooted dirt drop dirt, stone drops cobblestone, and coarse dirt, andesite, granite
     * and diorite drop themselves; anything else gives null.
     */
    private static ResourceLocation dropFor(ResourceLocation id) {
        if (id == null || !"minecraft".equals(id.m_135827_())) return null;
        return switch (id.m_135815_()) {
            case "grass_block", "dirt", "rooted_dirt" -> id("dirt");
            case "coarse_dirt" -> id("coarse_dirt");
            case "stone" -> id("cobblestone");
            case "andesite", "granite", "diorite" -> id;
            default -> null;
        };
    }

    private static Optional<ResourceLocation> requiredTool(BlockState state) {
        // The tags are tested in order pickaxe, shovel, axe, and the first match wins; a state
        // failing m_60834_ or matching none needs no tool rule.
        if (!state.m_60834_()) return Optional.empty();
        if (state.m_204336_(net.minecraft.tags.BlockTags.f_144282_))
            return Optional.of(id("mineable/pickaxe"));
        if (state.m_204336_(net.minecraft.tags.BlockTags.f_144283_))
            return Optional.of(id("mineable/shovel"));
        if (state.m_204336_(net.minecraft.tags.BlockTags.f_144280_))
            return Optional.of(id("mineable/axe"));
        return Optional.empty();
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /**
     * Best known cost per position, compared field by field in the search.
     */
    private record Cost(int clears, int steps) {}
    /**
     * Queue entry; targetDistance only orders nodes and never prunes them.
     */
    private record Search(BlockPos position, int clears, int steps, double targetDistance) {}
    /**
     * Whether a step or cell can be used, and how many blocks must be cleared to use it.
     */
    private record Cell(boolean traversable, int clears) {}
}
