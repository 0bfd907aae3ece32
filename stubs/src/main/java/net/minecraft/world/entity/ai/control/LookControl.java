// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

// Turns the mob's head toward a looked-at point, a limited number of degrees each tick.
public class LookControl {
    private final Mob mob;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private boolean looking;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        looking = true;
    }

    public void tick() {
        // With no look target the head stays put, unlike the game's control, which turns it back
        // toward the body; the game also keeps a look target for two ticks, not one.
        if (!looking) {
            return;
        }
        looking = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - (mob.m_20186_() + mob.m_20192_());
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        mob.m_5616_(MoveControl.rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
        mob.setXRot(Math.max(-xMaxRotAngle, Math.min(xMaxRotAngle, MoveControl.rotateTowards(mob.getXRot(), pitch, xMaxRotAngle))));
    }
}
