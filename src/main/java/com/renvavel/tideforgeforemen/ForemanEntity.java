/*
 * Defines a mob that works either for one owning player or as an unowned guild resident. It holds
 * a 27-slot inventory, synced owner, specialty and working flags, duty and work modes, citizen
 * activity timers and project staging state. The goals registered in m_8099_ read these flags
 * through canPerformCommunityDuty and canPerformPatrol. Callers renew short walk or swim intents
 * each tick, and the m_7023_ override turns each live intent into a bounded velocity impulse.
 * stageForProject records a project home and safe footing, and tickProjectSafety uses them to
 * teleport the Foreman back when it drifts airborne. Most state round-trips through NBT in m_7380_
 * and m_7378_.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Coordinator timers, project staging and walk or swim intents are held only in memory, so they
 * start cleared after a reload.
 */
public final class ForemanEntity extends PathfinderMob {
    public static final int INVENTORY_SIZE = 27;
    private static final String INVENTORY_TAG = "ForemanInventory";
    private static final String MODE_TAG = "ForemanWorkMode";
    private static final String DUTY_MODE_TAG = "ForemanDutyMode";
    private static final String GUILD_RESIDENT_TAG = "ForemanGuildResident";
    private static final String GUILD_HOME_TAG = "ForemanGuildHome";
    private static final String CITIZEN_ACTIVITY_TAG = "ForemanCitizenActivity";
    private static final String CITIZEN_TARGET_TAG = "ForemanCitizenTarget";
    private static final String CITIZEN_UNTIL_TAG = "ForemanCitizenUntil";
    /**
     * Radius of the home restriction applied around a guild home, both on resident setup and after
     * loading.
     */
    private static final int GUILD_HOME_RADIUS = 48;
    /**
     * The owner, specialty and working flags live in synced entity data rather than plain fields.
     * They get defaults in m_8097_ and are written to NBT under their own keys.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(ForemanEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> SPECIALTY =
            SynchedEntityData.m_135353_(ForemanEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> WORKING =
            SynchedEntityData.m_135353_(ForemanEntity.class, EntityDataSerializers.f_135035_);

    /**
     * The container stays usable only while the Foreman is alive and the player is within a
     * squared distance of 64, which is 8 blocks. The player must also own the Foreman or hold
     * permission level 2.
     */
    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE) {
        @Override
        public boolean m_6542_(Player player) {
            return m_6084_() && player.m_20280_(ForemanEntity.this) <= 64.0D
                    && (isOwnedBy(player.m_20148_()) || player.m_20310_(2));
        }
    };

    private ForemanWorkMode workMode = ForemanWorkMode.SURVIVAL;
    private ForemanDutyMode dutyMode = ForemanDutyMode.COMMUNITY;
    private boolean guildResident;
    @Nullable
    private BlockPos guildHome;
    private ForemanCitizenActivity citizenActivity = ForemanCitizenActivity.RESTING;
    @Nullable
    private BlockPos citizenTarget;
    /**
     * Game-time tick at which the current citizen activity ends. finishCitizenActivity reuses it
     * as a cooldown deadline.
     */
    private long citizenActivityUntil;
    /**
     * Compared against game time in hasCoordinatorActivity. While it is in the future, community
     * duty is blocked.
     */
    private long coordinatorActivityUntil;
    /**
     * m_6667_ unregisters from saved data only when this guard's claim() returns true.
     */
    private final ForemanDeathCleanupGuard deathCleanup = new ForemanDeathCleanupGuard();
    /**
     * Set by stageForProject. While non-null it takes precedence over the guild home in
     * citizenHome and enables tickProjectSafety.
     */
    @Nullable
    private BlockPos projectHome;
    @Nullable
    private BlockPos projectSafeFooting;
    /**
     * Counts consecutive ticks spent neither on ground nor in water or lava while staged; it is
     * reset on any supported tick.
     */
    private int projectAirborneTicks;
    /**
     * The swim and walk intents each carry a target, an expiry tick and a clamped speed modifier.
     * Setting one clears the other, so at most one is live.
     */
    @Nullable
    private BlockPos coordinatorSwimTarget;
    private long coordinatorSwimUntil;
    private double coordinatorSwimSpeedModifier = 1.0D;
    @Nullable
    private BlockPos coordinatorWalkTarget;
    private long coordinatorWalkUntil;
    private double coordinatorWalkSpeedModifier = 1.0D;

    /**
     * Installs the custom amphibious move control before anything else uses it. m_7378_ repeats
     * the two calls that follow, so they still hold after loading.
     */
    public ForemanEntity(EntityType<? extends ForemanEntity> type, Level level) {
        super(type, level);
        this.f_21342_ = new ForemanAmphibiousMoveControl(this);
        m_21530_();
        m_20340_(true);
    }

    /**
     * Six base attributes. The movement speed value of 0.30 is the one both coordinator impulses
     * scale their speed from.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.15D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        m_21573_().m_7008_(true);
        // Lower numbers run first. Floating and patrol attacks outrank restriction movement and
        // citizen and social behaviour, while community defense is the only target-selector goal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new ForemanPatrolAttackGoal(this));
        this.f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new ForemanCitizenGoal(this));
        this.f_21345_.m_25352_(7, new ForemanSocialGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new ForemanCommunityDefenseGoal(this));
    }

    @Override
    protected void m_8097_() {
        // Synced keys must be defined here with their defaults (no owner, BUILDER specialty, not
        // working) before any setter touches them.
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(SPECIALTY, ForemanSpecialty.BUILDER.id);
        f_19804_.m_135372_(WORKING, false);
    }

    /**
     * Sets the Foreman up as owned by a player. It drops any guild residency, citizen activity and
     * project staging, restores full health and applies a uniform only if none is present.
     */
    public void initialize(UUID owner, ForemanSpecialty specialty, String name) {
        f_19804_.m_135381_(OWNER, Optional.of(owner));
        f_19804_.m_135381_(SPECIALTY, specialty.id);
        dutyMode = ForemanDutyMode.defaultFor(specialty);
        guildResident = false;
        guildHome = null;
        clearCitizenActivity();
        clearProjectStaging();
        m_20331_(false);
        m_6593_(Component.m_237113_(name));
        m_21153_(m_21233_());
        ForemanUniforms.applyIfMissing(this);
    }

    /**
     * Sets the Foreman up as an unowned resident tied to the block origin. Movement is restricted
     * to within GUILD_HOME_RADIUS of it, and activity resets to RESTING.
     */
    public void initializeResident(ForemanSpecialty specialty, String name, BlockPos origin) {
        f_19804_.m_135381_(OWNER, Optional.empty());
        f_19804_.m_135381_(SPECIALTY, specialty.id);
        f_19804_.m_135381_(WORKING, false);
        setWorkMode(ForemanWorkMode.SURVIVAL);
        setDutyMode(ForemanDutyMode.defaultFor(specialty));
        guildResident = true;
        guildHome = origin.m_7949_();
        clearCitizenActivity();
        m_21446_(guildHome, GUILD_HOME_RADIUS);
        m_20331_(false);
        m_6593_(Component.m_237113_(name));
        m_21153_(m_21233_());
        ForemanUniforms.applyIfMissing(this);
    }

    public Optional<UUID> ownerId() {
        return f_19804_.m_135370_(OWNER);
    }

    public boolean isOwnedBy(UUID playerId) {
        // Returns false when there is no owner, because the empty Optional never matches.
        return ownerId().filter(playerId::equals).isPresent();
    }

    public boolean isGuildResident() {
        // Residency also requires an empty owner, so setting an owner ends residency even if the
        // flag is still true.
        return guildResident && ownerId().isEmpty();
    }

    public Optional<BlockPos> citizenHome() {
        // An active project home wins. Otherwise this falls back to the guild home, or to empty
        // for an owned Foreman with no project.
        return projectHome != null ? Optional.of(projectHome) : Optional.ofNullable(guildHome);
    }

    public ForemanCitizenActivity citizenActivity() {
        return citizenActivity;
    }

    public Optional<BlockPos> citizenTarget() {
        return Optional.ofNullable(citizenTarget);
    }

    public long citizenActivityUntil() {
        return citizenActivityUntil;
    }

    public void beginCitizenActivity(
            ForemanCitizenActivity activity,
            @Nullable BlockPos target,
            long activeUntil
    ) {
        // A null activity becomes RESTING, the target is stored as an immutable copy and a
        // negative deadline is clamped to 0.
        this.citizenActivity = activity == null ? ForemanCitizenActivity.RESTING : activity;
        this.citizenTarget = target == null ? null : target.m_7949_();
        this.citizenActivityUntil = Math.max(0L, activeUntil);
    }

    public void finishCitizenActivity(long cooldownUntil) {
        // Keeps the current activity type but drops its target, so the deadline now acts as a
        // cooldown before the next activity.
        this.citizenTarget = null;
        this.citizenActivityUntil = Math.max(0L, cooldownUntil);
    }

    public void clearCitizenActivity() {
        this.citizenActivity = ForemanCitizenActivity.RESTING;
        this.citizenTarget = null;
        this.citizenActivityUntil = 0L;
    }

    public void beginCoordinatorActivity(ForemanCitizenActivity activity, @Nullable BlockPos target, long untilTick) {
        // Both deadlines get the same tick, so the coordinator window and the citizen activity end
        // together.
        this.coordinatorActivityUntil = Math.max(0L, untilTick);
        beginCitizenActivity(activity, target, untilTick);
    }

    public boolean hasCoordinatorActivity() {
        // The comparison is strict: with a deadline of 1000, the activity counts through game tick
        // 999 and ends at 1000.
        return m_9236_() != null && m_9236_().m_46467_() < coordinatorActivityUntil;
    }

    public void clearCoordinatorActivity() {
        this.coordinatorActivityUntil = 0L;
        clearCoordinatorSwimIntent();
        clearCoordinatorWalkIntent();
        clearCitizenActivity();
    }

    public String citizenStatus() {
        // While working, the activity name is reported even if a combat target is set. Only an
        // idle Foreman reports defending.
        if (isWorking()) {
            return citizenActivity.displayName;
        }
        if (m_5448_() != null) {
            return "Defending nearby citizens";
        }
        return citizenActivity.displayName;
    }

    public ForemanSpecialty specialty() {
        return ForemanSpecialty.fromId(f_19804_.m_135370_(SPECIALTY));
    }

    public boolean isWorking() {
        return f_19804_.m_135370_(WORKING);
    }

    public void setWorking(boolean working) {
        f_19804_.m_135381_(WORKING, working);
    }

    /**
     * Does nothing for a null target or a guild resident. Otherwise it records the project home
     * and restricts movement around it. On a server it then picks safe footing from the current
     * spot, the previous footing or a nearby search.
     */
    public void stageForProject(@Nullable BlockPos target, int radius) {
        if (target == null || isGuildResident()) {
            return;
        }
        // Must be computed before projectHome is overwritten on the next line.
        boolean sameProject = projectHome != null && projectHome.equals(target);
        projectHome = target.m_7949_();
        // The restriction radius is at least 4; for example, a requested radius of 2 becomes 4.
        m_21446_(projectHome, Math.max(4, radius));
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos current = m_20183_();
        // Standing on safe ground now always refreshes the footing and resets the airborne
        // counter.
        if (m_20096_() && ForemanSafety.isSafeStandPosition(level, current)) {
            projectSafeFooting = current.m_7949_();
            projectAirborneTicks = 0;
            return;
        }
        // Earlier footing is reused only for the same project and only if it is still safe. A new
        // project forces a fresh search.
        if (sameProject && projectSafeFooting != null
                && ForemanSafety.isSafeStandPosition(level, projectSafeFooting)) {
            return;
        }
        // Search near the current position first, then around the project home.
        projectSafeFooting = ForemanSafety.findSafeStandPosition(level, current, 4, 6)
                .or(() -> ForemanSafety.findSafeStandPosition(level, projectHome, 6, 6))
                .orElse(null);
    }

    /**
     * Drops all project state. Movement goes back to the guild home restriction, or the
     * restriction is cleared when there is no guild home.
     */
    public void clearProjectStaging() {
        projectHome = null;
        projectSafeFooting = null;
        projectAirborneTicks = 0;
        if (guildHome != null) {
            m_21446_(guildHome, GUILD_HOME_RADIUS);
        } else {
            m_147271_();
        }
    }

    public boolean swimTowardNearbyFooting(@Nullable BlockPos target, double speedModifier) {
        // Server side only, and only for a living Foreman and a target in a loaded chunk.
        if (target == null || !m_6084_() || m_9236_().f_46443_ || !m_9236_().m_46805_(target)) {
            return false;
        }
        clearCoordinatorWalkIntent();
        // Short-lived intent; it lapses unless coordination renews it.
        coordinatorSwimTarget = target.m_7949_();
        // The intent expires 5 ticks after this renewal. m_7023_ checks with <=, so an intent
        // renewed at tick t still applies at tick t+5.
        coordinatorSwimUntil = m_9236_().m_46467_() + 5L;
        // The speed modifier is clamped to 0.25 through 1.5; for example, 3.0 becomes 1.5 and 0.1
        // becomes 0.25.
        coordinatorSwimSpeedModifier = Math.max(0.25D, Math.min(1.5D, speedModifier));
        return applyCoordinatorSwimImpulse();
    }

    /**
     * Moves toward a target at most one block away on each axis, using a short-lived intent that
     * lapses unless coordination renews it.
     */
    public boolean walkTowardNearbyFooting(@Nullable BlockPos target, double speedModifier) {
        if (target == null || !m_6084_() || m_9236_().f_46443_ || !m_9236_().m_46805_(target)) {
            return false;
        }
        BlockPos current = m_20183_();
        // The target may differ by at most one block on each axis; a target two blocks east
        // returns false without touching any intent.
        if (Math.abs(target.m_123341_() - current.m_123341_()) > 1
                || Math.abs(target.m_123342_() - current.m_123342_()) > 1
                || Math.abs(target.m_123343_() - current.m_123343_()) > 1) {
            return false;
        }
        clearCoordinatorSwimIntent();
        coordinatorWalkTarget = target.m_7949_();
        coordinatorWalkUntil = m_9236_().m_46467_() + 5L;
        coordinatorWalkSpeedModifier = Math.max(0.25D, Math.min(1.5D, speedModifier));
        // The move control is also pointed at the block centre, with the impulse applied straight
        // away on top.
        m_21566_().m_6849_(
                target.m_123341_() + 0.5D,
                target.m_123342_(),
                target.m_123343_() + 0.5D,
                coordinatorWalkSpeedModifier
        );
        return applyCoordinatorWalkImpulse();
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // Runs each travel tick. On the server it renews the effect of any live intent or clears
        // an expired one, checking the swim intent before the walk intent.
        boolean sameColumnWalk = false;
        if (!m_9236_().f_46443_ && coordinatorSwimTarget != null) {
            if (m_9236_().m_46467_() <= coordinatorSwimUntil
                    && m_6084_() && m_9236_().m_46805_(coordinatorSwimTarget)) {
                applyCoordinatorSwimImpulse();
            } else {
                clearCoordinatorSwimIntent();
            }
        }
        if (!m_9236_().f_46443_ && coordinatorWalkTarget != null) {
            if (m_9236_().m_46467_() <= coordinatorWalkUntil
                    && m_6084_() && m_9236_().m_46805_(coordinatorWalkTarget)) {
                sameColumnWalk = true;
                applyCoordinatorWalkImpulse();
            } else {
                clearCoordinatorWalkIntent();
            }
        }
        // While a coordinated walk is active, its impulse replaces the regular travel input.
        super.m_7023_(sameColumnWalk ? Vec3.f_82478_ : travelVector);
    }

    /**
     * Apply one bounded horizontal impulse toward the coordinated walk target. Only works out of
     * fluid; otherwise the walk intent is dropped.
     */
    private boolean applyCoordinatorWalkImpulse() {
        BlockPos target = coordinatorWalkTarget;
        if (target == null) {
            return false;
        }
        BlockPos current = m_20183_();
        // Here m_20072_ and m_20077_ are the water and lava checks. Any fluid at the current block
        // ends the walk, leaving swimming to the swim intent.
        if (m_20072_() || m_20077_() || !m_9236_().m_6425_(current).m_76178_()) {
            clearCoordinatorWalkIntent();
            return false;
        }
        // Only the x and z parts of the offset to the target centre feed the distance, so height
        // differences never block settling.
        Vec3 horizontal = Vec3.m_82539_(target).m_82546_(m_20182_());
        double horizontalDistance = Math.sqrt(horizontal.f_82479_ * horizontal.f_82479_
                + horizontal.f_82481_ * horizontal.f_82481_);
        // Once the Foreman is on the ground in the target block within 0.21 of its centre,
        // horizontal motion is zeroed and only downward vertical motion is kept. This completes
        // the walk.
        if (current.equals(target) && m_20096_() && horizontalDistance <= 0.21D) {
            // Settle on the target column.
            m_20334_(0.0D, Math.min(0.0D, m_20184_().f_82480_), 0.0D);
            clearCoordinatorWalkIntent();
            return true;
        }
        if (horizontalDistance < 0.01D) {
            return true;
        }
        // The speed is clamped to 0.06 through 0.14. With base speed 0.30 and modifier 1.0, 0.30 ×
        // 1.0 × 0.45 = 0.135 is used, while modifier 1.5 gives 0.2025, which is capped to 0.14.
        double speed = Math.max(0.06D, Math.min(0.14D,
                m_21133_(Attributes.f_22279_)
                        * coordinatorWalkSpeedModifier * 0.45D));
        // Inside the target block the speed is tapered. At 0.3 from the centre, max(0.012, 0.036)
        // = 0.036, which is below 0.135, so 0.036 is used.
        if (current.equals(target) && m_20096_()) {
            // Slow down when close to the target inside its own block.
            speed = Math.min(speed, Math.max(
                    0.012D,
                    horizontalDistance * 0.12D
            ));
        }
        Vec3 motion = m_20184_();
        double x = horizontal.f_82479_ / horizontalDistance * speed;
        double z = horizontal.f_82481_ / horizontalDistance * speed;
        // Step up onto a raised target.
        if (target.m_123342_() > current.m_123342_() && m_20096_()) {
            // Jumps from the ground when the target is higher, then rereads the velocity so the
            // jump's vertical motion is kept below.
            m_6135_();
            motion = m_20184_();
        }
        // Each horizontal axis moves 65% of the way from the current velocity toward the desired
        // one, which smooths the impulse across ticks.
        m_20334_(
                Mth.m_14139_(0.65D, motion.f_82479_, x),
                motion.f_82480_,
                Mth.m_14139_(0.65D, motion.f_82481_, z)
        );
        // Converts the atan2 angle of the offset to degrees and subtracts 90 to get the entity
        // yaw. It then turns toward it, and body and head follow.
        float targetYaw = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        m_146922_(Mth.m_14189_(30.0F, m_146908_(), targetYaw));
        m_5618_(m_146908_());
        m_5616_(m_146908_());
        return true;
    }

    /**
     * Apply one bounded swim impulse toward the coordinated shore target, including an upward push
     * when the target lies above the Foreman. Only works while fluid is at or below the Foreman;
     * otherwise the swim intent is dropped.
     */
    private boolean applyCoordinatorSwimImpulse() {
        BlockPos target = coordinatorSwimTarget;
        if (target == null) {
            return false;
        }
        BlockPos current = m_20183_();
        // Counts as in fluid when in water or when any fluid lies at the current block or up to
        // three blocks below it, so the intent survives brief bobbing above the surface.
        boolean inHazardousFluid = m_20072_()
                || !m_9236_().m_6425_(current).m_76178_()
                || !m_9236_().m_6425_(current.m_7495_()).m_76178_()
                || !m_9236_().m_6425_(current.m_6625_(2)).m_76178_()
                || !m_9236_().m_6425_(current.m_6625_(3)).m_76178_();
        if (!inHazardousFluid) {
            clearCoordinatorSwimIntent();
            return false;
        }
        Vec3 delta = Vec3.m_82539_(target).m_82546_(m_20182_());
        double horizontalDistance = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // The settle tolerance of 0.35 is looser than the walk's 0.21.
        if (current.equals(target) && m_20096_()
                && horizontalDistance <= 0.35D) {
            m_20334_(0.0D, Math.min(0.0D, m_20184_().f_82480_), 0.0D);
            clearCoordinatorSwimIntent();
            return true;
        }
        // Nearly centred and within half a block vertically: the current motion is left alone this
        // tick.
        if (horizontalDistance < 0.05D && Math.abs(delta.f_82480_) < 0.5D) {
            return true;
        }

        // The speed is clamped to 0.04 through 0.12; with base speed 0.30 and modifier 1.0, 0.30 ×
        // 1.0 × 0.35 = 0.105.
        double speed = Math.max(
                0.04D,
                Math.min(0.12D,
                        m_21133_(Attributes.f_22279_) * coordinatorSwimSpeedModifier * 0.35D)
        );
        Vec3 motion = m_20184_();
        // Near the vertical line of the target, horizontal push is dropped because the normalised
        // direction would be unstable.
        double x = horizontalDistance < 0.05D ? 0.0D : delta.f_82479_ / horizontalDistance * speed;
        double z = horizontalDistance < 0.05D ? 0.0D : delta.f_82481_ / horizontalDistance * speed;
        double y = motion.f_82480_;
        // Rises when the target is more than 0.15 above. With a 1.0 gap, the full lip impulse
        // gives min(0.32, max(0.18, 0.24)) = 0.24 and the weak one gives 0.08. Math.max never
        // slows an existing upward motion.
        if (delta.f_82480_ > 0.15D) {
            // The Foreman is just out of the water: no fluid at its own block, but fluid one or
            // two blocks below.
            boolean leavingWater = !m_20072_() && m_9236_().m_6425_(current).m_76178_()
                    && (!m_9236_().m_6425_(current.m_7495_()).m_76178_()
                    || !m_9236_().m_6425_(current.m_6625_(2)).m_76178_());
            // On a server the policy decides whether a stronger climb is allowed, taking into
            // account whether the target is a safe stand position.
            boolean verifiedLip = m_9236_() instanceof ServerLevel serverLevel
                    && ForemanProcurementPolicy.mayClimbVerifiedShoreLip(
                            inHazardousFluid,
                            ForemanSafety.isSafeStandPosition(serverLevel, target),
                            horizontalDistance,
                            delta.f_82480_);
            boolean allowsFullLipImpulse = leavingWater || verifiedLip;
            double maxRise = allowsFullLipImpulse
                    ? 0.32D
                    : 0.12D;
            double minRise = allowsFullLipImpulse
                    ? 0.18D
                    : 0.06D;
            double rise = allowsFullLipImpulse
                    ? 0.24D
                    : 0.08D;
            y = Math.max(y, Math.min(
                    maxRise,
                    Math.max(minRise, delta.f_82480_ * rise)
            ));
        } else if (delta.f_82480_ < -0.75D) {
            y = Math.min(y, Math.max(-0.06D, delta.f_82480_ * 0.04D));
        }

        // Horizontal velocity moves half way toward the desired value each tick, which is softer
        // than the walk's 0.65.
        m_20334_(
                Mth.m_14139_(0.50D, motion.f_82479_, x),
                y,
                Mth.m_14139_(0.50D, motion.f_82481_, z)
        );
        // The Foreman does not turn when nearly over the target, where the heading angle is
        // ill-defined.
        if (horizontalDistance >= 0.05D) {
            float targetYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0D / Math.PI)) - 90.0F;
            m_146922_(Mth.m_14189_(30.0F, m_146908_(), targetYaw));
            m_5618_(m_146908_());
            m_5616_(m_146908_());
        }
        return true;
    }

    private void clearCoordinatorSwimIntent() {
        coordinatorSwimTarget = null;
        coordinatorSwimUntil = 0L;
        coordinatorSwimSpeedModifier = 1.0D;
    }

    private void clearCoordinatorWalkIntent() {
        coordinatorWalkTarget = null;
        coordinatorWalkUntil = 0L;
        coordinatorWalkSpeedModifier = 1.0D;
    }

    public ForemanWorkMode workMode() {
        return workMode;
    }

    public void setWorkMode(ForemanWorkMode workMode) {
        // A null mode falls back to SURVIVAL.
        this.workMode = workMode == null ? ForemanWorkMode.SURVIVAL : workMode;
    }

    public ForemanDutyMode dutyMode() {
        return dutyMode;
    }

    public void setDutyMode(ForemanDutyMode dutyMode) {
        // A null mode becomes STANDBY. Any mode other than PATROL drops the current combat target
        // and stops navigation.
        this.dutyMode = dutyMode == null ? ForemanDutyMode.STANDBY : dutyMode;
        if (this.dutyMode != ForemanDutyMode.PATROL && m_5448_() != null) {
            m_6710_(null);
            m_21573_().m_26573_();
        }
    }

    public boolean canPerformCommunityDuty() {
        // Blocked while working, during a coordinator window or in STANDBY.
        return !isWorking() && !hasCoordinatorActivity() && dutyMode != ForemanDutyMode.STANDBY;
    }

    public boolean canPerformPatrol() {
        // Only DEFENSE Foremen in PATROL mode that are not working may patrol.
        return !isWorking() && specialty() == ForemanSpecialty.DEFENSE
                && dutyMode == ForemanDutyMode.PATROL;
    }

    public Container inventory() {
        return inventory;
    }

    public boolean isInventoryEmpty() {
        return inventory.m_7983_();
    }

    /**
     * A non-positive amount is always satisfied, even for a null item. Counts are summed across
     * stacks: stacks of 10 and 5 satisfy a request for 12 at the second stack.
     */
    public boolean hasItem(Item item, int amount) {
        if (amount <= 0) {
            return true;
        }
        if (item == null || item == Items.f_41852_) {
            return false;
        }
        int count = 0;
        for (int index = 0; index < inventory.m_6643_(); index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
                if (count >= amount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The availability check runs first, so items are removed only when the full amount exists.
     * They come out of stacks in slot order, for example 10 from the first stack and 2 from the
     * next.
     */
    public boolean consumeItem(Item item, int amount) {
        if (amount <= 0) {
            return true;
        }
        if (!hasItem(item, amount)) {
            return false;
        }
        int remaining = amount;
        for (int index = 0; index < inventory.m_6643_() && remaining > 0; index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (!stack.m_150930_(item)) {
                continue;
            }
            int removed = Math.min(stack.m_41613_(), remaining);
            stack.m_41774_(removed);
            remaining -= removed;
        }
        inventory.m_6596_();
        return true;
    }

    /**
     * Inserts a copy, so the caller's stack is never changed. The return value is whatever did not
     * fit, and it is empty for null or empty input.
     */
    public ItemStack addItem(ItemStack source) {
        if (source == null || source.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return inventory.m_19173_(source.m_41777_());
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A guild tool in hand acts on this Foreman itself: the click passes on to the tool.
        if (player.m_21120_(hand).m_41720_() instanceof ForemanGuildToolItem) return InteractionResult.PASS;
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (isGuildResident()) {
                return ForemanOwnership.openRecruitment(serverPlayer, this);
            }
            if (!isOwnedBy(serverPlayer.m_20148_()) && !serverPlayer.m_20310_(2)) {
                serverPlayer.m_213846_(Component.m_237113_("This Foreman belongs to another operator."));
                return InteractionResult.FAIL;
            }
            if (serverPlayer.m_6144_()) {
                openInventory(serverPlayer);
            } else {
                ForemanManagementMenu.open(serverPlayer, m_20148_());
            }
        }
        // Returns a different success result on the client than on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    public void openInventory(ServerPlayer player) {
        // A three-row chest menu matches the 27 slots. The title is the Foreman's display name
        // followed by " Inventory".
        player.m_5893_(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> ChestMenu.m_39237_(
                        containerId,
                        inventory,
                        this.inventory
                ),
                Component.m_237113_(m_7755_().getString() + " Inventory")
        ));
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Friendly relations make the other entity an ally even when the base check says
        // otherwise.
        return ForemanNpcRelations.isFriendlyTo(this, other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Both the relation rules and the base check must accept the target.
        return ForemanNpcRelations.isValidDefenseTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Invalid targets are silently ignored, keeping the old target. A null target is always
        // accepted, which clears it.
        if (target != null && !ForemanNpcRelations.isValidDefenseTarget(this, target)) {
            return;
        }
        super.m_6710_(target);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof LivingEntity attacker
                && ForemanNpcRelations.isFriendlyTo(this, attacker)) {
            return false;
        }
        if (source.m_7639_() instanceof Player player && isOwnedBy(player.m_20148_())) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Project safety runs only on a server level, after the normal living-entity step.
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) {
            tickProjectSafety(serverLevel);
        }
    }

    private void tickProjectSafety(ServerLevel level) {
        // Only runs while staged for a project and alive.
        if (projectHome == null || !m_6084_()) {
            return;
        }
        BlockPos current = m_20183_();
        boolean supportedTravel = m_20072_() || m_20077_();
        // Being on the ground, in water or in lava resets the airborne counter. Only safe ground
        // positions refresh the footing.
        if (m_20096_() || supportedTravel) {
            projectAirborneTicks = 0;
            if (m_20096_() && ForemanSafety.isSafeStandPosition(level, current)) {
                projectSafeFooting = current.m_7949_();
            }
            return;
        }

        projectAirborneTicks++;
        if (projectSafeFooting == null) {
            return;
        }
        int verticalGap = Math.abs(current.m_123342_() - projectSafeFooting.m_123342_());
        // Distances use block coordinates; a Foreman 3 blocks east and 4 south of its footing
        // gives 9 + 16 = 25.
        double horizontalX = current.m_123341_() - projectSafeFooting.m_123341_();
        double horizontalZ = current.m_123343_() - projectSafeFooting.m_123343_();
        double horizontalDistanceSqr = horizontalX * horizontalX + horizontalZ * horizontalZ;
        // The decision to return is delegated to the safety policy. It receives riding and
        // fall-flying state, vertical speed, fall distance, airborne ticks and the gaps to the
        // footing.
        if (!ForemanSafety.shouldEmergencyReturn(
                true,
                false,
                m_20159_(),
                false,
                m_21255_(),
                m_20184_().f_82480_,
                f_19789_,
                projectAirborneTicks,
                verticalGap,
                horizontalDistanceSqr
        )) {
            return;
        }

        // Prefers the saved footing if it is still safe. It then tries a search around the project
        // home, and finally one around the current position, giving up if none is found.
        BlockPos returnPos = ForemanSafety.isSafeStandPosition(level, projectSafeFooting)
                ? projectSafeFooting
                : ForemanSafety.findSafeStandPosition(level, projectHome, 6, 8)
                .orElseGet(() -> ForemanSafety.findSafeStandPosition(level, current, 3, 48).orElse(null));
        if (returnPos == null) {
            return;
        }
        // Stops navigation, drops the target and teleports to the block centre. Velocity and fall
        // distance are zeroed so the landing deals no fall damage.
        m_21573_().m_26573_();
        m_6710_(null);
        m_6021_(returnPos.m_123341_() + 0.5D, returnPos.m_123342_(), returnPos.m_123343_() + 0.5D);
        m_20334_(0.0D, 0.0D, 0.0D);
        f_19789_ = 0.0F;
        projectAirborneTicks = 0;
        projectSafeFooting = returnPos.m_7949_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Unregisters from both the foreman and the guild resident registries on the server, gated
        // by the cleanup guard, before the normal death handling.
        if (!m_9236_().f_46443_ && m_9236_().m_7654_() != null && deathCleanup.claim()) {
            ForemenSavedData savedData = ForemenSavedData.get(m_9236_().m_7654_());
            savedData.unregisterForeman(m_20148_());
            savedData.unregisterGuildResident(m_20148_());
        }
        super.m_6667_(source);
    }

    @Override
    protected void m_7472_(DamageSource source, int lootingLevel, boolean hitByPlayer) {
        // Spills the inventory into the world, then empties it so the same items cannot drop
        // again.
        super.m_7472_(source, lootingLevel, hitByPlayer);
        if (!inventory.m_7983_()) {
            Containers.m_19002_(m_9236_(), m_20183_(), inventory);
            inventory.m_6211_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ownerId().ifPresent(owner -> tag.m_128362_("ForemanOwner", owner));
        tag.m_128359_("ForemanSpecialty", specialty().id);
        tag.m_128379_("ForemanWorking", isWorking());
        tag.m_128359_(MODE_TAG, workMode.id);
        tag.m_128359_(DUTY_MODE_TAG, dutyMode.id);
        tag.m_128379_(GUILD_RESIDENT_TAG, guildResident);
        if (guildHome != null) {
            tag.m_128356_(GUILD_HOME_TAG, guildHome.m_121878_());
        }
        tag.m_128359_(CITIZEN_ACTIVITY_TAG, citizenActivity.id);
        if (citizenTarget != null) {
            tag.m_128356_(CITIZEN_TARGET_TAG, citizenTarget.m_121878_());
        }
        tag.m_128356_(CITIZEN_UNTIL_TAG, citizenActivityUntil);

        ListTag items = new ListTag();
        for (int index = 0; index < inventory.m_6643_(); index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (stack.m_41619_()) {
                continue;
            }
            CompoundTag slotTag = new CompoundTag();
            slotTag.m_128344_("Slot", (byte) index);
            stack.m_41739_(slotTag);
            items.add(slotTag);
        }
        tag.m_128365_(INVENTORY_TAG, items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The owner is set only when saved, so an unowned save keeps the empty default.
        if (tag.m_128403_("ForemanOwner")) {
            f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("ForemanOwner")));
        }
        f_19804_.m_135381_(SPECIALTY, tag.m_128461_("ForemanSpecialty"));
        f_19804_.m_135381_(WORKING, tag.m_128471_("ForemanWorking"));
        setWorkMode(ForemanWorkMode.fromId(tag.m_128461_(MODE_TAG)));
        // Type 8 is the NBT string tag; the duty mode is read only when stored as a string.
        if (tag.m_128425_(DUTY_MODE_TAG, 8)) {
            setDutyMode(ForemanDutyMode.fromId(tag.m_128461_(DUTY_MODE_TAG)));
        } else {
            // Saves without a duty mode fall back to the specialty's default.
            setDutyMode(ForemanDutyMode.defaultFor(specialty()));
        }
        // Residency is restored only for unowned Foremen, and a guild home is read only for
        // residents.
        guildResident = tag.m_128471_(GUILD_RESIDENT_TAG) && ownerId().isEmpty();
        guildHome = guildResident && tag.m_128441_(GUILD_HOME_TAG)
                ? BlockPos.m_122022_(tag.m_128454_(GUILD_HOME_TAG))
                : null;
        citizenActivity = ForemanCitizenActivity.fromId(tag.m_128461_(CITIZEN_ACTIVITY_TAG));
        // Type 4 is the NBT long tag that BlockPos packing writes.
        citizenTarget = tag.m_128425_(CITIZEN_TARGET_TAG, 4)
                ? BlockPos.m_122022_(tag.m_128454_(CITIZEN_TARGET_TAG))
                : null;
        citizenActivityUntil = Math.max(0L, tag.m_128454_(CITIZEN_UNTIL_TAG));
        // A resident's home restriction is reapplied. Other Foremen go through
        // clearProjectStaging, which removes any restriction.
        if (guildHome != null) {
            m_21446_(guildHome, GUILD_HOME_RADIUS);
            m_20331_(false);
        } else {
            clearProjectStaging();
        }
        // The inventory is cleared first, so slots absent from the save end up empty.
        inventory.m_6211_();
        ListTag items = tag.m_128437_(INVENTORY_TAG, 10);
        for (int index = 0; index < items.size(); index++) {
            CompoundTag slotTag = items.m_128728_(index);
            // Masking with 255 reads the byte as unsigned, and indexes past the 27 slots are
            // skipped.
            int slot = slotTag.m_128445_("Slot") & 255;
            if (slot < inventory.m_6643_()) {
                inventory.m_6836_(slot, ItemStack.m_41712_(slotTag));
            }
        }
        inventory.m_6596_();
        m_21530_();
        m_20340_(true);
        ForemanUniforms.applyIfMissing(this);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so the client can create this modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
