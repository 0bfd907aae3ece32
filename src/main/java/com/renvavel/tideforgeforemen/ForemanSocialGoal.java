/*
 * A goal that now and then makes a foreman seek out another foreman or a social partner nearby,
 * face it, walk within comfort distance, and play one quiet sound halfway through. m_8036_ picks
 * the partner and stores it in a field that m_8056_, m_8037_ and m_8041_ then use. m_8056_ records
 * mutual contact, m_8037_ counts ticks and keeps steering, and m_8041_ stops navigation and sets a
 * random cooldown.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class ForemanSocialGoal extends Goal {
    private static final double SEARCH_RANGE = 12.0D;
    private static final double COMFORT_DISTANCE_SQUARED = 3.5D * 3.5D;
    private final ForemanEntity foreman;
    private Mob partner;
    private int socialTicks;
    private int cooldown;

    public ForemanSocialGoal(ForemanEntity foreman) {
        this.foreman = foreman;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!foreman.canPerformCommunityDuty() || foreman.m_5448_() != null) {
            return false;
        }
        // The cooldown counts down only here, once per call, so it is measured in calls to this
        // check.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (foreman.m_217043_().m_188503_(80) != 0) {
            return false;
        }

        // Picks the nearest candidate within 12 blocks of the bounding box, but when the foreman
        // passes canPerformPatrol, militia allies rank ahead of everything else regardless of
        // distance.
        partner = foreman.m_9236_()
                .m_6443_(Mob.class, foreman.m_20191_().m_82400_(SEARCH_RANGE),
                        mob -> mob != foreman && (mob instanceof ForemanEntity || ForemanNpcRelations.isSocialPartner(mob)))
                .stream()
                .min(Comparator
                        .comparingInt((Mob mob) -> foreman.canPerformPatrol()
                                && ForemanNpcRelations.isMilitiaAlly(mob) ? 0 : 1)
                        .thenComparingDouble(foreman::m_20280_))
                .orElse(null);
        return partner != null;
    }

    @Override
    public boolean m_8045_() {
        // Ends after 100 ticks, when the partner drifts beyond 12 blocks, or when community duty
        // no longer applies.
        return partner != null
                && partner.m_6084_()
                && foreman.canPerformCommunityDuty()
                && socialTicks < 100
                && foreman.m_20280_(partner) <= SEARCH_RANGE * SEARCH_RANGE;
    }

    @Override
    public void m_8056_() {
        socialTicks = 0;
        NpcSocialState.recordMutualContact(foreman, partner);
        moveOrLook();
    }

    @Override
    public void m_8037_() {
        socialTicks++;
        moveOrLook();
        // The sound plays once, at tick 50, and only if the partner is within 3.5 blocks then.
        if (socialTicks == 50 && foreman.m_20280_(partner) <= COMFORT_DISTANCE_SQUARED) {
            foreman.m_5496_(SoundEvents.f_12503_, 0.35F, 0.95F + foreman.m_217043_().m_188501_() * 0.1F);
        }
    }

    @Override
    public void m_8041_() {
        foreman.m_21573_().m_26573_();
        partner = null;
        socialTicks = 0;
        // Sets a new cooldown of 100 plus a random amount.
        cooldown = 100 + foreman.m_217043_().m_188503_(180);
    }

    private void moveOrLook() {
        if (partner == null) {
            return;
        }
        foreman.m_21563_().m_24960_(partner, 20.0F, foreman.m_8132_());
        // Walks toward the partner at a 0.65 speed factor until within 3.5 blocks, then stops, so
        // the pair do not crowd each other.
        if (foreman.m_20280_(partner) > COMFORT_DISTANCE_SQUARED) {
            foreman.m_21573_().m_5624_(partner, 0.65D);
        } else {
            foreman.m_21573_().m_26573_();
        }
    }
}
