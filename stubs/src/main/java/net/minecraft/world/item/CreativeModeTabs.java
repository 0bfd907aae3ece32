// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** The spawn eggs tab. */
    public static final ResourceKey<CreativeModeTab> f_256731_ =
            ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", "spawn_eggs"));
}
