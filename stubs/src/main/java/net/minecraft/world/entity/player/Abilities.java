// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35937_;
}
