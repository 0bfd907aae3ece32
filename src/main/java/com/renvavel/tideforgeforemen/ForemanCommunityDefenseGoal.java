/*
 * Picks a combat target for a foreman on patrol. m_8036_ scans for the closest valid threat to any
 * party ForemanNpcRelations counts as protected, and m_8056_ sets it through m_6710_. m_8045_
 * keeps the goal running while the foreman's target is still that selection and within 1.5 times
 * the range. m_8041_ drops only targets that have become invalid, then sets a cooldown before the
 * next scan.
 */
package com.renvavel.tideforgeforemen;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Targets nearby mobs that threaten parties the foreman protects. */
public final class ForemanCommunityDefenseGoal extends Goal {
    /**
     * Scan radii are 24 blocks normally and 64 for guild residents, before the culture bonus is
     * added in range().
     */
    private static final double RANGE = 24.0D;
    private static final double PUBLIC_GUILD_RANGE = 64.0D;

    private final ForemanEntity foreman;
    private LivingEntity selectedTarget;
    /**
     * Decremented once per m_8036_ call and set to 10 in m_8041_, so the next scan waits ten
     * checks.
     */
    private int cooldown;

    public ForemanCommunityDefenseGoal(ForemanEntity foreman) {
        this.foreman = foreman;
        // Claims only the TARGET flag, leaving movement and looking to other goals.
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!this.foreman.canPerformPatrol() || this.foreman.m_5448_() != null) {
            return false;
        }
        if (this.cooldown > 0) {
            --this.cooldown;
            return false;
        }
        this.selectedTarget = this.findThreat();
        return this.selectedTarget != null;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.foreman.m_5448_();
        double range = this.range();
        // The leash is 1.5 × range, tested squared as range² × 2.25; range 24 allows 36 blocks
        // (1296 squared). A target switched by other code also ends the goal.
        return this.foreman.canPerformPatrol() && target == this.selectedTarget
                && ForemanNpcRelations.isValidDefenseTarget(this.foreman, target)
                && this.foreman.m_20280_(target) <= range * range * 2.25D;
    }

    @Override
    public void m_8056_() {
        this.foreman.m_6710_(this.selectedTarget);
    }

    @Override
    public void m_8041_() {
        LivingEntity target = this.foreman.m_5448_();
        // A target that is still valid is kept after the goal ends.
        if (target != null && !ForemanNpcRelations.isValidDefenseTarget(this.foreman, target)) {
            this.foreman.m_6710_(null);
        }
        this.selectedTarget = null;
        this.cooldown = 10;
    }

    /**
     * The first pass takes the m_21188_ entity of each protected party and, for mobs, their
     * m_5448_ target. The second pass takes mobs targeting a protected party, or any valid mob for
     * guild residents. closer keeps the nearest valid candidate across both passes.
     */
    private LivingEntity findThreat() {
        double range = this.range();
        List<LivingEntity> nearby = this.foreman.m_9236_().m_6443_(
                LivingEntity.class, this.foreman.m_20191_().m_82400_(range),
                LivingEntity::m_6084_);
        LivingEntity best = null;
        for (LivingEntity protectedEntity : nearby) {
            if (!ForemanNpcRelations.isProtectedParty(this.foreman, protectedEntity)) {
                continue;
            }
            best = this.closer(best, protectedEntity.m_21188_());
            if (protectedEntity instanceof Mob mob) {
                best = this.closer(best, mob.m_5448_());
            }
        }

        for (Mob hostile : this.foreman.m_9236_().m_6443_(Mob.class,
                this.foreman.m_20191_().m_82400_(range), LivingEntity::m_6084_)) {
            if (!ForemanNpcRelations.isValidDefenseTarget(this.foreman, hostile)) {
                continue;
            }
            LivingEntity victim = hostile.m_5448_();
            if (this.foreman.isGuildResident()
                    || ForemanNpcRelations.isProtectedParty(this.foreman, victim)) {
                best = this.closer(best, hostile);
            }
        }
        return best;
    }

    private LivingEntity closer(LivingEntity current, LivingEntity candidate) {
        if (!ForemanNpcRelations.isValidDefenseTarget(this.foreman, candidate)) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        // The strict < keeps the earlier candidate when distances are equal.
        return this.foreman.m_20280_(candidate) < this.foreman.m_20280_(current)
                ? candidate : current;
    }

    private double range() {
        return (this.foreman.isGuildResident() ? PUBLIC_GUILD_RANGE : RANGE)
                + NpcCultureProfile.defenseRangeBonus(this.foreman);
    }
}
