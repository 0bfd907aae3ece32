// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    public abstract Type m_6662_();

    public enum Type { MISS, BLOCK, ENTITY }
}
