// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final Enchantment f_44985_ = new Enchantment(new ResourceLocation("minecraft", "silk_touch"));
    public static final Enchantment f_44987_ = new Enchantment(new ResourceLocation("minecraft", "fortune"));
}
