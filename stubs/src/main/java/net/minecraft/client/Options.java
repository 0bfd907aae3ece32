// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client;

public class Options {
    // hideGui (F1)
    public boolean f_92062_;
}
