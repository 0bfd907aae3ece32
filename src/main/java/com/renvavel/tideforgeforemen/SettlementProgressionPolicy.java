package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Pure rules for choosing the next city milestone.
 *
 * <p>The policy never changes a block by itself.
 */
public final class SettlementProgressionPolicy {
    /**
     * Matches stageFor's top threshold of 18 and caps both planning and the record's counter.
     */
    public static final int MAX_COMPLETED_BUILDINGS = 18;
    public static final int MAX_TERRAIN_BLOCKS_PER_SITE = 192;
    public static final int MAX_CITY_RADIUS = 48;
    public static final int MAX_FOUNDATION_SUPPORT_DEPTH = 6;

    private SettlementProgressionPolicy() {}

    /**
     * Stages are checked from the highest down, and each needs both a building count and a minimum
     * storage ordinal. For example, 13 buildings with only IRON_BACKPACK yields AEROSPACE. A null
     * tier counts as FIELD_INVENTORY, and SPACEFARING also needs spaceReady.
     */
    public static CultureStage stageFor(int completedBuildings, SettlementStorageTier storage,
                                        boolean spaceReady) {
        int built = Math.max(0, completedBuildings);
        SettlementStorageTier tier = storage == null
                ? SettlementStorageTier.FIELD_INVENTORY : storage;
        if (built >= MAX_COMPLETED_BUILDINGS && tier.ordinal() >= SettlementStorageTier.DIAMOND_BACKPACK.ordinal() && spaceReady) {
            return CultureStage.SPACEFARING;
        }
        if (built >= 13 && tier.ordinal() >= SettlementStorageTier.GOLD_BACKPACK.ordinal()) {
            return CultureStage.LAUNCH_READY;
        }
        if (built >= 9 && tier.ordinal() >= SettlementStorageTier.IRON_BACKPACK.ordinal()) {
            return CultureStage.AEROSPACE;
        }
        if (built >= 5 && tier.ordinal() >= SettlementStorageTier.COPPER_BACKPACK.ordinal()) {
            return CultureStage.INDUSTRIAL;
        }
        if (built >= 2 && tier.ordinal() >= SettlementStorageTier.VANILLA_DEPOT.ordinal()) {
            return CultureStage.SETTLED;
        }
        return CultureStage.FOUNDING;
    }

    /**
     * The thresholds 2, 5, 9 and 13 match stageFor, but each asks for the next tier up. At 5
     * buildings, INDUSTRIAL needs copper while the sixth building needs IRON_BACKPACK.
     */
    public static SettlementStorageTier nextStorageGoal(int completedBuildings) {
        if (completedBuildings >= 13) return SettlementStorageTier.DIAMOND_BACKPACK;
        if (completedBuildings >= 9) return SettlementStorageTier.GOLD_BACKPACK;
        if (completedBuildings >= 5) return SettlementStorageTier.IRON_BACKPACK;
        if (completedBuildings >= 2) return SettlementStorageTier.COPPER_BACKPACK;
        return SettlementStorageTier.VANILLA_DEPOT;
    }

    public static boolean mayPlanOrdinaryBuilding(int completedBuildings, SettlementStorageTier storage) {
        // At the cap no building is planned regardless of storage, and null storage never
        // qualifies.
        if (completedBuildings >= MAX_COMPLETED_BUILDINGS) return false;
        SettlementStorageTier required = nextStorageGoal(Math.max(0, completedBuildings));
        return storage != null && storage.ordinal() >= required.ordinal();
    }

    public static boolean insideCityRadius(BlockPos center, BlockPos candidate) {
        // The bound is the squared radius, 48 × 48 = 2304.
        return center != null && candidate != null
                && candidate.m_123331_(center) <= (double) MAX_CITY_RADIUS * MAX_CITY_RADIUS;
    }

    /** Central stockpiles reach 48 blocks; other stockpiles reach 16. */
    static boolean stockpileWithinBuildRange(BlockPos stockpile, BlockPos target,
                                              boolean centralStockpile) {
        if (stockpile == null || target == null) return false;
        int range = centralStockpile ? 48 : 16;
        // Squared ranges are 256 for ordinary stockpiles and 2304 for central ones, computed in
        // long.
        return stockpile.m_123331_(target) <= (long) range * range;
    }

    /**
     * Returns the highest surface when the spread is at most 6. For example, 64, 66 and 70 give
     * 70, while 63 to 70 (a spread of 7) gives empty. Any null level rejects the whole collection.
     */
    static OptionalInt foundationY(Collection<Integer> terrainSurfaces) {
        if (terrainSurfaces == null || terrainSurfaces.isEmpty()) return OptionalInt.empty();
        int highest = Integer.MIN_VALUE;
        int lowest = Integer.MAX_VALUE;
        for (Integer y : terrainSurfaces) {
            if (y == null) return OptionalInt.empty();
            highest = Math.max(highest, y);
            lowest = Math.min(lowest, y);
        }
        return highest - lowest <= MAX_FOUNDATION_SUPPORT_DEPTH
                ? OptionalInt.of(highest) : OptionalInt.empty();
    }

    /** Support depth from soil up to the attachment, if within the allowed range. */
    static OptionalInt foundationSupportDepth(int attachmentY, int soilY) {
        int depth = attachmentY - soilY;
        // Depth 0 means the attachment sits on the soil. A negative depth means the soil is above
        // it and is rejected.
        return depth >= 0 && depth <= MAX_FOUNDATION_SUPPORT_DEPTH
                ? OptionalInt.of(depth) : OptionalInt.empty();
    }

    /**
     * Returns 2 when a physical check fails, 0 when some footprint level lies
     * within the tolerance of the minimum support, and 1 otherwise.
     */
    static int surveyFootprintTier(boolean positiveFootMatches, boolean negativeFootMatches,
                                   boolean physicalSupportReady, OptionalInt minimumSupportY,
                                   Collection<Integer> footprintSurfaceLevels, int toleranceY) {
        // A negative tolerance is treated as 0. Null levels are skipped, and a null collection
        // yields 1.
        if (!positiveFootMatches || !negativeFootMatches || !physicalSupportReady
                || minimumSupportY == null || minimumSupportY.isEmpty()) return 2;
        if (footprintSurfaceLevels != null
                && footprintSurfaceLevels.stream().filter(Objects::nonNull)
                        .anyMatch(level -> Math.abs(minimumSupportY.getAsInt() - level)
                                <= Math.max(0, toleranceY))) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the stall deadline when the current waypoint is the survey point,
     * otherwise zero.
     */
    static int surveyWaypointStallTicks(BlockPos currentWaypoint, BlockPos survey,
                                        int gameTime, int clearanceTicks) {
        // gameTime is floored at 0 and at least 1 tick is added, so a match always returns 1 or
        // more and 0 unambiguously means no deadline. For example, 1000 with 40 gives 1040. The
        // long sum is capped so it cannot wrap negative.
        return currentWaypoint != null && survey != null && currentWaypoint.equals(survey)
                ? (int) Math.min(Integer.MAX_VALUE,
                        (long) Math.max(0, gameTime) + Math.max(1, clearanceTicks))
                : 0;
    }

    /** The final survey waypoint must be the exact stopping cell. */
    static boolean surveyWaypointArrived(BlockPos current, BlockPos survey) {
        return current != null && current.equals(survey);
    }

    /**
     * Keeps the survey route while attempts remain and either forced clearance
     * arrived or total failures stay under the budget.
     */
    static boolean retainSurveyRoute(boolean forcedClearanceArrived, int totalFailures,
                                     int attempts, int failureBudget, int maximumAttempts) {
        // The attempt cap is checked first, so forced clearance cannot extend past
        // maximumAttempts. Budgets and caps below 1 are treated as 1.
        if (attempts >= Math.max(1, maximumAttempts)) return false;
        return forcedClearanceArrived
                || Math.max(0, totalFailures) < Math.max(1, failureBudget);
    }

    /** Returns the adjacent columns that reduce the horizontal gap to the service point. */
    static List<BlockPos> approachAdvanceColumns(BlockPos root, BlockPos service) {
        if (root == null || service == null) return List.of();
        long currentDistance = horizontalDistanceSqr(root, service);
        // Only strictly closer columns are kept, measured horizontally without Y. A root
        // horizontally on the service point yields an empty list.
        return routeAdvanceColumns(root, service).stream()
                .filter(column -> horizontalDistanceSqr(column, service) < currentDistance)
                .toList();
    }

    /** Returns the four columns adjacent to the root, nearest to the service point first. */
    static List<BlockPos> routeAdvanceColumns(BlockPos root, BlockPos service) {
        if (root == null || service == null) return List.of();
        ArrayList<BlockPos> columns = new ArrayList<>(4);
        for (int[] direction : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            columns.add(root.m_7918_(direction[0], 0, direction[1]));
        }
        // Equal distances are ordered by the two further coordinate keys, so the result is
        // deterministic.
        columns.sort(Comparator
                .comparingLong((BlockPos column) -> horizontalDistanceSqr(column, service))
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));
        return List.copyOf(columns);
    }

    /**
     * True when the next point is one orthogonal horizontal step away and at
     * most one block up or down.
     */
    static boolean isAdjacentPhysicalStep(BlockPos current, BlockPos next) {
        if (current == null || next == null || current.equals(next)) return false;
        // A Manhattan sum of exactly 1 excludes diagonals and pure vertical moves.
        int horizontal = Math.abs(current.m_123341_() - next.m_123341_())
                + Math.abs(current.m_123343_() - next.m_123343_());
        return horizontal == 1 && Math.abs(current.m_123342_() - next.m_123342_()) <= 1;
    }

    /**
     * For a step up or down, returns the cell two blocks above the lower footing, which the body
     * passes through on the step and must be clear; flat steps return null.
     */
    static BlockPos uphillTakeoffHeadroom(BlockPos current, BlockPos next) {
        return isAdjacentPhysicalStep(current, next) && next.m_123342_() != current.m_123342_()
                ? (next.m_123342_() > current.m_123342_() ? current : next).m_6630_(2).m_7949_() : null;
    }

    /** True when the next point is at most one orthogonal step and one block vertically away. */
    static boolean canContinuePinnedFootingApproach(BlockPos current, BlockPos next) {
        if (current == null || next == null || current.equals(next)) return false;
        int dx = Math.abs(current.m_123341_() - next.m_123341_());
        int dy = Math.abs(current.m_123342_() - next.m_123342_());
        int dz = Math.abs(current.m_123343_() - next.m_123343_());
        // Unlike isAdjacentPhysicalStep, this also accepts a pure one-block vertical move in the
        // same column.
        return dx <= 1 && dz <= 1 && dx + dz <= 1 && dy <= 1;
    }

    /**
     * The final descent must drop exactly one block in the same column, with
     * bounded fall damage and horizontal speed.
     */
    static boolean canFinishPinnedDescent(BlockPos current, BlockPos next,
                                          boolean removableBarrier, boolean stairHeight,
                                          float fallDamage, double horizontalSpeedSqr) {
        // Negative inputs are rejected. 2.25 bounds the horizontal speed at 1.5.
        return current != null && next != null
                && !removableBarrier
                && !stairHeight
                && fallDamage >= 0.0F && fallDamage <= 1.5F
                && current.m_123341_() == next.m_123341_()
                && current.m_123343_() == next.m_123343_()
                && current.m_123342_() == next.m_123342_() + 1
                && horizontalSpeedSqr >= 0.0D
                && horizontalSpeedSqr <= 2.25D;
    }

    /** True when standing on the supported footing within 0.21 blocks of its center. */
    static boolean hasReachedFootingCenter(BlockPos position, BlockPos footing, boolean surfaceSupported, double centerDistanceSqr) {
        // 0.21 squared is 0.0441.
        return position != null && position.equals(footing) && surfaceSupported
                && centerDistanceSqr >= 0.0D && centerDistanceSqr <= 0.21D * 0.21D;
    }

    private static long horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long x = (long) first.m_123341_() - second.m_123341_();
        long z = (long) first.m_123343_() - second.m_123343_();
        return x * x + z * z;
    }

    /** Whether a saved note records a recovered-terrain delivery. */
    static boolean persistedDeliveryIntent(String note) {
        // Intent is recovered by message prefix, so rewording notes that begin with these texts
        // stops saved deliveries from being recognised.
        return note != null && (note.startsWith("Builder is physically hauling")
                || note.startsWith("Recovered terrain remains")
                || note.startsWith("Physically delivered"));
    }

    /**
     * Recovered terrain is delivered when either flag is set or the amount
     * reaches the minimum load.
     */
    static boolean shouldDeliverRecovered(int recoveredAmount, boolean anchorError,
                                          boolean offSiteGeometry, int minimumBlocks) {
        if (recoveredAmount <= 0) return false;
        // Off-site geometry sends any positive amount. A minimumBlocks below 1 is treated as 1.
        if (offSiteGeometry) return true;
        return anchorError || recoveredAmount >= Math.max(1, minimumBlocks);
    }
}
