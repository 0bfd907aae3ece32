// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

// No view direction is modelled: every box counts as in view.
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}
