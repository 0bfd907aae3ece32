/*
 * Decides whether a working mob's fall calls for an emergency return, tests whether a block
 * position is a safe place to stand, and searches for safe stand positions and for walking routes
 * to them. Every search filters positions through isSafeStandPosition. Some searches pick the
 * nearest safe position, some ask the mob's navigation for a path to each candidate up to a capped
 * number of checks, and some run breadth-first over loaded chunks. The breadth-first searches take
 * their steps from SettlementProgressionPolicy.routeAdvanceColumns and allow a step only where
 * CityQuarryEgressPlanner.transitionPassable accepts it. Mob-based route searches start from
 * standingFooting, so a mob straddling a rim starts from the block it is leaving. All members are
 * static and keep no state between calls.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

public final class ForemanSafety {
    /**
     * Upper bound on navigation path computations in one reachability search; a larger
     * maxPathChecks from a caller is clamped down to this.
     */
    private static final int MAX_REACHABILITY_PATH_CHECKS = 32;
    /**
     * Thresholds read only by shouldEmergencyReturn; fall distance and airborne ticks must both
     * reach theirs before displacement is considered.
     */
    static final float EMERGENCY_FALL_DISTANCE = 24.0F;
    static final int EMERGENCY_AIRBORNE_TICKS = 20;
    /**
     * A mob airborne this long while hovering or sinking slowly counts as stuck in the air,
     * whatever its fall distance.
     */
    static final int STALLED_AIRBORNE_TICKS = 160;
    /**
     * Vertical speed at or below this value counts as a real fall; anything above it, including
     * upward motion, does not.
     */
    static final double EMERGENCY_DESCENT_SPEED = -0.65D;
    static final int EMERGENCY_VERTICAL_DISPLACEMENT = 12;
    /**
     * Compared against a squared distance, so the horizontal limit is 24 blocks.
     */
    static final double EMERGENCY_HORIZONTAL_DISTANCE_SQR = 24.0D * 24.0D;

    private ForemanSafety() {
    }

    /**
     * Pairs the chosen footing with the navigation path found to it; path is null when the mob
     * already stands on that footing.
     */
    record ReachableStand(BlockPos footing, Path path) {
    }

    /**
     * Works only on movement values sampled by the caller, so the decision needs no level access.
     */
    static boolean shouldEmergencyReturn(boolean working, boolean onGround, boolean inWater, boolean inLava,
            boolean onClimbable, double verticalSpeed, float fallDistance, int airborneTicks,
            int verticalDisplacement, double horizontalDistanceSqr) {
        // A mob that is not working, or is on the ground, in water or lava, or on something
        // climbable, is never returned.
        if (!working || onGround || inWater || inLava || onClimbable) {
            return false;
        }

        // Stalled case: for example, 170 airborne ticks at speed -0.1 returns true, while 170
        // ticks at +0.2 does not.
        if (airborneTicks >= STALLED_AIRBORNE_TICKS
                && verticalSpeed <= 0.0D
                && verticalSpeed > EMERGENCY_DESCENT_SPEED) {
            return true;
        }

        // Outside the stalled case, only a fast descent qualifies: -0.5 is above -0.65 and returns
        // false here.
        if (verticalSpeed > EMERGENCY_DESCENT_SPEED) {
            return false;
        }

        // Both must hold: fallDistance 30 with only 15 airborne ticks still returns false.
        if (fallDistance < EMERGENCY_FALL_DISTANCE || airborneTicks < EMERGENCY_AIRBORNE_TICKS) {
            return false;
        }

        // The fall must also have carried the mob at least 12 vertically or 24 blocks
        // horizontally; displacement 5 with a squared horizontal distance of 400 (20 blocks)
        // returns false.
        return verticalDisplacement >= EMERGENCY_VERTICAL_DISPLACEMENT
                || horizontalDistanceSqr >= EMERGENCY_HORIZONTAL_DISTANCE_SQR;
    }

    /**
     * Checks three positions: pos, the one the code calls floor and the one it calls head.
     */
    static boolean isSafeStandPosition(ServerLevel level, BlockPos pos) {
        BlockPos head = pos.m_7494_();
        BlockPos floor = pos.m_7495_();

        // Level-side checks on all three positions, then two more on pos, reject first, so block
        // states are read only after these pass.
        if (level.m_151570_(floor)
                || level.m_151570_(pos)
                || level.m_151570_(head)
                || !level.m_6857_().m_61937_(pos)
                || !level.m_46805_(pos)) {
            return false;
        }

        BlockState floorState = level.m_8055_(floor);
        BlockState bodyState = level.m_8055_(pos);
        BlockState headState = level.m_8055_(head);
        // The floor must pass its face test toward Direction.UP, body and head must pass the same
        // shape test and the same fluid-state test, and none of the three may be a contact hazard.
        return floorState.m_60783_(level, floor, Direction.UP)
                && bodyState.m_60812_(level, pos).m_83281_()
                && headState.m_60812_(level, head).m_83281_()
                && level.m_6425_(pos).m_76178_()
                && level.m_6425_(head).m_76178_()
                && !isContactHazard(floorState)
                && !isContactHazard(bodyState)
                && !isContactHazard(headState);
    }

    /**
     * A mob stepping down over a rim still stands on the block it is leaving while its centre is
     * already over the lower block, and may stop there; the top of that block is its footing then.
     */
    static BlockPos standingFooting(ServerLevel level, Mob mob) {
        // carried sits one step up from the block the mob reports through m_20097_, and is the
        // footing considered for the straddling case.
        BlockPos carried = mob.m_20097_().m_7494_();
        // The mob's own position wins whenever it is safe. carried is used only when the own
        // position is unsafe, the mob passes m_20096_ and carried is safe; otherwise the unsafe
        // own position is returned unchanged.
        return !isSafeStandPosition(level, mob.m_20183_()) && mob.m_20096_() && isSafeStandPosition(level, carried)
                ? carried : mob.m_20183_();
    }

    static boolean isSafeStandPosition(ServerLevel level, Mob mob) {
        // Same acceptance rule as standingFooting: the mob counts as standing safely if either its
        // own block or the carried footing qualifies.
        return isSafeStandPosition(level, mob.m_20183_())
                || mob.m_20096_() && isSafeStandPosition(level, mob.m_20097_().m_7494_());
    }

    static Optional<BlockPos> findSafeStandPosition(ServerLevel level, BlockPos origin, int horizontalRadius,
            int verticalRadius) {
        // No distance cap by default, so the whole box is searched.
        return findSafeStandPosition(level, origin, horizontalRadius, verticalRadius, Double.POSITIVE_INFINITY);
    }

    static Optional<BlockPos> findSafeStandPosition(ServerLevel level, BlockPos origin, int horizontalRadius,
            int verticalRadius, double maxDistanceSqr) {
        // Includes the origin itself by default.
        return findSafeStandPosition(level, origin, horizontalRadius, verticalRadius, maxDistanceSqr, true);
    }

    static Optional<BlockPos> findSafeStandPosition(ServerLevel level, BlockPos origin, int horizontalRadius,
            int verticalRadius, double maxDistanceSqr, boolean includeOrigin) {
        // Negative radii collapse to zero, so radii 0 and 0 test only the origin.
        int horizontal = Math.max(0, horizontalRadius);
        int vertical = Math.max(0, verticalRadius);
        // Capacity is the full box size; radii 2 and 1 give 5 * 5 * 3 = 75.
        List<BlockPos> candidates = new ArrayList<>((horizontal * 2 + 1) * (horizontal * 2 + 1) * (vertical * 2 + 1));

        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -horizontal; x <= horizontal; x++) {
                for (int z = -horizontal; z <= horizontal; z++) {
                    BlockPos candidate = origin.m_7918_(x, y, z);
                    if (!includeOrigin && candidate.equals(origin)) {
                        continue;
                    }
                    // The measure compared with maxDistanceSqr is squared, so a cap of 9 keeps
                    // candidates within 3 blocks of origin.
                    if (origin.m_123331_(candidate) <= maxDistanceSqr) {
                        candidates.add(candidate);
                    }
                }
            }
        }

        // Nearest first, then smaller vertical offset, then lower y, x and z, so ties break the
        // same way every time whatever the scan order.
        candidates.sort(Comparator
                .comparingDouble((BlockPos candidate) -> origin.m_123331_(candidate))
                .thenComparingInt(candidate -> Math.abs(candidate.m_123342_() - origin.m_123342_()))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));

        // Safety is tested lazily in sorted order and stops at the first safe candidate; empty
        // when none is safe.
        return candidates.stream().filter(candidate -> isSafeStandPosition(level, candidate)).findFirst();
    }

    static Optional<BlockPos> findReachableSafeStandPosition(ServerLevel level, Mob mob, BlockPos origin,
            int horizontalRadius, int verticalRadius) {
        return findReachableSafeStandPosition(level, mob, origin, horizontalRadius, verticalRadius,
                MAX_REACHABILITY_PATH_CHECKS);
    }

    static Optional<BlockPos> findReachableSafeStandPosition(ServerLevel level, Mob mob, BlockPos origin,
            int horizontalRadius, int verticalRadius, int maxPathChecks) {
        return findReachableSafeStandRoute(level, mob, origin, horizontalRadius, verticalRadius, maxPathChecks)
                .map(ReachableStand::footing);
    }

    static Optional<ReachableStand> findReachableSafeStandRoute(ServerLevel level, Mob mob, BlockPos origin,
            int horizontalRadius, int verticalRadius, int maxPathChecks) {
        // A missing argument, a mob failing m_6084_, or a mob in another level gives no result.
        if (level == null || mob == null || origin == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }

        int horizontal = Math.max(0, horizontalRadius);
        int vertical = Math.max(0, verticalRadius);
        List<BlockPos> candidates = new ArrayList<>((horizontal * 2 + 1) * (horizontal * 2 + 1) * (vertical * 2 + 1));
        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -horizontal; x <= horizontal; x++) {
                for (int z = -horizontal; z <= horizontal; z++) {
                    BlockPos candidate = origin.m_7918_(x, y, z);
                    // Unlike findSafeStandPosition, candidates are filtered for safety before
                    // sorting, and there is no distance cap or origin exclusion.
                    if (isSafeStandPosition(level, candidate)) {
                        candidates.add(candidate.m_7949_());
                    }
                }
            }
        }

        // Ordered by the mob's distance to each candidate's centre at floor height (x + 0.5, y, z
        // + 0.5), so the stand nearest the mob is tried first; distance from origin, then y, x and
        // z break ties.
        candidates.sort(Comparator
                .comparingDouble((BlockPos candidate) -> mob.m_20275_(candidate.m_123341_() + 0.5D,
                        candidate.m_123342_(), candidate.m_123343_() + 0.5D))
                .thenComparingDouble(origin::m_123331_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));

        int checks = 0;
        // Clamped into 1 to 32: a maxPathChecks of 0 still allows one check, and 100 allows 32.
        int checkLimit = Math.max(1, Math.min(MAX_REACHABILITY_PATH_CHECKS, maxPathChecks));
        for (BlockPos candidate : candidates) {
            // The counter rises before the position test, so a candidate equal to the mob's own
            // block also uses up a check.
            checks++;
            if (checks > checkLimit) {
                break;
            }

            // The mob's own block needs no path, so the result carries a null path.
            if (mob.m_20183_().equals(candidate)) {
                return Optional.of(new ReachableStand(candidate, null));
            }

            // Each other candidate costs one path computation; a path is accepted only if it is
            // non-null and passes m_77403_.
            Path path = mob.m_21573_().m_7864_(candidate, 0);
            if (path != null && path.m_77403_()) {
                return Optional.of(new ReachableStand(candidate, path));
            }
        }

        return Optional.empty();
    }

    static Optional<BlockPos> findProgressingSafeStandPosition(ServerLevel level, Mob mob, BlockPos origin,
            int horizontalRadius, int verticalRadius, Set<BlockPos> excluded) {
        return findProgressingSafeStandPosition(level, mob, origin, horizontalRadius, verticalRadius, excluded,
                1);
    }

    static Optional<BlockPos> findProgressingSafeStandPosition(ServerLevel level, Mob mob, BlockPos origin,
            int horizontalRadius, int verticalRadius, Set<BlockPos> excluded, int minimumProgressBlocks) {
        if (level == null || mob == null || origin == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }

        BlockPos mobPos = mob.m_20183_();
        // At least 1 here, because a zero box would hold only the mob's own block, which
        // isMeaningfulProgress always rejects.
        int horizontal = Math.max(1, horizontalRadius);
        int vertical = Math.max(1, verticalRadius);
        int minimumStep = Math.max(1, minimumProgressBlocks);
        // Squared as a long so no root is taken: minimumProgressBlocks 3 rejects candidates with a
        // squared distance under 9.
        long minimumStepSqr = (long) minimumStep * minimumStep;
        // A null excluded set counts as empty.
        Set<BlockPos> blocked = excluded == null ? Set.of() : excluded;
        List<BlockPos> candidates = new ArrayList<>((horizontal * 2 + 1) * (horizontal * 2 + 1) * (vertical * 2 + 1));
        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -horizontal; x <= horizontal; x++) {
                for (int z = -horizontal; z <= horizontal; z++) {
                    // The box is centred on the mob, not on origin; origin serves only as the goal
                    // each candidate must approach.
                    BlockPos candidate = mobPos.m_7918_(x, y, z);
                    // Set lookup and distance tests run before the block-state safety test.
                    if (blocked.contains(candidate)
                            || mobPos.m_123331_(candidate) < minimumStepSqr
                            || !isMeaningfulProgress(mobPos, candidate, origin)
                            || !isSafeStandPosition(level, candidate)) {
                        continue;
                    }
                    candidates.add(candidate.m_7949_());
                }
            }
        }

        // Nearest to the mob first, so the shortest step that still makes progress is tried first.
        candidates.sort(Comparator
                .comparingDouble((BlockPos candidate) -> mobPos.m_123331_(candidate))
                .thenComparingDouble(origin::m_123331_)
                .thenComparingInt(candidate -> Math.abs(candidate.m_123342_() - mobPos.m_123342_()))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        // At most 32 path computations, with no caller override here.
        for (int i = 0; i < candidates.size() && i < MAX_REACHABILITY_PATH_CHECKS; i++) {
            BlockPos candidate = candidates.get(i);
            Path path = mob.m_21573_().m_7864_(candidate, 0);
            if (path != null && path.m_77403_()) {
                return Optional.of(candidate);
            }
        }

        return Optional.empty();
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRoute(ServerLevel level, Mob mob, BlockPos target,
            int maxRadius, int maxNodes) {
        // A null target yields empty rather than a one-element list.
        return target == null ? Optional.empty() : findLoadedSurfaceRoute(level, mob, List.of(target), maxRadius, maxNodes);
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRouteToArea(ServerLevel level, Mob mob, BlockPos center,
            int horizontalRadius, int verticalRadius, int maxRadius, int maxNodes) {
        if (level == null || mob == null || center == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }
        // Starts from the standing footing rather than the mob's raw position.
        return findLoadedSurfaceRouteToArea(level, standingFooting(level, mob), center, horizontalRadius, verticalRadius,
                maxRadius, maxNodes);
    }

    /**
     * Goals are safe, loaded positions around the work block, other than the block itself and the
     * ones below and above it, from which the mob's eyes stay within maximumReachDistance of the
     * block centre anywhere within 0.21 (the settle tolerance) of the goal's centre.
     */
    static Optional<List<BlockPos>> findLoadedSurfaceRouteToWorkBlock(ServerLevel level, Mob mob, BlockPos target,
            int horizontalRadius, int verticalRadius, double maximumReachDistance, int maxRadius, int maxNodes) {
        if (level == null || mob == null || target == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }

        List<BlockPos> goals = loadedSafeAreaTargets(level, target, horizontalRadius, verticalRadius);
        goals.removeIf(goal -> {
            // Adding 0.21 covers the settle tolerance. The vertical term runs from the goal's y
            // plus the mob's m_20192_ value up to the target's centre height. If m_20192_ is 1.5
            // and the goal is 2 east at the same y: 2.21 squared plus -1.0 squared is about 5.88,
            // which stays under a reach of 3 (9).
            double horizontal = Math.sqrt(Math.pow(goal.m_123341_() - target.m_123341_(), 2)
                    + Math.pow(goal.m_123343_() - target.m_123343_(), 2)) + 0.21D;
            double vertical = target.m_123342_() + 0.5D - goal.m_123342_() - mob.m_20192_();
            return goal.equals(target) || goal.m_7494_().equals(target) || goal.m_7495_().equals(target)
                    || horizontal * horizontal + vertical * vertical > maximumReachDistance * maximumReachDistance;
        });
        goals.sort(Comparator
                .comparingDouble((BlockPos goal) -> target.m_123331_(goal))
                .thenComparingDouble(goal -> mob.m_20183_().m_123331_(goal))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        return findLoadedSurfaceRoute(level, standingFooting(level, mob), goals, maxRadius, maxNodes);
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRouteToVisibleWorkBlock(ServerLevel level,
            ForemanEntity forester, BlockPos logPosition, int horizontalRadius, int verticalRadius,
            int maxRadius, int maxNodes) {
        if (level == null || forester == null || logPosition == null || !forester.m_6084_()
                || forester.m_9236_() != level) {
            return Optional.empty();
        }

        List<BlockPos> goals = loadedSafeAreaTargets(level, logPosition, horizontalRadius, verticalRadius);
        // Keeps only goals from which ForemanGatheringExecutor.canMineFromFooting accepts mining
        // logPosition; this method does no reach arithmetic of its own.
        goals.removeIf(goal -> !ForemanGatheringExecutor.canMineFromFooting(
                level, forester, goal, logPosition));
        goals.sort(Comparator
                .comparingDouble((BlockPos goal) -> logPosition.m_123331_(goal))
                .thenComparingDouble(goal -> forester.m_20183_().m_123331_(goal))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        return findLoadedSurfaceRoute(level, standingFooting(level, forester), goals, maxRadius, maxNodes);
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRouteToArea(ServerLevel level, BlockPos start,
            BlockPos center, int horizontalRadius, int verticalRadius, int maxRadius, int maxNodes) {
        // Unlike the mob-based overloads, the start is given directly and is not checked against
        // any entity.
        if (level == null || start == null || center == null) {
            return Optional.empty();
        }

        List<BlockPos> goals = loadedSafeAreaTargets(level, center, horizontalRadius, verticalRadius);
        goals.sort(Comparator
                .comparingDouble((BlockPos target) -> center.m_123331_(target))
                .thenComparingDouble(target -> start.m_123331_(target))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        return findLoadedSurfaceRoute(level, start, goals, maxRadius, maxNodes);
    }

    static Set<BlockPos> loadedSurfaceReachableFromArea(ServerLevel level, BlockPos center,
            int horizontalRadius, int verticalRadius, int maxRadius, int maxNodes) {
        // Flood-fills from every safe loaded position in the area, using the same step rules as
        // the route search, and returns every position it reaches.
        if (level == null || center == null) {
            return Set.of();
        }

        List<BlockPos> starts = loadedSafeAreaTargets(level, center, horizontalRadius, verticalRadius);
        if (starts.isEmpty()) {
            return Set.of();
        }

        // Clamps radius to 4 to 96 and nodes to 64 to 16384; maxRadius 200 becomes 96, and
        // maxNodes 10 becomes 64.
        int radius = Math.max(4, Math.min(96, maxRadius));
        int nodeLimit = Math.max(64, Math.min(16_384, maxNodes));
        long radiusSqr = (long) radius * radius;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> reachable = new HashSet<>();
        // Seeds count toward the node limit, so a large area can fill it before any expansion.
        for (BlockPos start : starts) {
            if (reachable.size() >= nodeLimit) {
                break;
            }
            if (reachable.add(start)) {
                queue.addLast(start);
            }
        }

        while (!queue.isEmpty() && reachable.size() < nodeLimit) {
            BlockPos current = queue.removeFirst();
            // Neighbours come from routeAdvanceColumns toward center; each column is tried at the
            // same height, then one up, then one down.
            for (BlockPos preferred : SettlementProgressionPolicy.routeAdvanceColumns(current, center)) {
                for (int dy : new int[] {0, 1, -1}) {
                    if (reachable.size() >= nodeLimit) {
                        break;
                    }
                    BlockPos next = preferred.m_7918_(0, dy, 0).m_7949_();
                    long dx = (long) next.m_123341_() - center.m_123341_();
                    long dz = (long) next.m_123343_() - center.m_123343_();
                    // Rejects positions beyond the radius from center horizontally, more than 32
                    // from center vertically, already reached, failing the chunk check on x >> 4
                    // and z >> 4, unsafe, or not passable from current.
                    if (dx * dx + dz * dz > radiusSqr
                            || Math.abs(next.m_123342_() - center.m_123342_()) > 32
                            || reachable.contains(next)
                            || !level.m_7726_().m_5563_(
                                    next.m_123341_() >> 4, next.m_123343_() >> 4)
                            || !isSafeStandPosition(level, next)
                            || !CityQuarryEgressPlanner.transitionPassable(level, current, next)) {
                        continue;
                    }
                    reachable.add(next);
                    queue.addLast(next);
                }
            }
        }
        return Set.copyOf(reachable);
    }

    private static java.util.ArrayList<BlockPos> loadedSafeAreaTargets(ServerLevel level, BlockPos center,
            int horizontalRadius, int verticalRadius) {
        // Collects safe positions in the box whose chunk passes the chunk-source check, in y, x, z
        // scan order. The chunk check comes first, so no block state is read in a failing chunk.
        // Callers filter or sort the returned mutable list.
        int horizontal = Math.max(0, horizontalRadius);
        int vertical = Math.max(0, verticalRadius);
        java.util.ArrayList<BlockPos> goals = new java.util.ArrayList<>();
        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -horizontal; x <= horizontal; x++) {
                for (int z = -horizontal; z <= horizontal; z++) {
                    BlockPos goal = center.m_7918_(x, y, z);
                    if (level.m_7726_().m_5563_(goal.m_123341_() >> 4, goal.m_123343_() >> 4)
                            && isSafeStandPosition(level, goal)) {
                        goals.add(goal.m_7949_());
                    }
                }
            }
        }
        return goals;
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRoute(ServerLevel level, Mob mob,
            List<BlockPos> safeTargets, int maxRadius, int maxNodes) {
        if (level == null || mob == null || safeTargets == null || safeTargets.isEmpty()
                || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }
        // Unlike the start-based overload, the mob must be present and pass its checks before the
        // search starts.
        return findLoadedSurfaceRoute(level, standingFooting(level, mob), safeTargets, maxRadius, maxNodes);
    }

    static Optional<BlockPos> findLoadedAdjacentSurfaceStep(ServerLevel level, Mob mob,
            BlockPos target, Set<BlockPos> avoid) {
        if (level == null || mob == null || target == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return Optional.empty();
        }

        BlockPos start = standingFooting(level, mob).m_7949_();
        Set<BlockPos> blocked = avoid == null ? Set.of() : avoid;
        // Horizontal squared distance only; height is ignored, so a step is judged by how far it
        // closes in across the ground.
        long startDistance = (long) (start.m_123341_() - target.m_123341_()) * (start.m_123341_() - target.m_123341_())
                + (long) (start.m_123343_() - target.m_123343_()) * (start.m_123343_() - target.m_123343_());
        // Returns the first acceptable neighbour in routeAdvanceColumns order, trying same height
        // before one up before one down.
        for (BlockPos preferred : SettlementProgressionPolicy.routeAdvanceColumns(start, target)) {
            for (int dy : new int[] {0, 1, -1}) {
                BlockPos candidate = preferred.m_7918_(0, dy, 0).m_7949_();
                long candidateDistance = (long) (candidate.m_123341_() - target.m_123341_())
                        * (candidate.m_123341_() - target.m_123341_())
                        + (long) (candidate.m_123343_() - target.m_123343_())
                        * (candidate.m_123343_() - target.m_123343_());
                // The step must strictly shrink the horizontal squared distance. From 5 blocks
                // away (25), a column at dx 4 (16) is accepted, while dx 5 with dz 1 (26) is
                // rejected.
                if (candidateDistance >= startDistance
                        || blocked.contains(candidate)
                        || !level.m_7726_().m_5563_(
                                candidate.m_123341_() >> 4, candidate.m_123343_() >> 4)
                        || !isSafeStandPosition(level, candidate)
                        || !CityQuarryEgressPlanner.transitionPassable(level, start, candidate)) {
                    continue;
                }
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    static Optional<List<BlockPos>> findLoadedSurfaceRoute(ServerLevel level, BlockPos start,
            List<BlockPos> safeTargets, int maxRadius, int maxNodes) {
        if (level == null || start == null || safeTargets == null || safeTargets.isEmpty()) {
            return Optional.empty();
        }
        BlockPos exactStart = start.m_7949_();
        // An unsafe start gives no route, however close the targets are.
        if (!isSafeStandPosition(level, exactStart)) {
            return Optional.empty();
        }

        int radius = Math.max(4, Math.min(96, maxRadius));
        int nodeLimit = Math.max(64, Math.min(16_384, maxNodes));
        long radiusSqr = (long) radius * radius;
        // Targets shrink to a set of safe positions; null or unsafe entries are dropped and
        // duplicates collapse.
        Set<BlockPos> targets = safeTargets.stream()
                .filter(target -> target != null && isSafeStandPosition(level, target))
                .map(BlockPos::m_7949_)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        if (targets.isEmpty()) {
            return Optional.empty();
        }
        // Only the target nearest the start, with ties broken by y, x and z, steers column order
        // and the up or down preference, but reaching any target ends the search.
        BlockPos target = targets.stream()
                .min(Comparator.comparingDouble(exactStart::m_123331_)
                        .thenComparingInt(Vec3i::m_123342_)
                        .thenComparingInt(Vec3i::m_123341_)
                        .thenComparingInt(Vec3i::m_123343_))
                .orElseThrow();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        queue.add(exactStart);
        // The start maps to itself, which marks it visited and ends the walk back.
        previous.put(exactStart, exactStart);
        BlockPos found = null;
        search:
        while (!queue.isEmpty() && previous.size() < nodeLimit) {
            BlockPos current = queue.removeFirst();
            // A start that is itself a target ends here and yields an empty route.
            if (targets.contains(current)) {
                found = current;
                break;
            }
            // When the steering target is higher, one up is tried before one down; otherwise one
            // down goes first.
            int[] dys = target.m_123342_() > current.m_123342_()
                    ? new int[] {0, 1, -1}
                    : new int[] {0, -1, 1};
            for (BlockPos preferred : SettlementProgressionPolicy.routeAdvanceColumns(current, target)) {
                for (int dy : dys) {
                    // previous holds every discovered position, so the node limit caps discovery,
                    // not just expansion.
                    if (previous.size() >= nodeLimit) {
                        break search;
                    }
                    BlockPos neighbor = preferred.m_7918_(0, dy, 0).m_7949_();
                    long dx = (long) neighbor.m_123341_() - exactStart.m_123341_();
                    long dz = (long) neighbor.m_123343_() - exactStart.m_123343_();
                    // Same bounds as the flood fill, but measured from the start: the clamped
                    // horizontal radius and 32 blocks vertically.
                    if (dx * dx + dz * dz > radiusSqr
                            || Math.abs(neighbor.m_123342_() - exactStart.m_123342_()) > 32
                            || previous.containsKey(neighbor)
                            || !level.m_7726_().m_5563_(
                                    neighbor.m_123341_() >> 4, neighbor.m_123343_() >> 4)
                            || !isSafeStandPosition(level, neighbor)
                            || !CityQuarryEgressPlanner.transitionPassable(
                                    level, current, neighbor)) {
                        continue;
                    }
                    previous.put(neighbor, current);
                    queue.addLast(neighbor);
                    // Stopping as soon as a target is discovered keeps breadth-first order, so the
                    // route found has the fewest steps.
                    if (targets.contains(neighbor)) {
                        found = neighbor;
                        queue.clear();
                        break;
                    }
                }
                if (found != null) {
                    break;
                }
            }
        }
        if (found == null) {
            return Optional.empty();
        }

        // Walks back through previous from the found target, leaving out the start, then reverses
        // so the list runs from the first step to the target.
        List<BlockPos> path = new java.util.ArrayList<>();
        BlockPos cursor = found;
        while (!cursor.equals(exactStart)) {
            path.add(cursor.m_7949_());
            cursor = previous.get(cursor);
            if (cursor == null) {
                return Optional.empty();
            }
        }
        Collections.reverse(path);
        // An empty list means the start already was a target; an absent result means no route was
        // found within the limits.
        return path.isEmpty() ? Optional.of(List.of()) : Optional.of(List.copyOf(path));
    }

    static boolean isMeaningfulProgress(BlockPos current, BlockPos candidate, BlockPos goal) {
        if (current == null || candidate == null || goal == null || current.equals(candidate)) {
            return false;
        }
        // Both distances are squared, so the margin of 4 means little far from the goal: 25 needs
        // 21 or less (4 blocks away, 16, passes), but from 10000 a step to 9996 already passes.
        double currentDistance = current.m_123331_(goal);
        double candidateDistance = candidate.m_123331_(goal);
        return candidateDistance <= currentDistance - 4.0D;
    }

    private static boolean isContactHazard(BlockState state) {
        // Nine fixed block types; any of them at the floor, body or head makes a position unsafe.
        return state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152499_);
    }
}
