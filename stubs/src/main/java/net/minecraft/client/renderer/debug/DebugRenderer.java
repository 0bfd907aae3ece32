// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.renderer.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;

public class DebugRenderer {
    // Filled box: accepted and dropped.
    public static void m_269311_(PoseStack pose, MultiBufferSource buffers, AABB box, float red, float green, float blue, float alpha) {
    }
}
