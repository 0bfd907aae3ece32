// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> f_44107_ = named("crafting");
    RecipeType<Recipe<?>> f_44108_ = named("smelting");

    String name();

    private static <T extends Recipe<?>> RecipeType<T> named(String name) {
        return new RecipeType<>() {
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
