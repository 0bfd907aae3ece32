// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    // Hands out consumers that drop every vertex; endBatch has nothing to flush.
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return VertexConsumer.DROPPING;
        }

        public void m_109912_(RenderType type) {
        }
    }
}
