// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19564_() {
        return amplifier;
    }

    // One tick passes; false once the effect has run out.
    public boolean tickDown() {
        return --duration > 0;
    }
}
