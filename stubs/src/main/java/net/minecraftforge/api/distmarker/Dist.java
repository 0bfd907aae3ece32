// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
