// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;

public interface RenderLayerParent<T extends net.minecraft.world.entity.Entity, M extends EntityModel<T>> {
    M m_7200_();
}
