// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, SPAWNER, STRUCTURE, SPAWN_EGG, COMMAND, EVENT
}
