// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_12503_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.villager.ambient"));
}
