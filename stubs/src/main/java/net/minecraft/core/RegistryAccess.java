// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.core;

/** Access to the registries, handed to recipes for their result; the stand-in's registries are static, so it holds nothing. */
public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
