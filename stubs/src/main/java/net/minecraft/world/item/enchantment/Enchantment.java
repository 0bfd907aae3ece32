// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

/** An enchantment, known by its id (stacks store "id" and "lvl" in their Enchantments list). */
public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
