/*
 * Decides, from plain arguments only, the survival procurement and city-building recovery
 * questions for a foreman. These cover whether a job may gather, when carried items are delivered
 * or recovered, where a resource camp sits for a source, shoreline, corridor and work-area
 * geometry, and which blocked failure leads to which retry, egress or retirement. Every method is
 * static and reads only its parameters and the class constants, so calls share no state and may
 * come in any order. Distances are compared squared in long or double arithmetic, so coordinate
 * products do not overflow int. Many recovery decisions match failureMessage prefixes, so they
 * depend on the exact wording of the messages passed in.
 */
package com.renvavel.tideforgeforemen;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Pure survival-procurement decisions. */
public final class ForemanProcurementPolicy {
    /**
     * Item ids whose carried clearance cargo is recovered after a restart, all in the minecraft
     * namespace through id(). Set.of makes the set immutable and fails class initialisation if an
     * entry is duplicated.
     */
    private static final Set<ResourceLocation> RESTART_RECOVERABLE_CLEARANCE_SPOILS = Set.of(
            id("dirt"), id("coarse_dirt"), id("sand"), id("red_sand"), id("gravel"),
            id("clay_ball"), id("cobblestone"), id("andesite"), id("granite"), id("diorite"));
    /**
     * Horizontal radius within which a resource camp must keep its source, and the lowest value
     * cityEgressWorkRadius returns.
     */
    public static final int WORK_RADIUS = 10;
    /**
     * Gather delivery threshold; shouldDeliverGatherBatch lowers it to the requested amount when
     * fewer than 32 are requested.
     */
    public static final int GATHER_DELIVERY_BATCH = 32;
    /**
     * Spoils count at which clearance cargo is delivered; it is also the minimum for restart
     * recovery.
     */
    public static final int CLEARANCE_DELIVERY_BATCH = 16;
    /**
     * Inclusive lower bound of validZone's horizontal distance; resourceCampForSource pushes near
     * camps out to 24.5 from the centre.
     */
    public static final int MIN_ZONE_DISTANCE = 24;
    /** Horizontal clearance kept around a protected build column. */
    public static final int BUILD_PROTECTION_BUFFER = 3;
    /**
     * Upper bounds for validZone: horizontal compared as 256 squared (65536), vertical as an
     * absolute height difference.
     */
    public static final int MAX_ZONE_DISTANCE = 256;
    public static final int MAX_VERTICAL_DISTANCE = 96;
    /** Source failures needed before a city resource zone is relocated. */
    public static final int CITY_RELOCATION_FAILURES = 3;

    private ForemanProcurementPolicy() {
    }

    /**
     * Compares the squared horizontal distance with 24² = 576 and 256² = 65536, both inclusive,
     * and requires a vertical gap of at most 96. Example: dx 20, dz 15 gives 625, a distance of
     * 25, so the zone passes; dx 10, dz 20 gives 500 and fails. A null anchor or zone is never
     * valid.
     */
    public static boolean validZone(BlockPos anchor, BlockPos zone) {
        if (anchor == null || zone == null) return false;
        long dx = (long) zone.m_123341_() - anchor.m_123341_();
        long dz = (long) zone.m_123343_() - anchor.m_123343_();
        long distanceSq = dx * dx + dz * dz;
        return distanceSq >= MIN_ZONE_DISTANCE * MIN_ZONE_DISTANCE
                && distanceSq <= MAX_ZONE_DISTANCE * MAX_ZONE_DISTANCE
                && Math.abs(zone.m_123342_() - anchor.m_123342_()) <= MAX_VERTICAL_DISTANCE;
    }

    /**
     * All conditions must hold, and a null job gives false. The stored zone is rechecked against
     * the anchor with validZone, so a confirmed zone that is out of range still makes the job
     * ineligible.
     */
    public static boolean eligible(BuildJob job) {
        return job != null
                && job.workMode() == ForemanWorkMode.SURVIVAL
                && job.status() == ForemanJobStatus.WAITING_MATERIALS
                && job.supplyMode() == ForemanSupplyMode.AUTONOMOUS
                && job.resourceZoneConfirmed()
                && validZone(job.anchor(), job.resourceZone());
    }

    /**
     * The threshold is min(32, requested), so small requests deliver as soon as they are fully
     * available. Example: requested 10 with 10 available gives true; requested 100 with 31
     * available gives false, and with 32 gives true. Zero or negative amounts never deliver.
     */
    public static boolean shouldDeliverGatherBatch(int available, int requested) {
        return available > 0 && requested > 0
                && available >= Math.min(GATHER_DELIVERY_BATCH, requested);
    }

    /**
     * Inclusive at 16 with no upper limit; zero or negative counts never deliver.
     */
    public static boolean shouldDeliverClearanceSpoils(int count) {
        return count >= CLEARANCE_DELIVERY_BATCH;
    }

    /**
     * Only the whitelisted ordinary bulk survival spoils are recovered after a restart, and only
     * once a full clearance batch is carried.
     */
    public static boolean shouldRecoverClearanceCargo(boolean carrying,
            ResourceLocation itemId,
            int count) {
        // The null check has to come before contains, because a Set.of set throws
        // NullPointerException when asked about null.
        return carrying
                && itemId != null
                && RESTART_RECOVERABLE_CLEARANCE_SPOILS.contains(itemId)
                && shouldDeliverClearanceSpoils(count);
    }

    /**
     * Builds an id in the minecraft namespace; used only to fill the spoils set.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /**
     * Standing in worksite water is not enough on its own: a foreman anchored to land needs no
     * shore recovery.
     */
    public static boolean requiresShoreRecovery(boolean anchoredToLand, boolean stoodInWorksiteWater) {
        return stoodInWorksiteWater && !anchoredToLand;
    }

    /**
     * Unlike shore recovery, this ignores whether the foreman stood in water: any unanchored
     * foreman without waterbreathing needs dry footing.
     */
    public static boolean requiresDryFootingRecovery(boolean anchoredToLand, boolean waterbreathing) {
        return !anchoredToLand && !waterbreathing;
    }

    /**
     * The two tests form a cylinder, a circle horizontally (9 is 3 squared) and an absolute
     * difference vertically. Example: dx 2, dz 2 gives 8 and counts; dx 3, dz 1 gives 10 and does
     * not. Null positions never count.
     */
    public static boolean hasReachedResourceCamp(BlockPos worker, BlockPos camp) {
        if (worker == null || camp == null) return false;
        long dx = (long) camp.m_123341_() - worker.m_123341_();
        long dz = (long) camp.m_123343_() - worker.m_123343_();
        // Within three blocks of the camp, both vertically and horizontally.
        return Math.abs(camp.m_123342_() - worker.m_123342_()) <= 3 && dx * dx + dz * dz <= 9L;
    }

    /**
     * Adds one exemption to the two-argument rule: a verified cardinal shore stand cancels
     * recovery even after standing in worksite water.
     */
    public static boolean requiresShoreRecovery(boolean anchoredToLand,
            boolean stoodInWorksiteWater,
            boolean verifiedCardinalShoreStand) {
        return requiresShoreRecovery(anchoredToLand, stoodInWorksiteWater) && !verifiedCardinalShoreStand;
    }

    /** A non-pinned city resource zone is relocated after enough source failures. */
    public static boolean shouldRelocateCityResourceZone(int physicalFailures,
            int requiredItems,
            boolean pinnedAnchor) {
        // requiredItems only has to be non-negative, so zero passes. Example: 3 failures, 0
        // required items and an unpinned anchor give true; a pinned anchor blocks relocation at
        // any failure count.
        return physicalFailures >= CITY_RELOCATION_FAILURES
                && requiredItems >= 0
                && !pinnedAnchor;
    }

    /**
     * Resolves a resource camp for a source. A source closer to the centre than the minimum zone
     * distance pushes the camp outward along the same direction; the camp must be a valid zone and
     * keep the source inside its work radius.
     */
    public static BlockPos resourceCampForSource(BlockPos center, BlockPos surfaceSample,
            BlockPos harvestablePastSource) {
        // Any null input gives null. The direction runs from the centre to harvestablePastSource
        // in dx and dz only. A source at least 24.5 away keeps its own column as the camp; a
        // nearer one has the camp pushed to 24.5 along that direction. Example: centre (0, 64, 0)
        // and source (12, 64, 16) are 20 apart with direction (0.6, 0.8), so the camp rounds to
        // (15, 64, 20). That camp is 25 from the centre and 5 from the source, so it is returned.
        if (center == null || surfaceSample == null || harvestablePastSource == null) return null;
        double horizontalX = (double) harvestablePastSource.m_123341_() - center.m_123341_();
        double horizontalZ = (double) harvestablePastSource.m_123343_() - center.m_123343_();
        double horizontalDistance = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
        // Half a block beyond MIN_ZONE_DISTANCE; validZone still rechecks the rounded camp at the
        // end.
        double standoff = MIN_ZONE_DISTANCE + 0.5;

        int campX = harvestablePastSource.m_123341_();
        int campZ = harvestablePastSource.m_123343_();
        // Pushing out can leave the source outside the work radius. Example: with centre (0, 64,
        // 0) and source (6, 64, 8), 10 away, the camp rounds to (15, 64, 20). That camp is 15 from
        // the source, more than 10, so the method returns null.
        if (horizontalDistance < standoff) {
            // A source in the centre's own column has no direction. The surface sample supplies
            // one, and if it shares the column too, the camp is pushed along +dx. The 1e-6 guard
            // keeps the normalising division from dividing by zero.
            if (horizontalDistance < 1.0e-6D) {
                horizontalX = (double) surfaceSample.m_123341_() - center.m_123341_();
                horizontalZ = (double) surfaceSample.m_123343_() - center.m_123343_();
                horizontalDistance = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
                if (horizontalDistance < 1.0e-6D) {
                    horizontalX = 1.0D;
                    horizontalZ = 0.0D;
                    horizontalDistance = 1.0D;
                }
            }

            // Math.round of a double returns long, hence the int casts.
            campX = (int) Math.round(center.m_123341_() + horizontalX / horizontalDistance * standoff);
            campZ = (int) Math.round(center.m_123343_() + horizontalZ / horizontalDistance * standoff);
        }

        // The camp keeps the source's height, so validZone's 96-block vertical limit is measured
        // from the source level.
        BlockPos camp = new BlockPos(campX, harvestablePastSource.m_123342_(), campZ);
        return validZone(center, camp)
                && insideHorizontalWorkRadius(camp, harvestablePastSource, WORK_RADIUS)
                ? camp : null;
    }

    /** True when the horizontal distance alone is within the radius. */
    static boolean insideHorizontalWorkRadius(BlockPos center, BlockPos point, int radius) {
        // Inclusive and computed with long products, so large coordinates or radii do not overflow
        // int. A negative radius or a null position gives false.
        if (center == null || point == null || radius < 0) return false;
        long dx = (long) point.m_123341_() - center.m_123341_();
        long dz = (long) point.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * True if the target lies horizontally inside the rectangle spanned by both endpoints, expanded by
     * the buffer. Missing input counts as protected.
     */
    public static boolean insideProtectedBuildColumn(BlockPos a, BlockPos b, BlockPos target, int buffer) {
        // A negative buffer is treated like missing input and returns true. Bounds are inclusive
        // and height is ignored. Example: corners (0, _, 0) and (4, _, 2) with buffer 3 give
        // horizontal ranges -3..7 and -3..5, so (7, _, -3) is protected and (8, _, 0) is not.
        if (a == null || b == null || target == null || buffer < 0) return true;
        int minX = Math.min(a.m_123341_(), b.m_123341_()) - buffer;
        int maxX = Math.max(a.m_123341_(), b.m_123341_()) + buffer;
        int minZ = Math.min(a.m_123343_(), b.m_123343_()) - buffer;
        int maxZ = Math.max(a.m_123343_(), b.m_123343_()) + buffer;
        return target.m_123341_() >= minX && target.m_123341_() <= maxX
                && target.m_123343_() >= minZ && target.m_123343_() <= maxZ;
    }

    /**
     * A relocation survey needs a confirmed, pinned zone, a live source within the radius of the
     * candidate, and enough ticks since the last live source inspection.
     */
    public static boolean maySurveyCityResourceRelocation(boolean resourceZoneConfirmed,
            boolean pinnedAnchor,
            double liveSourceDistanceToCandidateSq,
            int radius,
            long ticksSinceLiveSourceInspection,
            long liveSourceDetectionTimeoutTicks) {
        // The distance argument is already squared and is compared with the clamped radius
        // squared; a radius of zero or less acts as 1. A negative timeout becomes 0, so any
        // non-negative tick count then passes. Example: radius 8 allows squared distances up to
        // 64, so 50 passes and 65 fails.
        int clampedRadius = Math.max(1, radius);
        return resourceZoneConfirmed
                && pinnedAnchor
                && liveSourceDistanceToCandidateSq <= (double) clampedRadius * clampedRadius
                && ticksSinceLiveSourceInspection >= Math.max(0L, liveSourceDetectionTimeoutTicks);
    }

    /** True when the candidate is horizontally strictly closer to the resource than the current position. */
    public static boolean shorelineMakesProgress(BlockPos current, BlockPos candidate, BlockPos resource) {
        // Strictly closer only: a candidate at the same horizontal distance, such as one step
        // around the resource, is not progress. Height is ignored.
        if (current == null || candidate == null || resource == null) return false;
        long currentDx = (long) current.m_123341_() - resource.m_123341_();
        long currentDz = (long) current.m_123343_() - resource.m_123343_();
        long candidateDx = (long) candidate.m_123341_() - resource.m_123341_();
        long candidateDz = (long) candidate.m_123343_() - resource.m_123343_();
        return candidateDx * candidateDx + candidateDz * candidateDz
                < currentDx * currentDx + currentDz * currentDz;
    }

    /**
     * Orders shoreline options by distance to the worker, then horizontal distance to the selected
     * resource, then level difference, then coordinates.
     */
    public static int compareForwardShoreline(BlockPos workerFeet,
            BlockPos selectedResource,
            BlockPos first,
            BlockPos second) {
        // Usable as a Comparator, where a negative result puts first ahead. The final coordinate
        // tie-breaks return 0 only for identical positions, so sorting is deterministic. Example:
        // for worker (0, 64, 0), first (2, 64, 0) at squared distance 4 and second (0, 65, 1) at
        // 2, the result is positive and second goes ahead.
        if (workerFeet == null || selectedResource == null || first == null || second == null) {
            throw new IllegalArgumentException("Shoreline comparison requires four positions.");
        }

        // Full three-dimensional distance to the worker decides first; the resource distance below
        // ignores height.
        int liveDistance = Long.compare(squaredDistance(workerFeet, first),
                squaredDistance(workerFeet, second));
        if (liveDistance != 0) return liveDistance;

        int resourceDistance = Long.compare(horizontalSquaredDistance(selectedResource, first),
                horizontalSquaredDistance(selectedResource, second));
        if (resourceDistance != 0) return resourceDistance;

        // The level difference is measured from the worker's feet, not from the resource.
        int levelDistance = Integer.compare(Math.abs(first.m_123342_() - workerFeet.m_123342_()),
                Math.abs(second.m_123342_() - workerFeet.m_123342_()));
        if (levelDistance != 0) return levelDistance;

        int x = Integer.compare(first.m_123341_(), second.m_123341_());
        if (x != 0) return x;
        int y = Integer.compare(first.m_123342_(), second.m_123342_());
        if (y != 0) return y;
        return Integer.compare(first.m_123343_(), second.m_123343_());
    }

    /**
     * Long arithmetic keeps each squared offset, here and in horizontalSquaredDistance, from
     * overflowing int.
     */
    private static long squaredDistance(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dy = (long) a.m_123342_() - b.m_123342_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    private static long horizontalSquaredDistance(BlockPos a, BlockPos b) {
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Allows a climb only from a verified shore stand onto safe footing, within bounded heights. */
    public static boolean mayClimbVerifiedShoreLip(boolean verifiedPlayerShoreStand,
            boolean safeForwardFooting,
            double currentVerticalBeforeRaw,
            double requestedVerticalRaw) {
        // The bounds apply to the caller's raw vertical values: the current value may be at most
        // 1.25, and the requested value must exceed 0.25. Example: current 0.4 and requested 0.42
        // allow the climb when both flags are set; a requested value of exactly 0.25 does not.
        return verifiedPlayerShoreStand
                && safeForwardFooting
                && currentVerticalBeforeRaw <= 1.25D
                && requestedVerticalRaw > 0.25D;
    }

    /** A missing builder of a maintenance job may be replaced while the job waits for a foreman or materials. */
    public static boolean mayReplaceMissingCityBuilder(ForemanJobStatus status,
            boolean builderAlive,
            boolean maintenanceJob) {
        // A live builder is never replaced, and statuses other than the two listed never qualify.
        return !builderAlive
                && maintenanceJob
                && (status == ForemanJobStatus.WAITING_FOREMAN
                || status == ForemanJobStatus.WAITING_MATERIALS);
    }

    /** A waypoint counts as reached within 1.5 blocks. */
    public static boolean routeWaypointArrived(BlockPos currentFeet, BlockPos waypoint) {
        // 2.25 is 1.5 squared, so the call's result is compared as a squared distance,
        // inclusively. A null position never arrives.
        return currentFeet != null && waypoint != null
                && currentFeet.m_123331_(waypoint) <= 2.25D;
    }

    /** Midpoint of origin and destination; the world origin when either is missing. */
    public static BlockPos cityEgressWorkCenter(BlockPos origin, BlockPos destination) {
        // The long sum avoids int overflow before halving. floorDiv rounds toward negative
        // infinity, so the midpoint of -3 and 0 is -2, not the -1 that truncating division would
        // give.
        if (origin == null || destination == null) return BlockPos.f_121853_;
        return new BlockPos(
                (int) Math.floorDiv((long) origin.m_123341_() + destination.m_123341_(), 2L),
                (int) Math.floorDiv((long) origin.m_123342_() + destination.m_123342_(), 2L),
                (int) Math.floorDiv((long) origin.m_123343_() + destination.m_123343_(), 2L));
    }

    /** Half the horizontal span plus six, clamped between the work radius and 48. */
    public static int cityEgressWorkRadius(BlockPos origin, BlockPos destination) {
        // Height is ignored. Example: a horizontal span of (30, 40) has length 50; half is 25, and
        // adding 6 gives 31, which lies inside 10..48. A span of (4, 3) gives ceil(2.5) + 6 = 9,
        // which is raised to 10. A length of 100 gives 56, which is capped at 48.
        if (origin == null || destination == null) return WORK_RADIUS;

        long horizontalX = (long) destination.m_123341_() - origin.m_123341_();
        long horizontalZ = (long) destination.m_123343_() - origin.m_123343_();
        int span = (int) Math.ceil(Math.sqrt((double) horizontalX * horizontalX
                + (double) horizontalZ * horizontalZ) / 2.0D);
        return Math.max(WORK_RADIUS, Math.min(48, span + 6));
    }

    /**
     * True when the target lies within six blocks horizontally of the origin-destination segment and
     * within six blocks of its vertical span.
     */
    public static boolean insideCityEgressCorridor(BlockPos origin,
            BlockPos destination,
            BlockPos target) {
        // Works on block centres (+0.5) and clamps the projection to 0..1, so the region is a
        // capsule around the segment, including rounded ends; 36 is 6 squared. If origin and
        // destination share a column, the projection is 0 and distance is measured from the
        // origin. Example: origin (0, 64, 0), destination (20, 70, 0) and target (10, 60, 5) give
        // projection 0.5, a horizontal squared distance of 25 and a height range of 58..76, so the
        // target is inside.
        if (origin == null || destination == null || target == null) return false;

        double startX = origin.m_123341_() + 0.5D;
        double startZ = origin.m_123343_() + 0.5D;
        double endX = destination.m_123341_() + 0.5D;
        double endZ = destination.m_123343_() + 0.5D;
        double pointX = target.m_123341_() + 0.5D;
        double pointZ = target.m_123343_() + 0.5D;
        double deltaX = endX - startX;
        double deltaZ = endZ - startZ;
        double lengthSq = deltaX * deltaX + deltaZ * deltaZ;
        double projection = lengthSq <= 1.0e-9D
                ? 0.0D
                : Math.max(0.0D, Math.min(1.0D,
                        ((pointX - startX) * deltaX + (pointZ - startZ) * deltaZ) / lengthSq));
        double closestX = startX + projection * deltaX;
        double closestZ = startZ + projection * deltaZ;
        double horizontalDistanceSq = (pointX - closestX) * (pointX - closestX)
                + (pointZ - closestZ) * (pointZ - closestZ);
        int minimumY = Math.min(origin.m_123342_(), destination.m_123342_()) - 6;
        int maximumY = Math.max(origin.m_123342_(), destination.m_123342_()) + 6;
        return horizontalDistanceSq <= 36.0D
                && target.m_123342_() >= minimumY
                && target.m_123342_() <= maximumY;
    }

    /**
     * A city job at the stair bottom, or one with no prepared positions, never builds its carried
     * batch.
     */
    public static boolean shouldBuildCarriedCityBatch(boolean cityJob,
            boolean atStairBottom,
            int preparedPositions) {
        return cityJob && !atStairBottom && preparedPositions > 0;
    }

    /** One return of a carried batch after a first quarry-stair traversal failure. */
    public static boolean shouldReturnFailedCarriedBatch(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            boolean materialSourceAvailable,
            boolean verticalClampAlreadyRetried,
            boolean cityJob,
            String failureMessage) {
        // retryCount must be exactly 0 and city jobs are excluded. Only the message prefix is
        // matched, so any detail after the quarry-stair text still qualifies.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount == 0
                && materialSourceAvailable
                && !verticalClampAlreadyRetried
                && !cityJob
                && failureMessage != null
                && failureMessage.startsWith(
                        "Builder could not physically traverse the permission-checked quarry stair");
    }

    /** Transient vegetation may be cleared once the survey is complete, unless it is a protected boundary. */
    public static boolean mayClearTransientCityVegetation(boolean surveyComplete,
            boolean cityShoreline,
            boolean protectedBoundary) {
        // cityShoreline must also be true; a complete survey alone does not allow clearing.
        return surveyComplete && cityShoreline && !protectedBoundary;
    }

    /** One retry of a first legacy route failure. */
    public static boolean shouldRetryLegacyBuildRoute(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            String failureMessage) {
        // The prefix does not match "Foreman cannot physically reach ", because that text has
        // "physically" after "cannot"; shouldRetryLegacyBuildFooting matches those failures
        // instead.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount == 0
                && failureMessage != null
                && failureMessage.startsWith("Foreman cannot reach ");
    }

    /** One retry of a first legacy footing failure. */
    public static boolean shouldRetryLegacyBuildFooting(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            boolean footingRetryUsed,
            String failureMessage) {
        // Uses the same gates as the route retry, plus footingRetryUsed and a different prefix, so
        // the two retries never accept the same message.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount == 0
                && !footingRetryUsed
                && failureMessage != null
                && failureMessage.startsWith("Foreman cannot physically reach ");
    }

    /**
     * An unstarted city site is retired only for the listed traversal failures, and only after the
     * required earlier attempts and proofs.
     */
    public static boolean shouldRetireUnstartedCitySite(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            boolean anyPlacementSucceeded,
            boolean verticalClampAlreadyRetried,
            boolean survivalMode,
            boolean sourceSurveyed,
            boolean sourceAccessProven,
            boolean workAreaBounded,
            String failureMessage) {
        // The shared gates are checked first: carrying, BLOCKED, retryCount 0, nothing placed yet
        // and a message present. A quarry-stair traversal failure then needs only the earlier
        // vertical clamp retry. Every other listed message also needs survival mode, a surveyed
        // source, proven access and a bounded work area, and any unlisted message returns false.
        if (!carrying || status != ForemanJobStatus.BLOCKED || retryCount != 0
                || anyPlacementSucceeded || failureMessage == null) return false;
        if (failureMessage.startsWith(
                "Builder could not physically traverse the permission-checked quarry stair")) {
            return verticalClampAlreadyRetried;
        }
        return verticalClampAlreadyRetried
                && survivalMode
                && sourceSurveyed
                && sourceAccessProven
                && workAreaBounded
                && (failureMessage.startsWith("City Builder could not physically return")
                || failureMessage.startsWith("City Builder found no loaded safe footing")
                || failureMessage.startsWith("City Builder is outside its authorized quarry")
                || failureMessage.startsWith("No bounded permission-safe survival stair exits")
                || failureMessage.startsWith("City quarry egress reached its twelve-block survival excavation limit")
                || failureMessage.startsWith("City quarry egress reached its twenty-four-block survival excavation limit")
                || failureMessage.startsWith("City quarry egress reached its forty-eight-block survival excavation limit"));
    }

    public static boolean isRetiredUnplacedCityCargo(ForemanJobStatus status,
            int retryCount,
            boolean cargoCarried,
            String failureMessage) {
        // Recognises cargo from a site retired before placement: CANCELLED status, retryCount 0,
        // carried cargo and the retirement message prefix.
        return status == ForemanJobStatus.CANCELLED
                && retryCount == 0
                && cargoCarried
                && failureMessage != null
                && failureMessage.startsWith(
                        "Retired before placement after every bounded physical access route failed");
    }

    /** Decides from the failure message and the egress state whether a city quarry egress begins. */
    public static boolean shouldBeginCityQuarryEgress(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            int alreadyCompleted,
            boolean entrySurveyReady,
            boolean entryTraversalBlocked,
            boolean survivalCutRequired,
            boolean survivalCutEstablished,
            boolean deliveredLegalCargo,
            String failureMessage) {
        // The shared gates are carrying, BLOCKED, retryCount 0, fewer than 48 completed and a
        // message present. The rest is staged. Before the entry survey is ready, route and hazard
        // failures qualify. Once it is ready but traversal is not blocked, only a living entity on
        // the source or a fluid boundary qualifies. With traversal blocked, the survival cut state
        // decides.
        if (!carrying || status != ForemanJobStatus.BLOCKED || retryCount != 0
                || alreadyCompleted >= 48 || failureMessage == null) return false;
        if (!entrySurveyReady) {
            // && binds tighter than ||, so the endsWith test applies only to the protected or
            // hazardous block prefix; the other four prefixes match on their own.
            return failureMessage.startsWith("No bounded route over loaded safe footing reaches ")
                    || failureMessage.startsWith("Foreman cannot physically reach ")
                    || failureMessage.startsWith(
                            "City quarry egress stopped without bypassing safety: No Minecraft navigation path reaches a safe visible footing")
                    || failureMessage.startsWith("No bounded permission-safe survival stair exits the city quarry")
                    || failureMessage.startsWith(
                            "City quarry egress stopped without bypassing safety: Protected or hazardous block ")
                    && failureMessage.endsWith(" is adjacent to the source");
        }
        if (!entryTraversalBlocked) {
            return failureMessage.startsWith(
                    "City quarry egress stopped without bypassing safety: Source currently supports a living entity")
                    || failureMessage.startsWith(
                            "City quarry egress stopped without bypassing safety: Gathering would open or disturb a fluid boundary");
        }
        // Without a required cut, two stops qualify: a fluid-boundary stop that also contains "
        // fluid boundary at ", and a no-stair-exit stop. With a required cut not yet established,
        // no-stair-exit and outside-quarry stops qualify. With the cut established but no legal
        // cargo delivered, no-navigation-path and outside-quarry stops qualify. A required,
        // established cut with delivered cargo never begins egress.
        return (!survivalCutRequired
                && failureMessage.startsWith(
                        "City quarry egress stopped without bypassing safety: Gathering would open or disturb a fluid boundary")
                && failureMessage.contains(" fluid boundary at "))
                || (!survivalCutRequired
                && failureMessage.startsWith("No bounded permission-safe survival stair exits the city quarry"))
                || (survivalCutRequired && !survivalCutEstablished
                && failureMessage.startsWith("No bounded permission-safe survival stair exits the city quarry"))
                || (survivalCutRequired && !survivalCutEstablished
                && failureMessage.startsWith(
                        "City Builder is outside its authorized quarry; no excavation was attempted"))
                || (survivalCutRequired && survivalCutEstablished && !deliveredLegalCargo
                && failureMessage.startsWith(
                        "City quarry egress stopped without bypassing safety: No Minecraft navigation path reaches a safe visible footing"))
                || (survivalCutRequired && survivalCutEstablished && !deliveredLegalCargo
                && failureMessage.startsWith(
                        "City Builder is outside its authorized quarry; no excavation was attempted"));
    }

    /** One expanded retry of an unfinished egress that found no stair exit. */
    public static boolean shouldRetryExpandedCityQuarryEgress(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            int alreadyCompleted,
            boolean intermediateRetryUsed,
            String failureMessage) {
        // Unlike beginning egress, this needs an earlier retry (retryCount above 0) and completed
        // work between 1 and 47; 48 or more never retries.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount > 0
                && alreadyCompleted > 0
                && alreadyCompleted < 48
                && !intermediateRetryUsed
                && failureMessage != null
                && failureMessage.startsWith(
                        "No bounded permission-safe survival stair exits the city quarry");
    }

    /** One retry of the surface route after a quarry-stair traversal failure. */
    public static boolean shouldRetrySurfacedCityQuarryRoute(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            int alreadyCompleted,
            boolean surfaceRetryUsed,
            String failureMessage) {
        // Same shape as the expanded retry, but with no upper limit on completed work and with its
        // own surfaceRetryUsed flag.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount > 0
                && alreadyCompleted > 0
                && !surfaceRetryUsed
                && failureMessage != null
                && failureMessage.startsWith(
                        "Builder could not physically traverse the permission-checked quarry stair");
    }

    /** One pinned descent retry after an earlier blocked route and a quarry-stair traversal failure. */
    public static boolean shouldRetryPinnedCityQuarryDescent(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            int alreadyCompleted,
            boolean multipleRoutePreviouslyBlocked,
            boolean pinnedRetryUsed,
            String failureMessage) {
        // Shares every condition with shouldRetryAlternateCityQuarryFooting except the used flag
        // it reads, so with both flags clear, both return true for the same inputs.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount > 0
                && alreadyCompleted > 0
                && multipleRoutePreviouslyBlocked
                && !pinnedRetryUsed
                && failureMessage != null
                && failureMessage.startsWith(
                        "Builder could not physically traverse the permission-checked quarry stair");
    }

    /** One alternate footing retry after an earlier blocked route and a quarry-stair traversal failure. */
    public static boolean shouldRetryAlternateCityQuarryFooting(boolean carrying,
            ForemanJobStatus status,
            int retryCount,
            int alreadyCompleted,
            boolean multipleRoutePreviouslyBlocked,
            boolean alternateRetryUsed,
            String failureMessage) {
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && retryCount > 0
                && alreadyCompleted > 0
                && multipleRoutePreviouslyBlocked
                && !alternateRetryUsed
                && failureMessage != null
                && failureMessage.startsWith(
                        "Builder could not physically traverse the permission-checked quarry stair");
    }

    /** One vegetation-access retry for a vegetation clearance stop that found no navigation path. */
    public static boolean shouldRetryCityVegetationAccess(boolean carrying,
            ForemanJobStatus status,
            int prerequisitesCompleted,
            boolean vegetationRetryUsed,
            String failureMessage) {
        // There is no retryCount check here; prerequisitesCompleted must be positive instead. The
        // message must start with the vegetation prefix and end with the navigation text, so the
        // stop position between them can be anything.
        return carrying
                && status == ForemanJobStatus.BLOCKED
                && prerequisitesCompleted > 0
                && !vegetationRetryUsed
                && failureMessage != null
                && failureMessage.startsWith("Natural vegetation clearance stopped at ")
                && failureMessage.endsWith("No Minecraft navigation path reaches a safe visible footing");
    }
}
