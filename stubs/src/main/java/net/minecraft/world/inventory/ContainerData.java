// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

/** A fixed number of int values a menu shares with its client copy. */
public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int getCount();
}
