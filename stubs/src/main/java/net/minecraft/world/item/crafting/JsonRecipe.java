// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A recipe read from a data pack: shaped or shapeless crafting, or smelting. */
public class JsonRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final RecipeType<?> type;
    private final List<Ingredient> ingredients;
    private final ItemStack result;
    private final int cookingTime;

    public JsonRecipe(ResourceLocation id, RecipeType<?> type, List<Ingredient> ingredients, ItemStack result, int cookingTime) {
        this.id = id;
        this.type = type;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
        this.cookingTime = cookingTime;
    }

    public RecipeType<?> m_6671_() {
        return type;
    }

    public ItemStack m_8043_(RegistryAccess registries) {
        return result.m_41777_();
    }

    public List<Ingredient> m_7527_() {
        return ingredients;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public String toString() {
        return id + " (" + type + "): " + ingredients + " -> " + result;
    }
}
