// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
