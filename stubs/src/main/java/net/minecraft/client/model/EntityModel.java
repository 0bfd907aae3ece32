// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
