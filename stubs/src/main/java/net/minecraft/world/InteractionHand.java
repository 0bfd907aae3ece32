// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
