// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    // Accepts vertices and drops them: the stand-in draws no pixels.
    VertexConsumer DROPPING = new VertexConsumer() { };
}
