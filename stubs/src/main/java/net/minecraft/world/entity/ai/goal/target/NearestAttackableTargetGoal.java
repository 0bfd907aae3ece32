// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

// Every 10 ticks picks the nearest visible attackable entity of the class within follow range.
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType) {
        this.mob = mob;
        this.targetType = targetType;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // Unlike vanilla, this never starts while the mob already has a target.
        if (mob.m_5448_() != null || mob.m_217043_().m_188503_(10) != 0) {
            return false;
        }
        double range = mob.m_21133_(Attributes.f_22277_);
        target = mob.m_9236_().m_6443_(targetType, mob.m_20191_().m_82377_(range, 4.0D, range),
                        candidate -> candidate != mob && mob.m_6779_(candidate) && mob.m_142582_(candidate))
                .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity current = mob.m_5448_();
        double range = mob.m_21133_(Attributes.f_22277_);
        return current != null && mob.m_6779_(current) && mob.m_20280_(current) <= range * range;
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(target);
    }

    @Override
    public void m_8041_() {
        mob.m_6710_(null);
        target = null;
    }
}
