// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.material;

/** The fluid at a position: none, water or lava (fluids are the water and lava blocks). */
public class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");

    private final String name;

    private FluidState(String name) {
        this.name = name;
    }

    public boolean m_76178_() {
        return this == EMPTY;
    }

    public boolean isWater() {
        return this == WATER;
    }

    @Override
    public String toString() {
        return "FluidState{" + name + "}";
    }
}
