// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

/** A structure kind; the flat stand-in world generates none. */
public abstract class Structure {
}
