// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
