// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Turns the mob toward the wanted position and walks it there at its speed attribute times the
// speed modifier; jumps when the wanted position is a block higher and close.
public class MoveControl {
    protected final Mob f_24974_;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected State state = State.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (state != State.JUMPING) {
            state = State.MOVE_TO;
        }
    }

    public void m_24988_(float forward, float strafe) {
        state = State.STRAFE;
        strafeForwards = forward;
        strafeRight = strafe;
        speedModifier = 0.25D;
    }

    public boolean m_24995_() {
        return state == State.MOVE_TO;
    }

    public double m_24999_() {
        return speedModifier;
    }

    protected float speed() {
        return (float) (speedModifier * f_24974_.m_21133_(Attributes.f_22279_));
    }

    public void m_8126_() {
        Mob mob = f_24974_;
        if (state == State.STRAFE) {
            // Strafes without the game's check that the spot ahead is walkable.
            mob.setSpeed(speed());
            mob.setMoveInput(strafeRight, 0.0F, strafeForwards);
            state = State.WAIT;
        } else if (state == State.MOVE_TO) {
            state = State.WAIT;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20186_();
            double dz = wantedZ - mob.m_20189_();
            double horizontal = dx * dx + dz * dz;
            if (horizontal + dy * dy < 2.5E-7D) {
                mob.setMoveInput(0.0F, 0.0F, 0.0F);
                return;
            }
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
            mob.m_146922_(rotateTowards(mob.m_146908_(), yaw, 90.0F));
            mob.m_5618_(mob.m_146908_());
            mob.setSpeed(speed());
            mob.setMoveInput(0.0F, 0.0F, horizontal < 1.0E-4D ? 0.0F : 1.0F);
            // Jumps at a fixed 0.6 rise, where the game's control uses the mob's step height and
            // also jumps when the block in the way has a collision shape.
            if (dy > 0.6D && horizontal < Math.max(1.0D, mob.getBbWidth())) {
                mob.setJumping(true);
                state = State.JUMPING;
            }
        } else if (state == State.JUMPING) {
            mob.setSpeed(speed());
            mob.setMoveInput(0.0F, 0.0F, 1.0F);
            if (mob.m_20096_()) {
                state = State.WAIT;
            }
        } else {
            mob.setMoveInput(0.0F, 0.0F, 0.0F);
        }
    }

    protected static float rotateTowards(float from, float to, float maxStep) {
        float delta = to - from;
        while (delta < -180.0F) {
            delta += 360.0F;
        }
        while (delta >= 180.0F) {
            delta -= 360.0F;
        }
        delta = Math.max(-maxStep, Math.min(maxStep, delta));
        return from + delta;
    }

    protected enum State { WAIT, MOVE_TO, STRAFE, JUMPING }
}
