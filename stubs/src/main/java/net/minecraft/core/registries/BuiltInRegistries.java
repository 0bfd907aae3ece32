// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class BuiltInRegistries {
    public static final Registry<MobEffect> f_256974_ = (ForgeRegistry<MobEffect>) ForgeRegistries.MOB_EFFECTS;
}
