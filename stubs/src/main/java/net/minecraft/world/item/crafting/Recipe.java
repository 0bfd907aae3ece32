// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    RecipeType<?> m_6671_();

    /** A copy of the result stack. */
    ItemStack m_8043_(RegistryAccess registries);

    /** The ingredients; a shaped recipe lists its grid cells, blank cells as empty ingredients. */
    List<Ingredient> m_7527_();

    ResourceLocation m_6423_();
}
