// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

// In water: turns toward the wanted position (at most maxTurn degrees a tick) and swims there,
// vertical movement included. Out of water it moves like the plain control.
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;

    /**
     * applyGravity is ignored, unlike the game's control, which with it set adds a small upward
     * push each tick while the mob is in water.
     */
    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
    }

    @Override
    public void m_8126_() {
        Mob mob = f_24974_;
        if (state != State.MOVE_TO) {
            mob.setSpeed(0.0F);
            mob.setMoveInput(0.0F, 0.0F, 0.0F);
            state = State.WAIT;
            return;
        }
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
        mob.m_146922_(rotateTowards(mob.m_146908_(), yaw, maxTurnY));
        mob.m_5618_(mob.m_146908_());
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(horizontal)));
        mob.setXRot(rotateTowards(mob.getXRot(), pitch, maxTurnX));
        boolean inWater = mob.m_20072_();
        float speed = speed() * (inWater ? inWaterSpeedModifier : outsideWaterSpeedModifier);
        mob.setSpeed(speed);
        float vertical = inWater ? (float) Math.max(-1.0D, Math.min(1.0D, dy)) : 0.0F;
        mob.setMoveInput(0.0F, vertical, horizontal < 1.0E-4D ? 0.0F : 1.0F);
        // The game's swimming control never jumps out of water; this one does.
        if (!inWater && dy > 0.6D && horizontal < Math.max(1.0D, mob.getBbWidth())) {
            mob.setJumping(true);
        }
    }
}
