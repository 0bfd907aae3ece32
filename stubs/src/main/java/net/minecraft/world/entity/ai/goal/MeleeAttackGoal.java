// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

// Walks to the target and hits it when within reach, once every 20 ticks.
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followWithoutSight;
    private int attackCooldown;
    private int repathDelay;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followWithoutSight) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followWithoutSight = followWithoutSight;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        // Unlike vanilla, which only computes a path in this check, this also starts the mob
        // moving toward the target.
        return target != null && target.m_6084_() && mob.m_21573_().m_5624_(target, speedModifier);
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        if (!followWithoutSight && mob.m_21573_().m_26571_()) {
            return false;
        }
        return mob.m_6779_(target);
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_5624_(mob.m_5448_(), speedModifier);
        attackCooldown = 0;
        repathDelay = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (--repathDelay <= 0) {
            // The repath delay here is a flat 4 to 10 ticks, while vanilla adds more when the
            // target is far away.
            repathDelay = 4 + mob.m_217043_().m_188503_(7);
            if (followWithoutSight || mob.m_142582_(target)) {
                mob.m_21573_().m_5624_(target, speedModifier);
            }
        }
        attackCooldown = Math.max(attackCooldown - 1, 0);
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + target.getBbWidth();
        if (attackCooldown <= 0 && mob.m_20280_(target) <= reach) {
            attackCooldown = 20;
            mob.m_7327_(target);
        }
    }
}
