/*
 * Runs a foreman's idle citizen routine. m_8036_ asks ForemanCitizenRoutinePolicy for an activity,
 * using the world time and a per-foreman seed, and turns it into a Plan with a reachable
 * destination and an optional partner. The plan is stored in fields that m_8056_, m_8037_ and
 * m_8045_ then read. m_8056_ registers the activity on the foreman and starts navigation, m_8037_
 * counts ticks, follows a partner and re-paths, and m_8041_ pushes back the next start time and
 * clears the per-run state. Every destination search first requires the chunks spanning the
 * foreman and the target to pass isLoadedCorridor.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/** Picks a routine citizen activity for a foreman and walks it to a reachable spot for it. */
public final class ForemanCitizenGoal extends Goal {
    private static final double SOCIAL_RANGE = 24.0D;
    /**
     * Squared arrival radius: 2.25 × 2.25 = 5.0625, so the foreman counts as arrived within 2.25
     * blocks of the destination block's centre (x+0.5, y, z+0.5).
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 2.25D * 2.25D;
    /**
     * Upper bound on surface samples per plan in randomReachableSurface before it gives up.
     */
    private static final int MAX_ROUTE_ATTEMPTS = 18;

    private final ForemanEntity foreman;
    /**
     * activity, destination and partner are filled by m_8036_ and read by the later callbacks;
     * moveToDestination switches on activity, so it must be set before navigation starts.
     */
    private ForemanCitizenActivity activity;
    private BlockPos destination;
    private Mob partner;
    /**
     * Counts m_8037_ calls in the current run and is compared against durationTicks in m_8045_.
     */
    private int activeTicks;
    private int durationTicks;
    /**
     * Ticks left before m_8037_ may issue another path; set to 20 after each re-path.
     */
    private int repathCooldown;
    /**
     * Keeps NpcSocialState.recordMutualContact to at most one call per run.
     */
    private boolean contactRecorded;

    public ForemanCitizenGoal(ForemanEntity foreman) {
        this.foreman = foreman;
        // Claims MOVE and LOOK because the goal both steers navigation and turns the foreman
        // toward a partner.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Refuses to start without community duty, while m_5448_ returns a target, or outside a
        // ServerLevel, which planning needs for chunk and saved-data checks.
        if (!this.foreman.canPerformCommunityDuty() || this.foreman.m_5448_() != null
                || !(this.foreman.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        long time = level.m_46467_();
        // citizenActivityUntil acts as a cooldown; finishCitizenActivity in the failure branch
        // below and in m_8041_ moves it forward.
        if (time < this.foreman.citizenActivityUntil()) {
            return false;
        }
        // The seed changes once per 200 ticks and is offset by the foreman's m_20148_ bits, so
        // foremen in the same window get different variations; it drives both the activity choice
        // and the duration jitter.
        long seed = time / 200L
                + this.foreman.m_20148_().getMostSignificantBits()
                + this.foreman.m_20148_().getLeastSignificantBits();
        Plan plan = this.createPlan(level,
                ForemanCitizenRoutinePolicy.choose(this.foreman.specialty(), this.foreman.dutyMode(),
                        level.m_46468_(), seed));
        // No reachable destination: the next attempt is postponed by 100 ticks plus m_188503_(121)
        // instead of retrying on every check.
        if (plan == null) {
            this.foreman.finishCitizenActivity(time + 100L + this.foreman.m_217043_().m_188503_(121));
            return false;
        }
        this.activity = plan.activity();
        this.destination = plan.destination();
        this.partner = plan.partner();
        this.durationTicks = ForemanCitizenRoutinePolicy.durationTicks(this.activity, seed);
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Stops when duty or target state changes, when the duration runs out, or when the chunks
        // between the foreman and its destination no longer pass isLoadedCorridor.
        if (!this.foreman.canPerformCommunityDuty() || this.foreman.m_5448_() != null
                || this.destination == null || this.activeTicks >= this.durationTicks
                || !(this.foreman.m_9236_() instanceof ServerLevel level)
                || !isLoadedCorridor(level, this.foreman.m_20183_(), this.destination)) {
            return false;
        }
        // A partner that fails m_6084_ or is now in a different level ends the run.
        if (this.partner != null && (!this.partner.m_6084_()
                || this.partner.m_9236_() != this.foreman.m_9236_())) {
            return false;
        }
        if (!this.arrived()) {
            return true;
        }
        // Once arrived, only RESTING and SOCIALIZING linger, up to 100 and 120 active ticks. For
        // example, a rest that arrives at tick 40 continues until tick 100, while WORKSITE,
        // EXPLORING and PATROLLING end on arrival.
        return this.activity == ForemanCitizenActivity.RESTING && this.activeTicks < Math.min(100, this.durationTicks)
                || this.activity == ForemanCitizenActivity.SOCIALIZING && this.activeTicks < Math.min(120, this.durationTicks);
    }

    @Override
    public void m_8056_() {
        this.activeTicks = 0;
        this.repathCooldown = 0;
        this.contactRecorded = false;
        long now = this.foreman.m_9236_().m_46467_();
        // Stores the activity and its end time, now + durationTicks, on the foreman before the
        // first path is issued.
        this.foreman.beginCitizenActivity(this.activity, this.destination, now + this.durationTicks);
        this.moveToDestination();
    }

    @Override
    public void m_8037_() {
        ++this.activeTicks;
        if (this.partner != null) {
            // When socializing, the destination follows the partner's current block each tick and
            // replaces the stand spot chosen in createPlan.
            this.destination = this.partner.m_20183_();
            this.foreman.m_21563_().m_24960_(this.partner, 20.0F, this.foreman.m_8132_());
        }
        if (this.arrived()) {
            // Stops navigation on arrival so the foreman stands still for the remaining lingering
            // ticks.
            this.foreman.m_21573_().m_26573_();
            if (this.partner != null && !this.contactRecorded) {
                NpcSocialState.recordMutualContact(this.foreman, this.partner);
                this.contactRecorded = true;
            }
            return;
        }
        // Re-paths only after the cooldown expires and while m_26571_ returns true, so at most one
        // path request is issued per 20 ticks.
        if (this.repathCooldown > 0) {
            --this.repathCooldown;
        } else if (this.foreman.m_21573_().m_26571_()) {
            this.moveToDestination();
            this.repathCooldown = 20;
        }
    }

    @Override
    public void m_8041_() {
        long now = this.foreman.m_9236_().m_46467_();
        // While hasCoordinatorActivity is true, navigation and the cooldown are left alone;
        // otherwise the next routine may start no earlier than now + 80 plus m_188503_(121).
        if (!this.foreman.hasCoordinatorActivity()) {
            this.foreman.m_21573_().m_26573_();
            this.foreman.finishCitizenActivity(now + 80L + this.foreman.m_217043_().m_188503_(121));
        }
        // The per-run fields are cleared in both cases, so a stale partner or destination cannot
        // carry into the next plan.
        this.activity = null;
        this.destination = null;
        this.partner = null;
        this.activeTicks = 0;
        this.durationTicks = 0;
        this.repathCooldown = 0;
        this.contactRecorded = false;
    }

    /**
     * Falls back step by step: a SOCIALIZING request that fails becomes the specialty's work
     * activity, and a failed random surface search ends at a reachable spot near the centre, or
     * null if that also fails.
     */
    private Plan createPlan(ServerLevel level, ForemanCitizenActivity requested) {
        if (requested == ForemanCitizenActivity.SOCIALIZING) {
            Mob partner = this.nearestSocialPartner();
            if (partner != null) {
                Optional<BlockPos> destination = this.reachable(level, partner.m_20183_(), 3, 3);
                if (destination.isPresent()) {
                    return new Plan(requested, destination.get(), partner);
                }
            }
            // Without a reachable partner, SPACE foremen explore, DEFENSE foremen patrol and the
            // rest go to a worksite.
            requested = this.foreman.specialty() == ForemanSpecialty.SPACE ? ForemanCitizenActivity.EXPLORING
                    : this.foreman.specialty() == ForemanSpecialty.DEFENSE ? ForemanCitizenActivity.PATROLLING
                    : ForemanCitizenActivity.WORKSITE;
        }
        // The centre is the nearest civic anchor, else the home, else the foreman's own position.
        BlockPos center = this.nearestCivicAnchor(level).orElseGet(() ->
                this.foreman.citizenHome().orElse(this.foreman.m_20183_()));
        if (requested == ForemanCitizenActivity.RESTING) {
            // RESTING never roams: it targets a spot near home, or near the centre when there is
            // no home, and its destination radius is 0.
            return this.reachable(level, this.foreman.citizenHome().orElse(center), 3, 4)
                    .map(pos -> new Plan(ForemanCitizenActivity.RESTING, pos, null)).orElse(null);
        }
        if (requested == ForemanCitizenActivity.WORKSITE) {
            Optional<BlockPos> workplace = this.nearestCivicAnchor(level)
                    .flatMap(pos -> this.reachable(level, pos, 4, 4));
            // A worksite already within arrival distance is skipped because the goal would end on
            // its first check; the code then falls through to a random surface spot around the
            // centre.
            if (workplace.isPresent() && this.foreman.m_20275_(
                    workplace.get().m_123341_() + 0.5D, workplace.get().m_123342_(), workplace.get().m_123343_() + 0.5D) > ARRIVAL_DISTANCE_SQUARED) {
                return new Plan(ForemanCitizenActivity.WORKSITE, workplace.get(), null);
            }
        }
        // The radius comes from the policy; for example, an explorer gets 36, or 44 if it is a
        // guild resident.
        Optional<BlockPos> destination = this.randomReachableSurface(level, center,
                ForemanCitizenRoutinePolicy.destinationRadius(requested, this.foreman.isGuildResident()));
        if (destination.isPresent()) {
            return new Plan(requested, destination.get(), null);
        }
        // Effectively final copy for the lambda, since requested may have been reassigned above.
        ForemanCitizenActivity finalRequested = requested;
        return this.reachable(level, center, 3, 4)
                .map(pos -> new Plan(finalRequested, pos, null)).orElse(null);
    }

    private Mob nearestSocialPartner() {
        // Searches the bounding box inflated by 24 blocks for live mobs other than the foreman
        // that are foremen or pass isSocialPartner. Returns the one with the smallest m_20280_
        // distance, or null when none qualifies.
        return this.foreman.m_9236_().m_6443_(Mob.class,
                        this.foreman.m_20191_().m_82400_(SOCIAL_RANGE), candidate -> candidate != this.foreman
                                && candidate.m_6084_()
                                && (candidate instanceof ForemanEntity
                                || ForemanNpcRelations.isSocialPartner(candidate))).stream()
                .min(Comparator.comparingDouble(this.foreman::m_20280_)).orElse(null);
    }

    private Optional<BlockPos> nearestCivicAnchor(ServerLevel level) {
        // Without m_7654_ there is no saved data to read, so no anchor is found.
        if (level.m_7654_() == null) {
            return Optional.empty();
        }
        // Keeps enabled records in this dimension, sponsored by the foreman's owner when it has
        // one, whose depot is within 96 blocks (96 × 96 = 9216 squared) and sits in a chunk
        // passing m_5563_. A guild resident with no home matches nothing; with the WORKSITE radius
        // of 44 its limit is 1936 squared. Returns the nearest remaining depot.
        return CivilizationSavedData.get(level.m_7654_()).settlementProgress().stream()
                .filter(SettlementProgressRecord::enabled)
                .filter(record -> record.dimension().equals(level.m_46472_().m_135782_()))
                .filter(record -> this.foreman.ownerId().isEmpty()
                        || record.sponsorId().equals(this.foreman.ownerId().orElseThrow()))
                .filter(record -> record.depot().m_123331_(this.foreman.m_20183_()) <= 96.0D * 96.0D)
                // Guild residents only use depots within their worksite radius of home.
                .filter(record -> !this.foreman.isGuildResident() || this.foreman.citizenHome()
                        .map(home -> record.depot().m_123331_(home)
                                <= (long) ForemanCitizenRoutinePolicy.destinationRadius(
                                ForemanCitizenActivity.WORKSITE, true)
                                * ForemanCitizenRoutinePolicy.destinationRadius(
                                ForemanCitizenActivity.WORKSITE, true)).orElse(false))
                .filter(record -> level.m_7726_().m_5563_(
                        record.depot().m_123341_() >> 4, record.depot().m_123343_() >> 4))
                .min(Comparator.comparingDouble(record -> record.depot().m_123331_(this.foreman.m_20183_())))
                .map(SettlementProgressRecord::depot);
    }

    /**
     * Samples up to MAX_ROUTE_ATTEMPTS points on a ring around centre and returns the first one
     * that yields a reachable safe stand spot near the surface.
     */
    private Optional<BlockPos> randomReachableSurface(ServerLevel level, BlockPos center, int radius) {
        // The radius is raised to at least 6 because distances start at 6. For example, radius 20
        // calls m_188503_(15), while RESTING's 0 becomes 6 with a bound of 1.
        int safeRadius = Math.max(6, radius);
        for (int attempt = 0; attempt < MAX_ROUTE_ATTEMPTS; ++attempt) {
            int distance = 6 + this.foreman.m_217043_().m_188503_(Math.max(1, safeRadius - 5));
            double angle = this.foreman.m_217043_().m_188500_() * Math.PI * 2.0D;
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            // Rejects a point whose own chunk, or any chunk between the foreman and the point,
            // fails the load check, so the heightmap is read only where that check passed.
            if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
                continue;
            }
            BlockPos horizontal = new BlockPos(x, center.m_123342_(), z);
            if (!isLoadedCorridor(level, this.foreman.m_20183_(), horizontal)) {
                continue;
            }
            // Y is taken from the MOTION_BLOCKING_NO_LEAVES heightmap, so samples under trees land
            // below the canopy.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Optional<BlockPos> reachable = this.reachable(level, new BlockPos(x, y, z), 2, 4);
            if (reachable.isPresent()) {
                return reachable;
            }
        }
        return Optional.empty();
    }

    /**
     * Each destination passes through this check first, so ForemanSafety is asked only about
     * targets whose corridor from the foreman passes isLoadedCorridor.
     */
    private Optional<BlockPos> reachable(ServerLevel level, BlockPos target, int horizontal, int vertical) {
        if (!isLoadedCorridor(level, this.foreman.m_20183_(), target)) {
            return Optional.empty();
        }
        return ForemanSafety.findReachableSafeStandPosition(level, this.foreman, target, horizontal, vertical);
    }

    private void moveToDestination() {
        if (this.destination == null || this.arrived()) {
            return;
        }
        // Speed modifier per activity; PATROLLING is the fastest at 0.9, and the default covers
        // the remaining ForemanCitizenActivity values.
        double speed = switch (this.activity) {
            case SOCIALIZING -> 0.70D;
            case RESTING -> 0.68D;
            case WORKSITE -> 0.76D;
            case EXPLORING -> 0.82D;
            case PATROLLING -> 0.9D;
            default -> 0.84D;
        };
        // Aims at the block centre, the same point arrived() measures from.
        this.foreman.m_21573_().m_26519_(
                this.destination.m_123341_() + 0.5D, this.destination.m_123342_(),
                this.destination.m_123343_() + 0.5D, speed);
    }

    private boolean arrived() {
        return this.destination != null && this.foreman.m_20275_(
                this.destination.m_123341_() + 0.5D, this.destination.m_123342_(),
                this.destination.m_123343_() + 0.5D) <= ARRIVAL_DISTANCE_SQUARED;
    }

    /**
     * Checks every chunk in the rectangle spanned by both positions; >> 4 floors to chunk
     * coordinates even for negatives, so x from -1 to 17 covers chunks -1, 0 and 1.
     */
    private static boolean isLoadedCorridor(ServerLevel level, BlockPos first, BlockPos second) {
        int minChunkX = Math.min(first.m_123341_(), second.m_123341_()) >> 4;
        int maxChunkX = Math.max(first.m_123341_(), second.m_123341_()) >> 4;
        int minChunkZ = Math.min(first.m_123343_(), second.m_123343_()) >> 4;
        int maxChunkZ = Math.max(first.m_123343_(), second.m_123343_()) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                if (!level.m_7726_().m_5563_(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Result of createPlan; partner is non-null only for a SOCIALIZING plan.
     */
    private record Plan(ForemanCitizenActivity activity, BlockPos destination, Mob partner) {
    }
}
