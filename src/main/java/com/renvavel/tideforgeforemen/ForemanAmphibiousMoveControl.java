package com.renvavel.tideforgeforemen;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;

/** Selects walking movement outside water and smooth swimming movement in water; targets and
 * strafing are forwarded to both so either can take over at any tick. */
public final class ForemanAmphibiousMoveControl extends MoveControl {
    private final MoveControl land;
    private final SmoothSwimmingMoveControl water;

    public ForemanAmphibiousMoveControl(Mob mob) {
        super(mob);
        land = new MoveControl(mob);
        water = new SmoothSwimmingMoveControl(mob, 85, 10, 0.1f, 1.0f, false);
    }

    /**
     * The call goes to this control and to both delegates. Whichever delegate active() picks later
     * then already holds the same values, so a switch loses nothing.
     */
    @Override public void m_6849_(double x, double y, double z, double speed) {
        super.m_6849_(x, y, z, speed);
        land.m_6849_(x, y, z, speed);
        water.m_6849_(x, y, z, speed);
    }

    @Override public void m_24988_(float strafe, float forward) {
        super.m_24988_(strafe, forward);
        land.m_24988_(strafe, forward);
        water.m_24988_(strafe, forward);
    }

    /**
     * These three run or read only the delegate chosen at the moment of the call.
     */
    @Override public void m_8126_() { active().m_8126_(); }
    @Override public boolean m_24995_() { return active().m_24995_(); }
    @Override public double m_24999_() { return active().m_24999_(); }

    /**
     * This is re-evaluated on every call with no stored mode, so a switch takes effect on the next
     * call.
     */
    private MoveControl active() {
        return f_24974_.m_20072_() ? water : land;
    }
}
