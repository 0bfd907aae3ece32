// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Volume, pitch and place sound of a block kind. */
public class SoundType {
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "block.wood.place");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "block.stone.place");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "block.gravel.place");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "block.grass.place");
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, "block.sand.place");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "block.glass.place");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "block.metal.place");
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, "intentionally_empty");

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    /**
     * Only the place sound is kept; the library's SoundType also carries break, step, hit and fall
     * sounds.
     */
    public SoundType(float volume, float pitch, String placeSoundId) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", placeSoundId));
    }

    public SoundEvent m_56777_() {
        return placeSound;
    }

    public float m_56773_() {
        return volume;
    }

    public float m_56774_() {
        return pitch;
    }
}
