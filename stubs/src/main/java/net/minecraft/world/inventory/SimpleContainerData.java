// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int count) {
        values = new int[count];
    }

    public int m_6413_(int index) {
        return values[index];
    }

    public void m_8050_(int index, int value) {
        values[index] = value;
    }

    public int getCount() {
        return values.length;
    }
}
