package com.renvavel.tideforgeforemen;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/** Melee attack that runs only while patrol is permitted and the target stays a valid defense target. */
public final class ForemanPatrolAttackGoal extends MeleeAttackGoal {
    private final ForemanEntity foreman;

    public ForemanPatrolAttackGoal(ForemanEntity foreman) {
        // Speed factor 1.05, and the goal keeps chasing a target even when it is out of sight.
        super(foreman, 1.05D, true);
        this.foreman = foreman;
    }

    @Override
    public boolean m_8036_() {
        return foreman.canPerformPatrol() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        // Rechecked while the goal runs, so the attack stops when patrol is disallowed or the
        // target becomes friendly or invalid.
        return foreman.canPerformPatrol()
                && ForemanNpcRelations.isValidDefenseTarget(foreman, foreman.m_5448_()) && super.m_8045_();
    }
}
