// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.util;

public class Mth {
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    // Turns the angle 'current' toward 'target' by at most 'maxStep' degrees, the short way round.
    public static float m_14189_(float maxStep, float current, float target) {
        float delta = m_14177_(target - current);
        return current + Math.max(-maxStep, Math.min(maxStep, delta));
    }

    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
