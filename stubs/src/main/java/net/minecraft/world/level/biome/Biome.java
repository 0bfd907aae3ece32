// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.biome;

/** A biome; the flat stand-in world is plains everywhere. */
public class Biome {
}
